/*
 * Runs the storage-permission checks for CustomGalleryActivity and sends each outcome back to one
 * of its methods. Each request method checks whether both storage permissions are already held
 * and, if so, calls its activity action at once. Otherwise it either hands the activity a
 * rationale request or asks the system, tagging the request with its own code.
 * handlePermissionResult takes the code of a finished system request and runs the same action on a
 * grant. A denial is split into a never-ask-again message or a plain denied message.
 */
package jp.velrorio.android.stampdeco;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CustomGalleryPermissions {

  /**
   * The three codes 0, 1 and 2 tell handlePermissionResult which action a returned result belongs
   * to, so they must stay distinct.
   */
  private static final int REQUEST_WRITESTORAGE = 0;

  private static final int REQUEST_READSTORAGE = 1;

  private static final int REQUEST_EXTERNALSTORAGE = 2;

  /**
   * All three arrays list the same two permissions, so granting one request also satisfies the
   * checks of the other two.
   */
  private static final String[] storagePermissions = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };

  private static final String[] readPermissions = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };

  private static final String[] externalStoragePermissions = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };

  static void requestWriteStorage(CustomGalleryActivity target) {
    // Already granted: the action runs at once and no dialog is shown.
    if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
      target.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
      target.showRationale(new WriteStoragePermissionRequest(target));
    } else {
      // The answer comes back through handlePermissionResult with code 0.
      ActivityCompat.requestPermissions(target, storagePermissions, REQUEST_WRITESTORAGE);
    }
  }

  static void requestReadStorage(CustomGalleryActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, readPermissions)) {
      // Reading is allowed, so the picked result is returned to the caller.
      target.returnResult();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readPermissions)) {
      target.showRationale(new ReadStoragePermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, readPermissions, REQUEST_READSTORAGE);
    }
  }

  static void requestExternalStorage(CustomGalleryActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, externalStoragePermissions)) {
      // Image loading starts only once storage access is confirmed.
      target.initImageLoader();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, externalStoragePermissions)) {
      target.showRationale(new ExternalStoragePermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, externalStoragePermissions, REQUEST_EXTERNALSTORAGE);
    }
  }

  static void handlePermissionResult(CustomGalleryActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITESTORAGE:
        // A grant runs the same action as requestWriteStorage would have run directly.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onPermissionGranted();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
          target.showNeverAskAgain();
        } else {
          target.showPermissionDenied();
        }
        break;
      case REQUEST_READSTORAGE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.returnResult();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, readPermissions)) {
          target.showNeverAskAgain();
        } else {
          target.showPermissionDenied();
        }
        break;
      case REQUEST_EXTERNALSTORAGE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initImageLoader();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, externalStoragePermissions)) {
          target.showNeverAskAgain();
        } else {
          target.showPermissionDenied();
        }
        break;
      // Codes not issued by this class are ignored.
      default:
        break;
    }
  }

  /**
   * Request object handed to showRationale for the write request; see the note on proceed and
   * cancel.
   */
  private static final class WriteStoragePermissionRequest implements PermissionRequest {
    private WriteStoragePermissionRequest(CustomGalleryActivity target) {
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

  /**
   * Request object handed to showRationale for the read request.
   */
  private static final class ReadStoragePermissionRequest implements PermissionRequest {
    private ReadStoragePermissionRequest(CustomGalleryActivity target) {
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

  /**
   * Request object handed to showRationale for the image-loader request.
   */
  private static final class ExternalStoragePermissionRequest implements PermissionRequest {
    private ExternalStoragePermissionRequest(CustomGalleryActivity target) {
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
