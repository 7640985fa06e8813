/*
 * Reports the Five adapter's identity to MoPub. It gives the adapter version as the Five SDK
 * version with ".0" appended, recovers the network SDK version by dropping that suffix, and names
 * the network "five". `initializeNetwork` does no SDK work and reports success at once, and no
 * bidding token is offered.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.five_corp.ad.FiveAd;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.Preconditions;

import java.util.Map;

@Keep
public class FiveMoPubAdapterConfiguration extends BaseAdapterConfiguration {
	/**
	 * Computed once, when the class loads.
	 */
	private static final String ADAPTER_VERSION = FiveAd.getSdkVersion() + ".0";
	private static final String MOPUB_NETWORK_NAME = "five";

	@NonNull
	@Override
	public String getAdapterVersion() {
		return ADAPTER_VERSION;
	}

	@NonNull
	@Override
	public String getNetworkSdkVersion() {
		final String adapterVersion = getAdapterVersion();
		return !TextUtils.isEmpty(adapterVersion) ? adapterVersion.substring(0, adapterVersion.lastIndexOf('.')) : "";
	}

	@Override
	public void initializeNetwork(@NonNull final Context context, @Nullable final Map<String, String> configuration, @NonNull final OnNetworkInitializationFinishedListener listener) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(listener);
		// The context and configuration are not used; the listener is told of success
		// synchronously, before this method returns.
		listener.onNetworkInitializationFinished(this.getClass(), MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
	}

	@NonNull
	@Override
	public String getMoPubNetworkName() {
		return MOPUB_NETWORK_NAME;
	}

	@Nullable
	@Override
	public String getBiddingToken(@NonNull final Context context) {
		return null;
	}
}
