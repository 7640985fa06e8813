package jp.velrorio.android.stampdeco;

import android.os.Looper;

import androidx.core.content.FileProvider;

import butterknife.internal.DebouncingOnClickListener;

import com.bumptech.glide.request.target.ViewTarget;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs every test in one process and creates the application anew for each. Before each
 * test, the libraries' process-wide state is set back as a new process has it: Glide's view tag id
 * may be set (MyApplication.onCreate sets it, which Glide allows only before its first request),
 * ButterKnife's click guard is open, FileProvider knows no folders of an earlier test's storage, and
 * Universal Image Loader is not yet configured.
 */
public class FreshProcessState implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // If this were left true, MyApplication.onCreate's call to set Glide's tag id would fail
        // in every test after the first.
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        // The click guard holds a main-thread Handler, which the first test's setup has not made yet.
        if (Looper.getMainLooper() != null) {
            // A click closes the guard until a posted reset runs. A test that ends before the
            // reset would leave the next test's first click ignored.
            ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        }
        // The cache keys path strategies by authority, built from the folders of the test that
        // first used them.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        if (ImageLoader.getInstance().isInited()) {
            // ImageLoader.init ignores a new configuration once inited, so the new application's
            // configuration would never apply without this.
            ImageLoader.getInstance().destroy();
        }
    }
}
