/*
 * Fetches the Google Play Services advertising ID and its limit-ad-tracking flag on a background
 * AsyncTask and hands it to a Callback on the main thread. start() cancels any previous task
 * first, so one loader holds at most one task. An abandoned fetch never reaches its callback,
 * because AsyncTask skips onPostExecute for cancelled tasks. Lookup failures are logged and turned
 * into AdvertisingId.empty(), so a fetch that runs to completion always calls back.
 */
package net.belvevo.advertising;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import net.belvevo.internal.entity.AdvertisingId;
import net.belvevo.log.Logger;

public class AdvertisingIdLoader {
    private FetchTask task;

    public interface Callback {
        void onAdvertisingIdLoaded(AdvertisingId advertisingId);
    }

    public void start(Context context, Callback callback) {
        cancel();

        task = new FetchTask(context, callback);
        // From HONEYCOMB on, plain execute() runs tasks one after another on a single shared
        // thread; the pool executor lets this lookup run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    public void cancel() {
        if (task != null) {
            // Dropping the Context before cancelling means a task still running in the background
            // holds no reference to it.
            task.setContext(null);
            task.cancel(true);
            task = null;
        }
    }

    private static class FetchTask extends AsyncTask<Void, Void, AdvertisingId> {
        private static final Logger LOG = new Logger(FetchTask.class);

        private Context context;
        private Callback callback;

        public FetchTask(Context context, Callback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected AdvertisingId doInBackground(Void... params) {
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                return new AdvertisingId(advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NullPointerException e) {
                LOG.debugException(e);
                return AdvertisingId.empty();
            }
        }

        @Override
        protected void onPostExecute(AdvertisingId advertisingId) {
            callback.onAdvertisingIdLoaded(advertisingId);
        }
    }
}
