/*
 * Checks storage permissions for GalleryActivity and, once they are held, starts its image loader
 * or reloads its gallery. requestWriteStorage leads to initImageLoader and requestReadStorage
 * leads to refreshGallery. Either action runs at once when both permissions are already granted.
 * Otherwise it runs after the system dialog, when handlePermissionResult matches the returned
 * request code. Unlike the custom gallery, there is no never-ask-again branch: every denial shows
 * the rationale again.
 */
package jp.velrorio.android.stampdeco;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class GalleryPermissions {
  /**
   * Codes 0 and 1 route a returned result to the write or read branch and must stay distinct.
   */
  private static final int REQUEST_WRITESTORAGE = 0;

  private static final int REQUEST_READSTORAGE = 1;

  /**
   * Both arrays hold the same two permissions, so one grant satisfies both checks.
   */
  private static final String[] storagePermissions = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"
  };

  private static final String[] readPermissions = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"
  };

  static void requestWriteStorage(GalleryActivity target) {
    // Already granted: the loader is set up without any dialog.
    if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
      target.initImageLoader();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
      // Shown only when the user has denied before and may still be asked.
      target.showRationale(new WriteStoragePermissionRequest(target));
    } else {
      // The result arrives in handlePermissionResult under code 0.
      ActivityCompat.requestPermissions(target, storagePermissions, REQUEST_WRITESTORAGE);
    }
  }

  static void requestReadStorage(GalleryActivity target) {
    // With access held, the gallery is reloaded directly.
    if (PermissionUtils.hasSelfPermissions(target, readPermissions)) {
      target.refreshGallery();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, readPermissions)) {
      target.showRationale(new ReadStoragePermissionRequest(target));
    } else {
      // The result arrives in handlePermissionResult under code 1.
      ActivityCompat.requestPermissions(target, readPermissions, REQUEST_READSTORAGE);
    }
  }

  /**
   * Denials are reported through showRationale, whose message asks for the storage permission.
   */
  static void handlePermissionResult(GalleryActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITESTORAGE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initImageLoader();
          // The read request made while this one was pending was dropped, so the first load is here.
          target.refreshGallery();
        } else {
          target.showRationale(new WriteStoragePermissionRequest(target));
        }
        break;
      case REQUEST_READSTORAGE:
        // A read grant only reloads; it assumes the loader was set up earlier by the write path.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.refreshGallery();
        } else {
          target.showRationale(new ReadStoragePermissionRequest(target));
        }
        break;
      // Codes not issued by this class are ignored.
      default:
        break;
    }
  }

  private static final class WriteStoragePermissionRequest implements PermissionRequest {
    private WriteStoragePermissionRequest(GalleryActivity target) {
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

  private static final class ReadStoragePermissionRequest implements PermissionRequest {
    private ReadStoragePermissionRequest(GalleryActivity target) {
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
