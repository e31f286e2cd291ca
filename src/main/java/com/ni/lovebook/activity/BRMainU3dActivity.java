/*
 * Hosts the Unity player screen for book reading. It puts a preview fragment in a drawer layout
 * and connects a camera controller and a logout dialog to the recognition manager inherited from
 * the parent activity. The camera opens only once the preview surface exists and the app has
 * initialised (mInitFlag). openCamera is called from onResume, startApp and onSurfaceCreated, and
 * whichever call comes last actually opens it. A recognition failure with code 1002 shuts down
 * recognition and audio and shows the logout dialog. changeUI forwards animation changes to the
 * Unity "Canvas" object, and dispatchTouchEvent passes every touch to the registered listeners
 * before normal dispatch.
 */
package com.ni.lovebook.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.ni.lovebook.R;
import com.ni.lovebook.camera.CameraCtrl;
import com.ni.lovebook.camera.CameraPreview;
import com.ni.lovebook.constant.SysAudioConstant;
import com.ni.lovebook.dialog.DeviceLogoutDialogFragment;
import com.ni.lovebook.fragment.PreviewFragment;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.ProtectEyeModuleUtils;
import com.ni.lovebook.view.VTDrawLayout;
import com.unity3d.player.UnityPlayer;
import com.visiontalk.basesdk.service.basecloud.entity.CardInfoEntity;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;
import com.visiontalk.vtbrsdk.audio.base.PageAudio;

import java.util.ArrayList;

public class BRMainU3dActivity extends UnityPlayerActivity {

    private static final String TAG = BRMainU3dActivity.class.getSimpleName();

