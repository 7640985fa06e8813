/*
 * Checks and requests storage read and write permissions for StampDetailGalleryActivity, then
 * routes the answer back to it. checkGalleryPermission does one of three things: it calls
 * onGalleryPermissionGranted at once, it hands a PendingGalleryRetry to onPermissionDenied when a
 * rationale should be shown, or it asks the system with request code 6. The activity must forward
 * its permission result to onGalleryPermissionResult, which switches on the request code. Codes 7
 * and 8 run a stored static GrantableRequest on grant and then clear it.
 */
package jp.velrorio.android.stampdeco;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class StampDetailGalleryPermissions {
    /**
     * Write and read are checked as a pair: hasSelfPermissions is true only when every entry in
     * the array is held.
     */
    private static final String[] readWritePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] readWritePermissionsCheck;

    static {
        // Allocated and discarded; has no effect.
        (new String[1])[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
        readWritePermissionsCheck = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    }

    /**
     * Static, so a stored action outlives one activity instance; each is cleared once the result
     * for its request code arrives.
     */
    private static GrantableRequest pendingAction;
    private static GrantableRequest pendingActionAfterGrant;

    static void checkGalleryPermission(StampDetailGalleryActivity target) {
        // Both permissions are already held, so no dialog is shown and nothing is stored.
        if (PermissionUtils.hasSelfPermissions(target, readWritePermissions)) {
            target.onGalleryPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissions)) {
            target.onPermissionDenied(new PendingGalleryRetry(target));
        } else {
            ActivityCompat.requestPermissions(target, readWritePermissions, 6);
        }
    }

    /**
     * A denial with rationale still showable gives showLoadError; otherwise showSaveError.
     */
    static void onGalleryPermissionResult(StampDetailGalleryActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 6:
                // verifyPermissions is true only when every entry in grantResults is granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onGalleryPermissionGranted();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissions)) {
                    target.showLoadError();
                } else {
                    target.showSaveError();
                }
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingAction != null) {
                    pendingAction.grant();
                }
                // Cleared after a grant or a refusal, so a repeated result for code 7 cannot run
                // the same action twice.
                pendingAction= null;
                break;
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingActionAfterGrant != null) {
                        pendingActionAfterGrant.grant();
                    }
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readWritePermissionsCheck)) {
                    target.showLoadError();
                } else {
                    target.showSaveError();
                }
                // Cleared whatever the answer, like code 7, so the next request must store a fresh
                // action.
                pendingActionAfterGrant = null;
                break;
            // Any other request code is ignored.
            default:
        }
    }

    /**
     * The request object handed to onPermissionDenied on the rationale path of
     * checkGalleryPermission.
     */
    private static final class PendingGalleryRetry implements PermissionRequest {
        private PendingGalleryRetry(StampDetailGalleryActivity target) {
            new WeakReference<>(target);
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
