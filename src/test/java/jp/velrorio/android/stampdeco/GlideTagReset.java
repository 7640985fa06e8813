package jp.velrorio.android.stampdeco;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * MyApplication.onCreate sets Glide's view tag id, which Glide allows once per process, before any
 * request. Robolectric creates the application anew for every test in one process, so Glide's flag
 * is cleared before each one, as a new process would have it.
 */
public class GlideTagReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
