/*
 * Repeats one system sound on the main thread. start posts the first play at once, and each play
 * reposts itself ten seconds later until stop removes it.
 */
package com.ni.lovebook.audiotips;

import android.os.Handler;
import android.os.Looper;

import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;

/**
 * Plays a prompt now and then again every interval until it is stopped.
 */
class AudioTips {
    private static final long INTERVAL = 10 * 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAudio;
    private boolean mRunning;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            VTAudioCtrl.getInstance().playSysAudio(mAudio);
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    AudioTips(String audio) {
        mAudio = audio;
    }

    void start() {
        // mRunning keeps a second start from launching a parallel loop; stop clears it so start
        // works again.
        if (!mRunning) {
            mRunning = true;
            mHandler.post(mRepeat);
        }
    }

    void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mRepeat);
    }
}
