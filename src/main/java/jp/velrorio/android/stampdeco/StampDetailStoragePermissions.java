package jp.velrorio.android.stampdeco;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.GrantableRequest;

/**
 * Runtime-permission helpers for StampDetailActivity; each request code used here (2 to 5) must
 * match the switch in onPermissionResult.
 */
final class StampDetailStoragePermissions {
    private static final String[] writePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] writePermissionsForString = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] readWritePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] readWritePermissionsForSave = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * A pending action is held between a request and its result; each result case clears its own
     * slot, so only one request of each kind can be pending at once.
     */
    private static GrantableRequest pendingStringAction;
    private static GrantableRequest pendingBytesAction;
    private static GrantableRequest pendingSaveAction;

    /**
     * Asks for write access only; a denial gives no callback, as case 2 ignores a refusal.
     */
    static void checkStorageAndShow(StampDetailActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, writePermissions)) {
            target.onPermissionRationale();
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
        // Stored before the rationale check so the same action can be passed to the rationale and
        // later run from case 5.
        pendingSaveAction = new PendingSaveAction(target, bytes);
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissionsForSave)) {
            target.onPermissionDenied(pendingSaveAction);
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
        pendingBytesAction = new PendingBytesAction(target, bytes);
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissions)) {
            target.onPermissionDenied(pendingBytesAction);
            return;
        }
        ActivityCompat.requestPermissions(target, readWritePermissions, 4);
    }

    /**
     * Shows no rationale and has no denied callback; if permission is refused the url is dropped
     * silently.
     */
    static void openWithPermission(StampDetailActivity target, String url) {
        if (PermissionUtils.hasSelfPermissions(target, writePermissionsForString)) {
            target.addToGallery(url);
            return;
        }
        pendingStringAction = new PendingStringAction(target, url);
        ActivityCompat.requestPermissions(target, writePermissionsForString, 3);
    }

    /**
     * Expects the request code and grant results passed on from the activity's permission
     * callback; unknown codes are ignored.
     */
    static void onPermissionResult(StampDetailActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionRationale();
                    return;
                }
                return;
            case 3:
                // The null check covers a result arriving after the slot was cleared, for example
                // a repeated callback.
                if (PermissionUtils.verifyPermissions(grantResults) && pendingStringAction != null) {
                    pendingStringAction.grant();
                }
                pendingStringAction = null;
                return;
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingBytesAction != null) {
                        pendingBytesAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissions)) {
                    target.showSaveErrorToast();
                } else {
                    target.showSaveSuccessToast();
                }
                // Cleared on every outcome so a later grant cannot replay stale bytes.
                pendingBytesAction = null;
                return;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingSaveAction != null) {
                        pendingSaveAction.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissionsForSave)) {
                    target.showSaveErrorToast();
                } else {
                    target.showSaveSuccessToast();
                }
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
    private static final class PendingBytesAction implements GrantableRequest {
        private final WeakReference<StampDetailActivity> activityRef;
        private final byte[] bytes;

        private PendingBytesAction(StampDetailActivity target, byte[] bytes) {
            this.activityRef = new WeakReference<>(target);
            this.bytes = bytes;
        }

        @Override
        public void grant() {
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
     * Same as PendingBytesAction but ends in saveToPublicDir.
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
     * Same weak-reference pattern, carrying the string given to openWithPermission.
     */
    private static final class PendingStringAction implements GrantableRequest {
        private final WeakReference<StampDetailActivity> activityRef;
        private final String value;

        private PendingStringAction(StampDetailActivity target, String value) {
            this.activityRef = new WeakReference<>(target);
            this.value = value;
        }

        @Override
        public void grant() {
            StampDetailActivity target = this.activityRef.get();
            if (target != null) {
                target.addToGallery(this.value);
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
