/*
 * Routes the fragment's camera and storage permission flow. showCameraWithPermissionCheck calls
 * showCamera at once when all three permissions are already held; otherwise it asks the fragment
 * to request them under code 0. onRequestPermissionsResult calls showCamera only when that code
 * comes back with every permission granted, so a denial does nothing here.
 */
package com.ni.lovebook.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class PreviewFragmentPermissionsDispatcher {

  private static final int REQUEST_SHOWCAMERA = 0;

  private static final String[] PERMISSION_SHOWCAMERA = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private PreviewFragmentPermissionsDispatcher() {
  }

  static void showCameraWithPermissionCheck(@NonNull PreviewFragment target) {
    FragmentActivity activity = target.getActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SHOWCAMERA)) {
      target.showCamera();
    } else {
      target.requestPermissions(PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }
  }

  static void onRequestPermissionsResult(@NonNull PreviewFragment target, int requestCode,
      @NonNull int[] grantResults) {
    // Any other request code is ignored.
    switch (requestCode) {
      case REQUEST_SHOWCAMERA:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showCamera();
        }
        break;
      default:
        break;
    }
  }
}
