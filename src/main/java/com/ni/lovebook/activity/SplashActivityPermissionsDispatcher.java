/*
 * Runs SplashActivity.onCreateAction only when camera, read-storage and write-storage permissions
 * are all held, and otherwise requests all three under request code 1. When the activity forwards
 * the result, full grant calls onCreateAction. A denial where no rationale should be shown calls
 * onPermissionNeverAskAgain, and any other denial calls onPermissionDenied.
 */
package com.ni.lovebook.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  private static final int REQUEST_ONCREATEACTION = 1;

  private SplashActivityPermissionsDispatcher() {
  }

  private static final String[] PERMISSION_ONCREATEACTION = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  static void onCreateActionWithPermissionCheck(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCREATEACTION)) {
      target.onCreateAction();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_ONCREATEACTION, REQUEST_ONCREATEACTION);
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONCREATEACTION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onCreateAction();
        } else {
          // After a denial, a false rationale answer is taken as never ask again, since the system
          // will not show the prompt.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONCREATEACTION)) {
            target.onPermissionNeverAskAgain();
          } else {
            target.onPermissionDenied();
          }
        }
        break;
      default:
        // Results for other request codes are ignored.
        break;
    }
  }
}
