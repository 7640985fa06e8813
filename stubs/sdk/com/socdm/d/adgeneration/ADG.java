/*
 * Stand-in for the ADG (Ad Generation) banner view, an ad SDK that no registry serves. It shows no
 * ad: start() reports an ad received.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {
    public enum AdFrameSize { SP, LARGE, RECT }

    private ADGListener adListener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
    }

    public void setExpandFrame(boolean expandFrame) {
    }

    public void setAdListener(ADGListener adListener) {
        this.adListener = adListener;
    }

    public void start() {
        if (adListener != null) {
            adListener.onReceiveAd();
        }
    }

    public void pause() {
    }
}
