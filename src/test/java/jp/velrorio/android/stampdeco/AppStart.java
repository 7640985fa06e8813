package jp.velrorio.android.stampdeco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the app in Robolectric as its launcher intent does, with the stub
 * server running, and shows what the top screen holds: its texts, and a picture of it in
 * target/top-screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * One stub server for the whole class, started before the first test and stopped after the
     * last.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    @Test
    public void start() throws Exception {
        TopActivity top = AppDriver.startApp();
        View screen = top.getWindow().getDecorView();
        // On a device the closing progress dialog gives the window focus back, which places the
        // recommend tags; Glide sets the images on its own threads and cross-fades them in from
        // their first draw, so wait for them, draw once, and let the fade's time pass.
        top.onWindowFocusChanged(true);
        ImageView banner = ((ViewGroup) top.findViewById(R.id.campaign_layout)).getChildAt(0).findViewById(R.id.banner_button);
        ViewGroup corners = top.findViewById(R.id.spBtnLayout);
        AppDriver.waitFor(() -> banner.getDrawable() != null
                && ((ImageView) corners.getChildAt(corners.getChildCount() - 1)).getDrawable() != null);
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        AppDriver.advance(1000);
        System.out.println("== " + top.getClass().getSimpleName());
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory. The stream cannot be opened if target does not exist.
        File file = new File("target/top-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped along with everything inside it. Non-empty texts print
     * depth first.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
