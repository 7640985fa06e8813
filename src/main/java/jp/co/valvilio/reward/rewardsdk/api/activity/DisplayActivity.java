/*
 * Base activity that measures the screen once on creation and keeps the usable height in
 * displayHeight for subclasses. On API 17 and later that height is the real display height minus
 * the navigation bar in portrait. Older versions fall back to Display.getSize.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

public class DisplayActivity extends Activity {

    public int displayHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //screen measurements
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a real height of 1920 px with a 126 px navigation bar gives 1794 in portrait
        // and 1920 in landscape.
        displayHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getUsableHeight(this) : size.y;
    }

    @SuppressWarnings("WeakerAccess")
    public static int getNavigationBarHeight(Context context) {
        if (context == null || context.getResources() == null) {
            return 0;
        }
        final Resources resources = context.getResources();
        // The dimension is looked up by name in the platform package; an id of 0 means the device
        // defines none, so the bar counts as 0 px.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final int getUsableHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // In landscape the bar is taken not to reduce height, so nothing is subtracted.
        int navigationHeight = isLandscape() ? 0 : getNavigationBarHeight(context);
        return metrics.heightPixels - navigationHeight;
    }

    public boolean isLandscape() {
        Configuration configuration = this.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
