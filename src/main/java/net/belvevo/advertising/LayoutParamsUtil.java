/*
 * Builds RelativeLayout parameters in pixels, either from a dp ad size or from a width and a
 * height-to-width ratio.
 */
package net.belvevo.advertising;

import android.content.Context;
import android.widget.RelativeLayout;

import net.belvevo.internal.entity.AdSize;

public class LayoutParamsUtil {
    public static RelativeLayout.LayoutParams createLayoutParams(Context context, AdSize adSize) {
        float density = context.getResources().getDisplayMetrics().density;
        // A 320x50 size at density 2.0 gives 640x100 pixels; the casts drop any fraction.
        return new RelativeLayout.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density));
    }

    public static RelativeLayout.LayoutParams createScaledLayoutParams(int width, float scaleY) {

        // A width of 640 with scaleY 0.15625 gives a height of 100.
        return new RelativeLayout.LayoutParams(width, (int) (width * scaleY));
    }
}
