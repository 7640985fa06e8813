/*
 * Base class for native network adapters. A subclass implements fetch(Activity), fills the result
 * map through the protected setters, and ends with onReceived or onFailed. The public
 * fetch(Activity, AdapterListener) stores the listener before delegating. The throughed flag lets
 * only the first of onReceived or onFailed reach a set listener; onClicked is not limited this
 * way.
 */
package com.jalreza.nativead.mediationadapter;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public abstract class AdapterBase {
    /**
     * Set once a receive or failure has been delivered; later reports of either kind are dropped.
     */
    private boolean throughed;
    private Map<String, String> param = null;
    private Map<String, String> resultParam;
    private AdapterListener listener = null;
    /**
     * Stays 0 unless a subclass calls setRate, for example when a network gives no rating.
     */
    private double rate = 0.;
    public AdapterBase(Map<String, String> param) {
        throughed = false;
        this.resultParam = new HashMap<String, String>();
        this.setParameters(param);
    }

    private void setParameters(Map<String, String> param) {
        this.param = param;
    }

    protected abstract void fetch(Activity activity);

    public abstract void imp();

    public abstract void click();

    public abstract void destroy();

    public void fetch(Activity activity, AdapterListener listener) {
        // Stored before delegating, because a result reported while the listener is still null is
        // dropped, and throughed is not set in that case.
        this.listener = listener;
        fetch(activity);
    }

    public Map<String, String> getParameters() {
        return param;
    }

    public double getRate() {
        return rate;
    }

    public Map<String, String> getResultParam() {
        return resultParam;
    }

    protected void onClicked() {
        if (listener != null) {
            listener.onClicked();
        }
    }

    protected void onFailed() {
        if (listener == null) {
            return;
        }
        // Together with the set below, this turns a second report, such as a failure after a
        // receive, into a no-op.
        if (throughed) {
            return;
        }
        listener.onFailed();
        throughed = true;
    }

    protected final void onReceived() {
        if (listener == null) {
            return;
        }
        if (throughed) {
            return;
        }
        listener.onReceived();
        throughed = true;
    }

    protected void setCta(String cta) {
        resultParam.put("cta", cta);
    }

    protected void setDescription(String description) {
        resultParam.put("description", description);
    }

    protected void setIcon(String iconUrl) {
        resultParam.put("icon", iconUrl);
    }

    protected void setImage(String imageUrl) {
        resultParam.put("image", imageUrl);
    }

    protected void setLandingPageUrl(String url) {
        resultParam.put("landingPageUrl", url);
    }

    protected void setRate(double rate) {
        this.rate = rate;
    }

    protected void setTitle(String title) {
        resultParam.put("title", title);
    }
}
