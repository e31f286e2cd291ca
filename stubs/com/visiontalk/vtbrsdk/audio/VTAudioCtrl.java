// Stand-in for the book-recognition SDK's audio player: it plays nothing, it keeps and logs what
// it is asked to play, pause, resume and replay.
package com.visiontalk.vtbrsdk.audio;

import android.util.Log;

import com.visiontalk.vtbrsdk.audio.base.PageAudio;
import com.visiontalk.vtbrsdk.listener.IVTBRListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VTAudioCtrl {
    private static final String TAG = "VTAudioCtrl";
    private static final VTAudioCtrl INSTANCE = new VTAudioCtrl();

    private final List<String> mPlayLog = new CopyOnWriteArrayList<>(); // the app plays from its download thread too
    private PageAudio mPageAudio;
    private boolean mVoicePlaying;
    private IVTBRListener mListener;

    public static VTAudioCtrl getInstance() {
        return INSTANCE;
    }

    public void setListener(IVTBRListener listener) {
        mListener = listener;
    }

    public void playSysAudio(String name) {
        record("sys " + name);
    }

    public void playSysAudios(String[] names) {
        record("sys " + Arrays.toString(names));
    }

    public void playPageAudio(PageAudio pageAudio) {
        mPageAudio = pageAudio;
        record("page " + pageAudio.getUrl());
        setVoicePlaying(true);
    }

    public void replayPageAudio() {
        if (mPageAudio == null) {
            record("replay (no page audio)");
            return;
        }
        record("replay " + mPageAudio.getUrl());
        setVoicePlaying(true);
    }

    public void pause() {
        record("pause");
        mVoicePlaying = false;
    }

    public void resume() {
        record("resume");
        mVoicePlaying = mPageAudio != null;
    }

    public void stopAll() {
        record("stop");
        setVoicePlaying(false);
    }

    public boolean isVoicePlaying() {
        return mVoicePlaying;
    }

    /**
     * What it was asked, oldest first.
     */
    public List<String> getPlayLog() {
        return mPlayLog;
    }

    private void setVoicePlaying(boolean playing) {
        boolean changed = mVoicePlaying != playing;
        mVoicePlaying = playing;
        if ((changed || playing) && mListener != null) {
            mListener.onVoiceStateChanged(playing);
        }
    }

    private void record(String what) {
        Log.i(TAG, what);
        mPlayLog.add(what);
    }
}
