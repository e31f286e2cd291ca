// Stand-in for zxing-lite's CaptureHelper (not in any served zxing-lite version): runs the
// android.hardware.Camera preview on a SurfaceView and decodes NV21 frames with ZXing core.
package com.king.zxing;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CaptureHelper implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureHelper";

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final ViewfinderView viewfinderView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();

    private OnCaptureCallback onCaptureCallback;
    private boolean vibrate;
    private boolean fullScreenScan;
    private boolean supportVerticalCode;
    private boolean supportLuminanceInvert;

    private Camera camera;
    private int frameWidth;
    private int frameHeight;
    private boolean hasSurface;
    private boolean resumed;
    private boolean previewing;
    // False after a result, until restartPreviewAndDecode().
    private boolean decoding = true;

    /**
     * ivTorch is ignored in this stub and nothing switches the torch, unlike zxing-lite's
     * CaptureHelper, which makes that view a switch that turns the camera torch on and off.
     */
    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.viewfinderView = viewfinderView;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    public void setOnCaptureCallback(OnCaptureCallback callback) {
        this.onCaptureCallback = callback;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    /** True decodes the whole frame; false only a centred square. */
    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    /** True also tries the frame turned by 90 degrees. */
    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        this.supportVerticalCode = supportVerticalCode;
        return this;
    }

    /** True also tries the frame with inverted luminance (light code on dark). */
    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }

    public void onCreate() {
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(this);
        }
    }

    public void onResume() {
        resumed = true;
        if (hasSurface) {
            openCamera();
        }
    }

    public void onPause() {
        resumed = false;
        closeCamera();
    }

    public void onDestroy() {
        resumed = false;
        closeCamera();
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        mainHandler.removeCallbacksAndMessages(null);
        onCaptureCallback = null;
    }

    /** Resumes decoding, and opens or restarts the camera when it is not running. */
    public void restartPreviewAndDecode() {
        decoding = true;
        if (viewfinderView != null) {
            viewfinderView.drawViewfinder();
        }
        if (camera == null) {
            if (resumed && hasSurface) {
                openCamera();
            }
        } else if (!previewing) {
            startPreview();
        }
    }

    /** A tap asks the camera to autofocus. */
    public boolean onTouchEvent(MotionEvent event) {
        if (camera == null || !previewing || event == null
                || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    Log.d(TAG, "autofocus: " + success);
                }
            });
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "autofocus failed", e);
            return false;
        }
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        onSurfaceReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change also means a surface exists.
        onSurfaceReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    private void onSurfaceReady() {
        hasSurface = true;
        if (resumed && camera == null) {
            openCamera();
        }
    }

    // Camera

    private void openCamera() {
        if (camera != null || surfaceView == null) {
            return;
        }
        try {
            // The first back camera; null when there is none.
            camera = Camera.open();
            if (camera == null) {
                Log.w(TAG, "no camera");
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            camera.setPreviewDisplay(surfaceView.getHolder());
            startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera not available", e);
            closeCamera();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "preview failed", e);
            previewing = false;
        }
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop preview failed", e);
        }
        try {
            camera.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "release failed", e);
        }
        camera = null;
        previewing = false;
    }

    // Decoding

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int w = frameWidth;
        int h = frameHeight;
        if (!decoding || data == null || w <= 0 || h <= 0 || data.length < w * h) {
            return;
        }
        Result result = decodeFrame(data, w, h);
        if (result == null && supportVerticalCode) {
            result = decodeFrame(rotate(data, w, h), h, w);
        }
        if (result != null) {
            decoding = false;
            deliver(result.getText());
        }
    }

    private Result decodeFrame(byte[] y, int w, int h) {
        int left = 0;
        int top = 0;
        int fw = w;
        int fh = h;
        if (!fullScreenScan) {
            int side = Math.min(w, h) * 3 / 4;
            left = (w - side) / 2;
            top = (h - side) / 2;
            fw = side;
            fh = side;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, w, h, left, top, fw, fh, false);
        Result result = decodeSource(source);
        if (result == null && supportLuminanceInvert) {
            result = decodeSource(source.invert());
        }
        return result;
    }

    private Result decodeSource(LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    // Turns the Y plane 90 degrees clockwise; the result is h wide and w high.
    private static byte[] rotate(byte[] y, int w, int h) {
        byte[] out = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                out[col * h + (h - 1 - row)] = y[row * w + col];
            }
        }
        return out;
    }

    private void deliver(final String text) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (vibrate) {
                    vibrateOnce();
                }
                OnCaptureCallback callback = onCaptureCallback;
                if (callback == null || !callback.onResultCallback(text)) {
                    // Not handled: keep scanning.
                    decoding = true;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private void vibrateOnce() {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "vibrate failed", e);
        }
    }
}
