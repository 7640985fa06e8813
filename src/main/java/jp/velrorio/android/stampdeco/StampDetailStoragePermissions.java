/*
 * Gates StampDetailActivity's storage work behind runtime permissions, one request code each: the
 * plain check (2), adding a file to the gallery (3), saving to the cache directory (4) and saving
 * to the public directory (5). Each entry point runs the work at once when the permissions are
 * held. Otherwise it stores the work in a static pending slot, may hand it to onPermissionDenied
 * for a rationale, and asks the system. The activity must pass its permission result to
 * onPermissionResult, which runs the pending work on grant, shows a toast on refusal for codes 4
 * and 5, and clears the slot.
 */
package jp.velrorio.android.stampdeco;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.GrantableRequest;

final class StampDetailStoragePermissions {
    /**
     * The write-only arrays serve codes 2 and 3, and the write-plus-read arrays serve codes 4 and
     * 5. Each result case re-checks the rationale with the same array its request used.
     */
    private static final String[] writePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] writePermissionsForGallery = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] readWritePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] readWritePermissionsForSave = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * One slot per request code, static so it outlives a recreated activity. A second call before
     * the first result replaces the stored work, so only the latest bytes or path run on grant.
     */
    private static GrantableRequest pendingGalleryAction;
    private static GrantableRequest pendingCacheAction;
    private static GrantableRequest pendingSaveAction;

    /**
     * No pending object is stored. On grant, case 2 of onPermissionResult calls
     * onStoragePermissionGranted directly; on refusal nothing happens.
     */
    static void checkStorageAndShow(StampDetailActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, writePermissions)) {
            target.onStoragePermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(target, writePermissions, 2);
    }

    /**
     * Needs both write and read; if either is missing the bytes wait in pendingSaveAction. Returns
     * false only when the save ran and failed.
     */
    static boolean saveBytesWithPermission(StampDetailActivity target, byte[] bytes) {
        if (PermissionUtils.hasSelfPermissions(target, readWritePermissionsForSave)) {
            return target.saveToPublicDir(bytes);
        }
        // Stored before the rationale branch, so the same object serves both onPermissionDenied
        // and the later grant in case 5.
        pendingSaveAction = new PendingSaveAction(target, bytes);
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissionsForSave)) {
            target.onPermissionDenied(pendingSaveAction);
            // Here true means the save is deferred, not done. PendingSaveAction.grant drops
            // saveToPublicDir's result, so the caller never learns how the deferred save went.
            return true;
        }
        ActivityCompat.requestPermissions(target, readWritePermissionsForSave, 5);
        return true;
    }

    /**
     * Same flow as saveBytesWithPermission, but ends in saveToCacheDir and uses request code 4.
     */
    static void handleBytesWithPermission(StampDetailActivity target, byte[] bytes) {
        if (PermissionUtils.hasSelfPermissions(target, readWritePermissions)) {
            target.saveToCacheDir(bytes);
            return;
        }
        // Stored before the rationale check for the same reason as in saveBytesWithPermission;
        // case 4 of onPermissionResult consumes it.
        pendingCacheAction = new PendingCacheAction(target, bytes);
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissions)) {
            target.onPermissionDenied(pendingCacheAction);
            return;
        }
        ActivityCompat.requestPermissions(target, readWritePermissions, 4);
    }

    /**
     * Shows no rationale and has no denied callback; if permission is refused the path is dropped
     * silently.
     */
    static void openWithPermission(StampDetailActivity target, String filePath) {
        if (PermissionUtils.hasSelfPermissions(target, writePermissionsForGallery)) {
            target.addToGallery(filePath);
            return;
        }
        // Overwrites any earlier path still waiting for code 3.
        pendingGalleryAction = new PendingGalleryAction(target, filePath);
        ActivityCompat.requestPermissions(target, writePermissionsForGallery, 3);
    }

    /**
     * Dispatches on the request code; verifyPermissions requires every entry in grantResults to be
     * granted. After a refusal, a rationale that can still be shown means the user may be asked
     * again, which gives showSaveErrorToast; otherwise showNeverAskToast.
     */
    static void onPermissionResult(StampDetailActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                    return;
                }
                return;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingGalleryAction != null) {
                    pendingGalleryAction.grant();
                }
                // Cleared after either answer, so a stale path cannot run on a later result.
                pendingGalleryAction = null;
                return;
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCacheAction != null) {
                        pendingCacheAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissions)) {
                    target.showSaveErrorToast();
                } else {
                    target.showNeverAskToast();
                }
                // Cleared even on refusal; a retry must go through handleBytesWithPermission
                // again, which stores a new action.
                pendingCacheAction = null;
                return;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingSaveAction != null) {
                        pendingSaveAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissionsForSave)) {
                    target.showSaveErrorToast();
                } else {
                    target.showNeverAskToast();
                }
                // Cleared after either answer, as with code 4.
                pendingSaveAction = null;
                return;
            default:
                return;
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a destroyed activity alive; if
     * it is gone, grant() does nothing.
     */
    private static final class PendingCacheAction implements GrantableRequest {
        private final WeakReference<StampDetailActivity> activityRef;
        private final byte[] bytes;

        private PendingCacheAction(StampDetailActivity target, byte[] bytes) {
            this.activityRef = new WeakReference<>(target);
            this.bytes = bytes;
        }

        @Override
        public void grant() {
            // Null once the activity has been garbage-collected, which turns grant into a no-op.
            StampDetailActivity target = this.activityRef.get();
            if (target != null) {
                target.saveToCacheDir(this.bytes);
            }
        }

        // Proceeding or cancelling this request has no effect.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Same as PendingCacheAction but ends in saveToPublicDir.
     */
    private static final class PendingSaveAction implements GrantableRequest {
        private final WeakReference<StampDetailActivity> activityRef;
        private final byte[] bytes;

        private PendingSaveAction(StampDetailActivity target, byte[] bytes) {
            this.activityRef = new WeakReference<>(target);
            this.bytes = bytes;
        }

        @Override
        public void grant() {
            StampDetailActivity target = this.activityRef.get();
            if (target != null) {
                target.saveToPublicDir(this.bytes);
            }
        }

        // Proceeding or cancelling this request has no effect.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Carries the file path to addToGallery once write permission is granted, holding the activity
     * weakly like the byte actions.
     */
    private static final class PendingGalleryAction implements GrantableRequest {
        private final WeakReference<StampDetailActivity> activityRef;
        private final String filePath;

        private PendingGalleryAction(StampDetailActivity target, String filePath) {
            this.activityRef = new WeakReference<>(target);
            this.filePath = filePath;
        }

        @Override
        public void grant() {
            // Null once the activity has been collected, in which case the path is not added.
            StampDetailActivity target = this.activityRef.get();
            if (target != null) {
                target.addToGallery(this.filePath);
            }
        }

        // Proceeding or cancelling this request has no effect.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }
}
