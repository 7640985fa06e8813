package jp.co.valvilio.reward.rewardsdk.api.config;

import android.content.Context;

import storage.UiSettingsStore;

/**
 * Stores global SDK configuration settings.
 */
public class RewardConfiguration {

    /**
     * Public, so code can replace it directly and bypass the synchronized lazy creation below.
     */
    public static RewardConfiguration instance = null;

    public boolean location = true;
    /**
     * False until setUiEnabled or syncUiEnabled sets it.
     */
    public boolean uiEnabled;
    public boolean clienterror = false;

    public static synchronized RewardConfiguration getInstance() {
        if (instance == null) {
            instance = new RewardConfiguration();
        }
        return instance;
    }

    public boolean isClienterror() {
        return clienterror;
    }

    public boolean isLocation() {
        return location;
    }

    /**
     * Checks if the SDK UI is enabled.
     */
    public boolean isUiEnabled() {
        return uiEnabled;
    }

    public void setClienterror(boolean clienterror) {
        this.clienterror = clienterror;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }

    /**
     * Set the display of SDK UI.
     *
     * @param context   The context used to store the result.
     * @param doDisplay True to display the SDK UI.
     */
    public void setUiEnabled(Context context, boolean doDisplay) {
        // store new value
        UiSettingsStore.saveUiEnabled(context, doDisplay);
        // sync value with memory
        uiEnabled = doDisplay;
    }

    /**
     * Sync the 'doDisplay' value held in memory.
     *
     * @param doDisplay True to display the SDK UI.
     */
    public void syncUiEnabled(boolean doDisplay) {
        // Does not persist the value.
        uiEnabled = doDisplay;
    }
}
