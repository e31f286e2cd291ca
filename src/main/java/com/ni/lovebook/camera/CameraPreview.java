/*
 * A SurfaceView that registers itself as its own holder's callback and relays the surface's
 * lifecycle to one SurfaceStateCallback. Only creation passes the holder on; format and size
 * changes are reduced to a bare notice.
 */
package com.ni.lovebook.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview's surface; it reports when the surface is created, changed and destroyed.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceStateCallback mCallback;

    public CameraPreview(Context context) {
        // Routes through the two-argument constructor, so views made in code register the callback
        // too.
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSurfaceStateCallback(SurfaceStateCallback callback) {
        mCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Events that arrive before a callback is set are dropped, not replayed.
        if (mCallback != null) {
            mCallback.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCallback != null) {
            mCallback.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCallback != null) {
            mCallback.onSurfaceDestroyed();
        }
    }

    public interface SurfaceStateCallback {
        void onSurfaceCreated(SurfaceHolder surfaceHolder);

        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }
}
