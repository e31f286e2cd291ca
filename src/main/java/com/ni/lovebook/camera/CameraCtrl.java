/*
 * Implements the SDK's camera hooks with the legacy Camera API. setSurfaceHolder must come first,
 * since openCamera does nothing without a surface.
 */
package com.ni.lovebook.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ni.lovebook.utils.LogUtils;
import com.visiontalk.vtbrsdk.camera.IVTCamera;

import java.io.IOException;

/**
 * Opens the camera for the recognition SDK and shows its preview on the given surface.
 */
public class CameraCtrl implements IVTCamera {
    private static final String TAG = "CameraCtrl";
    private final Activity mActivity;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;

    public CameraCtrl(Activity activity) {
        mActivity = activity;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    @Override
    public void openCamera() {
        // This check also makes repeated opens harmless while a camera is already held.
        if (mCamera != null || mSurfaceHolder == null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtils.e(TAG, "<openCamera> " + e);
            closeCamera();
        }
    }

    @Override
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
