// Stand-in for the book-recognition SDK. It cannot recognise books; it keeps the recognition
// state it is asked for. Its licence check has no key: every init is refused.
package com.visiontalk.vtbrsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.visiontalk.basesdk.VTBaseSDKManager;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;
import com.visiontalk.vtbrsdk.camera.IVTCamera;
import com.visiontalk.vtbrsdk.listener.IVTBRListener;

public class VTBRSDKManager {
    private static final String TAG = "VTBRSDKManager";
    public static final int LICENSE_REFUSED = 4003;
    private static final VTBRSDKManager INSTANCE = new VTBRSDKManager();

    private IVTBRListener mListener;
    private IVTCamera mCamera;
    private boolean mRecognizing;
    private int mRecognizeImplBookId = -1;
    private int mReRecognizeCount;

    public static VTBRSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the licence and reports the result to the listener later, on the main thread.
     */
    public void init(Context context, String license, IVTBRListener listener) {
        VTBaseSDKManager.getInstance().attach(context);
        mListener = listener;
        VTAudioCtrl.getInstance().setListener(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onInitFail(LICENSE_REFUSED, "license refused: " + (license == null || license.isEmpty() ? "none" : "invalid"));
            }
        });
    }

    public void release() {
        mListener = null;
        VTAudioCtrl.getInstance().setListener(null);
    }

    public void openCamera(IVTCamera camera) {
        mCamera = camera;
        camera.openCamera();
        mRecognizing = true;
        Log.i(TAG, "openCamera");
    }

    public void closeCamera() {
        if (mCamera != null) {
            mCamera.closeCamera();
            mCamera = null;
        }
        mRecognizing = false;
        Log.i(TAG, "closeCamera");
    }

    public boolean isCameraOpened() {
        return mCamera != null;
    }

    public void startRecognize() {
        mRecognizing = true;
        Log.i(TAG, "startRecognize");
    }

    public void stopRecognize() {
        mRecognizing = false;
        Log.i(TAG, "stopRecognize");
    }

    public void reRecognize() {
        mRecognizing = true;
        mReRecognizeCount++;
        Log.i(TAG, "reRecognize bookId=" + mRecognizeImplBookId);
    }

    public boolean isRecognizing() {
        return mRecognizing;
    }

    public int getReRecognizeCount() {
        return mReRecognizeCount;
    }

    /**
     * The book to recognise the next pages as.
     */
    public void setRecognizeImplBookId(int bookId) {
        mRecognizeImplBookId = bookId;
    }

    public int getRecognizeImplBookId() {
        return mRecognizeImplBookId;
    }

    public void stopAllAudio() {
        VTAudioCtrl.getInstance().stopAll();
    }

    public String getOpenID() {
        return VTBaseSDKManager.getInstance().getOpenID();
    }

    public String getDeviceID() {
        return VTBaseSDKManager.getInstance().getDeviceID();
    }
}