    private FragmentManager fragmentManager;
    private VTDrawLayout vtDrawLayout;
    private View viewBg;
    /**
     * Set by onSurfaceCreated and cleared by onSurfaceDestroyed; one of the two conditions
     * openCamera checks.
     */
    private boolean mSurfaceCreateFlag = false;
    private CameraCtrl mCameraCtrl;
    private DeviceLogoutDialogFragment mLogoutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Tried on every resume; it does nothing until both the surface flag and mInitFlag are
        // true.
        openCamera();
    }

    private void initView() {
        setContentView(R.layout.act_main);
        fragmentManager = getSupportFragmentManager();


        vtDrawLayout = findViewById(R.id.vt_drawer_layout);
        viewBg = findViewById(R.id.translate);

        PreviewFragment previewFragment = PreviewFragment.newInstance();
        // The same background view is given to the preview fragment and to the eye-protection
        // helper that sets its light.
        previewFragment.setViewBg(viewBg);

        ProtectEyeModuleUtils.getInstance().windowLight(viewBg);

        vtDrawLayout.addMainFragment(fragmentManager, previewFragment, PreviewFragment.class.getSimpleName());
        // The listener unlocks the drawer while it is open and locks it closed after it closes.
        vtDrawLayout.setOnPageChangeListener(mDrawLayoutListener);

        mCameraCtrl = new CameraCtrl(this);
        mLogoutDialog = new DeviceLogoutDialogFragment();

    }


    @Override
    protected void startApp() {
        // All audio is stopped first, so the welcome clip or the restarted recognition starts
        // without earlier playback still running.
        mVTBRSDKManager.stopAllAudio();
        if(!mInitFlag) {
            mInitFlag = true;
            openCamera();
            VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS1);
        } else {
            mVTBRSDKManager.startRecognize();
        }
    }

    private void openCamera() {
        Log.d(TAG, "openCamera-----");
        // Needing both flags means the order of onResume, startApp and onSurfaceCreated doesn't
        // matter: the last one to complete the pair opens the camera.
        if (mSurfaceCreateFlag && mInitFlag) {
            mVTBRSDKManager.openCamera(mCameraCtrl);
            Log.d(TAG, "openCamera");
        }
    }


    private void closeCamera() {
        mVTBRSDKManager.closeCamera();
    }


    @Override
    public boolean onGetCardInfoSuccess(CardInfoEntity cardInfoEntity, boolean isNew) {

        return false;
    }

    @Override
    public boolean onGetPageAudio(PageAudio pageAudio) {

        return false;
    }


    @Override
    public void onRecognizeFail(int code, int state, String msg) {
        // The isAdded check keeps repeated 1002 failures from showing the dialog a second time
        // while it is already up.
        if (code == 1002 && !mLogoutDialog.isAdded()) {
            deviceLogout();
        }

    }

    public void deviceLogout() {

        LogUtils.d(TAG, "");
        // Recognition, tips and audio are all halted before the logout sound plays, so that sound
        // plays alone.
        mVTBRSDKManager.stopRecognize();
        mRecognizeAudioTips.stopAllTips();
        mDownloadAudioTips.stopDownloadResTips();
        mVTBRSDKManager.stopAllAudio();

        //对话框处理
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_LOGOUT_TIPS);
        mLogoutDialog.setDialogListener(new DeviceLogoutDialogFragment.ILogoutDialogListener() {
            @Override
            public void onContinueRead() {

                //试用版证书
                String trialLicense = "YOUR_TRIAL_LICENSE";

                // Continuing re-initialises the SDK with the fixed trial license string through
                // the parent's initializeLicense.
                initializeLicense(trialLicense);
            }

            @Override
            public void onExitApp() {

                System.exit(0);
            }
        });
        mLogoutDialog.show(getSupportFragmentManager(), null);
    }

    private VTDrawLayout.OnPageChangeListener mDrawLayoutListener = new VTDrawLayout.OnPageChangeListener() {
        @Override
        public void onPageOpened(int viewId) {
            LogUtils.d(TAG, "viewId=" + viewId);
            // When no book is current and the event carries view id -1, the cover tips pause while
            // the drawer is open and resume once it closes.
            if (mCurBookId == -1 && viewId == -1) { //封面：侧边栏指示
                mRecognizeAudioTips.stopShowCoverTips();
            }

            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onPageClosed(int viewId) {
            LogUtils.d(TAG, "viewId=" + viewId);
            if (mCurBookId == -1 && viewId == -1) { //封面：侧边栏指示
                mRecognizeAudioTips.startShowCoverTips();
            }

            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    };


    /**
     * Lets the owner of the CameraPreview report surface lifecycle events to this activity.
     */
    public CameraPreview.SurfaceStateCallback getSurfaceStateCallback() {
        return mSurfaceStateCallback;
    }

    private CameraPreview.SurfaceStateCallback mSurfaceStateCallback = new CameraPreview.SurfaceStateCallback() {
        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            LogUtils.d(TAG, "onSurfaceCreated");
            mSurfaceCreateFlag = true;
            // The holder is stored on the controller before openCamera, because the camera is
            // opened through mCameraCtrl.
            mCameraCtrl.setSurfaceHolder(surfaceHolder);
            openCamera();
        }

        @Override
        public void onSurfaceChanged() {
            LogUtils.d(TAG, "onSurfaceChanged");
        }

        @Override
        public void onSurfaceDestroyed() {
            LogUtils.d(TAG, "onSurfaceDestroyed");
            // Clearing the flag stops openCamera from reopening the camera until a new surface is
            // created.
            mSurfaceCreateFlag = false;
            mCameraCtrl.setSurfaceHolder(null);
            closeCamera();
        }
    };


    /**
     * The last index and type sent to Unity, both starting at 0.
     */
    private int mCurAnimIndex = 0;
    private int mCurAnimType = 0;

    @Override
    protected void changeUI(int animIndex, int animType) {

        LogUtils.i(TAG, "index=" + animIndex + ", type=" + mCurAnimType);
        // Nothing is sent unless the index changes. If the type changed as well, the type goes
        // first and then the index, both as strings to Canvas.ChangeFace. Example: from (0,0),
        // calling (3,1) sends "1" and then "3"; a later call (3,2) sends nothing because the index
        // is still 3.
        if (mCurAnimIndex != animIndex) {
            if (mCurAnimType != animType) {
                mCurAnimType = animType;
                UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "" + mCurAnimType);
            }

            mCurAnimIndex = animIndex;
            UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "" + mCurAnimIndex);
        }

    }

    public interface MyOnTouchListener {

        public boolean onTouch(MotionEvent ev);
    }

    /**
     * The capacity of 10 is only the initial size; the list grows as more listeners register.
     */
    private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>(10);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees the event, their return values are ignored, and the event always
        // continues to the normal dispatch.
        for (MyOnTouchListener listener : onTouchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void registerMyOnTouchListener(MyOnTouchListener listener) {
        onTouchListeners.add(listener);
    }

    public void unregisterMyOnTouchListener(MyOnTouchListener listener) {
        // Removing a listener that was never registered leaves the list unchanged.
        onTouchListeners.remove(listener);
    }
}
