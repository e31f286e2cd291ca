/*
 * Connects the recognition SDK to a screen. onCreate starts SDK init with the stored licence, and
 * the SDK then calls back into this class. Those callbacks track the current book, start or stop
 * the repeating audio prompts, and forward results to the IMainActivityListener set through
 * setActivityListener. A successful init records the flag and calls startApp; a failed one only
 * logs and clears the flag. onDestroy tears down, in turn, the network receiver, every running
 * prompt and the SDK.
 */
package com.ni.lovebook.activity;

import android.os.Bundle;

import com.ni.lovebook.audiotips.DownloadAudioTips;
import com.ni.lovebook.audiotips.RecognizeAudioTips;
import com.ni.lovebook.listener.IMainActivityListener;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.NetworkMonitor;
import com.ni.lovebook.utils.SharedPrefsUtil;
import com.visiontalk.basesdk.api.mode.VTBRBookDataModel;
import com.visiontalk.vtbrsdk.VTBRSDKManager;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;
import com.visiontalk.vtbrsdk.listener.IVTBRListener;

/**
 * Sets up the recognition SDK with the stored licence and hands its results on to the registered
 * IMainActivityListener. startApp, changeUI and the remaining SDK callbacks are filled by the
 * subclasses.
 */
public abstract class BRBaseActivity extends BaseActivity implements IVTBRListener, NetworkMonitor.INetworkListener {
    private static final String TAG = BRBaseActivity.class.getSimpleName();

    protected VTBRSDKManager mVTBRSDKManager;
    protected boolean mInitFlag = false;
    protected RecognizeAudioTips mRecognizeAudioTips;
    protected DownloadAudioTips mDownloadAudioTips;
    /**
     * The book being read; -1 on a cover.
     */
    protected int mCurBookId = 0;
    protected NetworkMonitor mNetMonitor;

    private IMainActivityListener mActivityListener;
    private boolean mInitSuccess = false;
    /**
     * Last id that isNewBook reported as new. It starts at 0, so a first query with id 0 reports
     * false.
     */
    private int mLastNewBookId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVTBRSDKManager = VTBRSDKManager.getInstance();
        mRecognizeAudioTips = new RecognizeAudioTips();
        mDownloadAudioTips = new DownloadAudioTips();
        mNetMonitor = new NetworkMonitor(this);
        // This activity is the network listener; onAvailable and onDisconnect below only log.
        mNetMonitor.register(this);
        initializeLicense(SharedPrefsUtil.getLicense(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNetMonitor.unregister();
        // The prompts repost themselves on the main looper every ten seconds, so they are stopped
        // here or they would keep playing after the screen closes.
        mRecognizeAudioTips.stopAllTips();
        mDownloadAudioTips.stopDownloadResTips();
        mDownloadAudioTips.stopDownloadApkTips();
        mVTBRSDKManager.release();
    }

    public VTBRSDKManager getVTBRSDKManager() {
        return mVTBRSDKManager;
    }

    public void setActivityListener(IMainActivityListener listener) {
        mActivityListener = listener;
    }

    protected void initializeLicense(String license) {
        mVTBRSDKManager.init(getApplicationContext(), license, this);
    }

    protected boolean isInitSuccess() {
        return mInitSuccess;
    }

    @Override
    public void onInitSuccess() {
        mInitSuccess = true;
        startApp();
    }

    @Override
    public void onInitFail(int code, String msg) {
        LogUtils.e(TAG, "<onInitFail> code=" + code + ", msg=" + msg);
        mInitSuccess = false;
    }

    protected abstract void startApp();

    protected abstract void changeUI(int animIndex, int animType);

    /**
     * True the first time a book id is asked about after another book.
     */
    public boolean isNewBook(int bookId) {
        // Example: calls with 5, 5, 7, 5 return true, false, true, true, since only the last id is
        // remembered.
        if (bookId == mLastNewBookId) {
            return false;
        }
        mLastNewBookId = bookId;
        return true;
    }

    public void pauseAllAudio() {
        VTAudioCtrl.getInstance().pause();
    }

    public void resumeAllAudio() {
        VTAudioCtrl.getInstance().resume();
    }

    @Override
    public void onRecognizeSuccess(VTBRBookDataModel model) {
        // A cover marks the book as -1 and starts the repeating cover prompt; any other page
        // records the book and stops that prompt.
        if (model.pageNum == VTBRBookDataModel.PAGE_COVER) {
            mCurBookId = -1;
            mRecognizeAudioTips.startShowCoverTips();
        } else {
            mCurBookId = model.bookId;
            mRecognizeAudioTips.stopShowCoverTips();
        }
        // Without a listener the result is only kept in mCurBookId; with one, the play controls
        // are reset before the new result is delivered.
        if (mActivityListener != null) {
            mActivityListener.notifyResetPlayCtrl();
            mActivityListener.notifyRecognizeResult(model);
        }
    }

    @Override
    public void onResDownloadProgress(int progress) {
        // Called repeatedly during a download, but AudioTips.start ignores calls while it is
        // already running. Only one prompt loop exists until progress reaches 100.
        if (progress < 100) {
            mDownloadAudioTips.startDownloadResTips();
        } else {
            mDownloadAudioTips.stopDownloadResTips();
        }
        if (mActivityListener != null) {
            mActivityListener.notifyUIChange(progress, -3);
        }
    }

    @Override
    public void onVoiceStateChanged(boolean playing) {
        if (mActivityListener == null) {
            return;
        }
        if (playing) {
            mActivityListener.notifyUIChange(3, -2);
        } else {
            mActivityListener.notifyResetPlayCtrl();
        }
    }

    @Override
    public void onAvailable() {
        LogUtils.d(TAG, "onAvailable");
    }

    @Override
    public void onDisconnect() {
        LogUtils.d(TAG, "onDisconnect");
    }
}
