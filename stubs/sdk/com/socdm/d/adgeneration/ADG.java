/*
 * Stand-in for the ADG (Ad Generation) banner view, an ad SDK that no registry serves. It holds the
 * settings the app gives it and shows no ad: start() reports an ad received, pause() stops it.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {
    public enum AdFrameSize { SP, LARGE, RECT }

    private String locationId;
    private AdFrameSize adFrameSize;
    private boolean expandFrame;
    private ADGListener adListener;
    private boolean started;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public void setExpandFrame(boolean expandFrame) {
        this.expandFrame = expandFrame;
    }

    public void setAdListener(ADGListener adListener) {
        this.adListener = adListener;
    }

    public void start() {
        started = true;
        if (adListener != null) {
            adListener.onReceiveAd();
        }
    }

    public void pause() {
        started = false;
    }
}
