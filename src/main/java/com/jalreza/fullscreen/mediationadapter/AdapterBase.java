/*
 * Defines the common base for full-screen mediation adapters. A subclass gets its string
 * parameters through the constructor, implements fetch, destroy and getAdView, and reports results
 * through the protected onReceived, onFailed and onClicked hooks. Callers go through
 * fetch(Activity, AdapterListener), which stores the listener before delegating. They also go
 * through destoryImple, which drops the listener before delegating to destroy.
 */
package com.jalreza.fullscreen.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public abstract class AdapterBase {

    public interface AdapterListener {

        void onReceived();
        void onFailed();
        void onClicked();
    }

    private Map<String, String> param = null;
    private AdapterListener listener = null;
    /**
     * Set by the first onReceived or onFailed that reaches a listener, and never reset. After
     * that, no later outcome is forwarded. onClicked does not check it.
     */
    private boolean throughed = false;

    public AdapterBase(Map<String, String> params) {

        this.setParameters(params);
    }

    private void setParameters(Map<String, String> params) {

        param = params;
    }

    protected Map<String, String> getParameters() {

        return param;
    }

    protected void onReceived() {

        if(listener != null) {
            if(!throughed) {
                listener.onReceived();
                throughed = true;
            }
        }
    }

    protected void onFailed() {

        if(listener != null) {
            if(!throughed) {
                listener.onFailed();
                throughed = true;
            }
        }
    }

    protected void onClicked() {

        if(listener != null) {
            listener.onClicked();
        }
    }

    public abstract ViewGroup getAdView();
    protected abstract void fetch(Activity activity);
    protected abstract void destroy();

    public void fetch(Activity activity, AdapterListener listener) {

        this.listener = listener;

        fetch(activity);
    }

    public void destoryImple() {

        // Cleared before destroy runs, so no callback arriving during or after destroy reaches the
        // old listener.
        listener = null;

        destroy();
    }
}
