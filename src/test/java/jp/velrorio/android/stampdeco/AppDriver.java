package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user does: from its launcher, through the screens it opens. */
public final class AppDriver {
    /**
     * The two storage permissions that grantStorage gives the app.
     */
    public static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private AppDriver() {
    }

    /** Runs the main looper until the background tasks are done and nothing is left to run. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Unlike waitFor, this gives up silently after 30 s instead of failing.
        long end = System.currentTimeMillis() + 30000;
        // Needs three idle passes in a row, about 20 ms apart. A task that just finished may post
        // work that starts another, so a single empty check is not enough.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                quiet++;
            } else {
                quiet = 0;
            }
            // Gives the pool's threads time to pick up and finish queued tasks.
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds (or fails after 30 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Lets time pass on the main looper, running what was posted for it. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app as its launcher icon does and returns the top screen it hands over to. */
    public static TopActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.velrorio.android.stampdeco", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        settle();
        // Lets the splash's main-looper work posted up to 800 ms ahead run, so the top screen has
        // been started before open looks for it.
        advance(800);
        TopActivity top = open(splash, TopActivity.class);
        settle();
        return top;
    }

    /** Opens the screen that the given one has just started, with the intent it was started with. */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        return controller(from, expected).get();
    }

    /**
     * Asserts that from started exactly the expected class. Builds it from that intent through
     * setup, from create to resume.
     */
    public static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> expected) {
        // This takes the intent off the queue, so a second call sees the next started screen or
        // null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        settle();
        return controller;
    }

    /** Presses a button of the screen and opens the screen it starts. */
    public static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return open(from, screen);
    }

    /** Presses a view, then lets what it started run. */
    public static void click(View v) {
        v.performClick();
        settle();
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** A dialog button runs its listener from the main looper. */
    public static void press(View button) {
        // Idles only the main looper, unlike click, so background tasks the listener starts may
        // still be running.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a keyword into the screen's search menu, picks the sort order and presses its search button. */
    public static void search(Activity a, String keyword, int sort) {
        // The search menu has to be opened before its text field and spinner are filled.
        a.findViewById(R.id.header_search).performClick();
        ((EditText) a.findViewById(R.id.edittext_search)).setText(keyword);
        ((Spinner) a.findViewById(R.id.spinner_search)).setSelection(sort);
        // Lets the spinner's posted selection run before the search button reads it.
        settle();
        click(a, R.id.btn_search);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The views with the given id inside a container, in order. */
    public static List<View> all(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Puts the LINE app on the device, as the detail screens look for it. */
    public static void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
    }

    /** A copy of the stub server's data in dir. */
    public static File copyData(File dir) throws IOException {
        Path from = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(from)) {
            // The walk lists a directory before its contents. So each directory is copied (created
            // empty) before its files go into it, and the root maps onto dir itself.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, dir.toPath().resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    /** A copy of the stub server's data in dir, where the given stamp has no thumbnail file. */
    public static File dataWithoutThumbnail(File dir, String szId) throws IOException {
        copyData(dir);
        Path stamps = dir.toPath().resolve("stamps.tsv");
        String rows = new String(Files.readAllBytes(stamps), StandardCharsets.UTF_8);
        // Removes every occurrence of the name. For szId 1032, each "t_1032.png" in stamps.tsv
        // becomes an empty field.
        Files.write(stamps, rows.replace("t_" + szId + ".png", "").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The wait loop itself carries on.
            Thread.currentThread().interrupt();
        }
    }
}
