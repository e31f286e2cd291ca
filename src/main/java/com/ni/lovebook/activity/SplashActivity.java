/*
 * Decides which screen the app opens at launch. Until the stored agreement flag is set, the
 * agreement dialog is shown and nothing else runs. Once it is set, the permission dispatcher
 * checks camera and storage access and calls back into onCreateAction, onPermissionDenied or
 * onPermissionNeverAskAgain. onCreateAction fetches an ad list through BindingManager and picks a
 * target: AdActivity when ads came back, VTBRU3dActivity when the stored auth flag and license are
 * present, and ScanActivity otherwise. Each path stores the target in the shared intent field and
 * calls startToIntent, which starts it after a delay and then calls AppManager's finishActivity.
 */
package com.ni.lovebook.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.ni.lovebook.R;
import com.ni.lovebook.dialog.AgreementDialogFragment;
import com.ni.lovebook.dialog.PressionDineDialog;
import com.ni.lovebook.utils.AppManager;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.SharedPrefsUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.AutoSize;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {
    private final static String TAG = SplashActivity.class.getSimpleName();

    /**
     * Message code handled by IntentHandler; the 1000 ms delay below is added to startToIntent's
     * own 1500 ms, so that path waits about 2500 ms in total.
     */
    private final static int HANDLER_DELAY_START_ACTIVITY = 1;
    private final static int HANDLER_DELAY_TO_MAIN_TIME = 1000;
    /**
     * Ad list from the server; it stays empty until a successful ad response, so
     * showPermissionErrorDialog normally routes as if there were no ads.
     */
    private List<BindingManager.adBean> data = new ArrayList<>();
    /**
     * Target chosen by whichever branch ran last; the delayed runnable in startToIntent reads this
     * field when it runs, not when it is posted.
     */
    private Intent intent;
    private int openFirstViewId;
    private boolean isJump = false;
    private ImageView mImageView;
    private IntentHandler intentHandler;
    /**
     * Set to true only in onCreateAction, which the dispatcher calls once all three permissions
     * are held.
     */
    private boolean mPermissionsAllowed;
    /**
     * Makes the deny dialog and the routing inside showPermissionErrorDialog happen at most once
     * per instance.
     */
    private boolean mDenyDialogHasShow;
    PressionDineDialog pressionDineDialog;
    /**
     * Cached copy of the stored agreement flag; it gates the permission check here and the dialog
     * in onResume.
     */
    boolean agreement;
    private AgreementDialogFragment agreementDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips all setup, so this instance creates no dialog, handler or
        // AppManager entry before it finishes.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 被带到前台启动的, 销毁当前实例
            finish();
            return;
        }
        //隐藏导航
        hideBottomUIMenu();
        // Created up front so showPermissionErrorDialog can test isAdded before showing it.
        pressionDineDialog = new PressionDineDialog();

        openFirstViewId = SharedPrefsUtil.getOpenView(this);
        // A layout is set only when the stored open-view value is 0; any other value leaves the
        // activity without content and mImageView null.
        if (openFirstViewId == 0) {
            setContentView(R.layout.activity_splash);
            mImageView = findViewById(R.id.image);
        }

        AppManager.getAppManager().addActivity(this);//调用AppManager

        // Built on the main thread here, so its delayed messages are handled on the main looper.
        intentHandler = new IntentHandler();
        mPermissionsAllowed = false;
        mDenyDialogHasShow = false;

        agreement = SharedPrefsUtil.getAgreement(this);
        // Without agreement nothing starts here; onResume shows the agreement dialog, and its
        // accept button starts the permission check.
        if (agreement) {
            SplashActivityPermissionsDispatcher.onCreateActionWithPermissionCheck(this);
        }
    }

    //隐藏虚拟按键
    protected void hideBottomUIMenu() {
        // API 12 to 18 only hides the navigation bar; 19 and above also go fullscreen with sticky
        // immersive mode; 11 and below change nothing.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to the dispatcher, which picks onCreateAction,
        // onPermissionDenied or onPermissionNeverAskAgain.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void onCreateAction() {
        this.mPermissionsAllowed = true;
        boolean checkCamPermission = true;
        LogUtils.d(TAG, "check1=" + (Build.VERSION.SDK_INT < 23));
        // Below API 23, permissions are granted at install time, so access is probed by opening
        // the camera; on 23 and above the flag stays true.
        if (Build.VERSION.SDK_INT < 23) {
            checkCamPermission = SplashActivity.isHaveCameraPermission();
        }

        LogUtils.e(TAG, "<onCreateAction> checkCamPermission=" + checkCamPermission);

        // A final copy so the anonymous callback can capture it.
        final boolean finalCheckCamPermission = checkCamPermission;
        BindingManager.getInstance().getAd(this, new Callback<BindingManager.Message<List<BindingManager.adBean>>>() {
            @Override
            public void onResponse(Call<BindingManager.Message<List<BindingManager.adBean>>> call, Response<BindingManager.Message<List<BindingManager.adBean>>> response) {
                // Only a non-null body with code "0000" counts as success; any other reply falls
                // back to agreementIntent, which routes without ad data.
                if (response.body() != null && "0000".equals(response.body().getCode())) {
                    data = response.body().getData();
                    // Both branches choose the same target in the same way; the condition only
                    // decides which log line is written.
                    if (mPermissionsAllowed && finalCheckCamPermission) {
                        LogUtils.w(TAG, "Enter application" + response.body().getData().toString());
                        if (data.isEmpty()) {
                            // License route: the auth flag must be true and the stored license
                            // non-empty. Open-view values 0 and 1 both start it, and any other
                            // value leaves intent set without starting anything.
                            if ((SharedPrefsUtil.getAppAuthFlag(SplashActivity.this) && SharedPrefsUtil.getLicense(SplashActivity.this).length() != 0)) {
                                intent = new Intent(SplashActivity.this, VTBRU3dActivity.class);
                                if (SharedPrefsUtil.getOpenView(SplashActivity.this) == 0) {
                                    startToIntent();
                                } else if (SharedPrefsUtil.getOpenView(SplashActivity.this) == 1) {
                                    startToIntent();
                                }
                            } else {
                                intent = new Intent(SplashActivity.this, ScanActivity.class);
                                startToIntent();
                            }

                        } else {
                            intent = new Intent(SplashActivity.this, AdActivity.class);
                            // The ad list travels under the key "ADVERT_VO"; the cast succeeds
                            // only if the returned list object is Serializable.
                            intent.putExtra("ADVERT_VO", (Serializable) data);
                            startToIntent();
                        }
                    } else {
                        LogUtils.e(TAG, "Permissions isn't granted");
                        if (data.isEmpty()) {
                            if ((SharedPrefsUtil.getAppAuthFlag(SplashActivity.this) && SharedPrefsUtil.getLicense(SplashActivity.this).length() != 0)) {
                                intent = new Intent(SplashActivity.this, VTBRU3dActivity.class);
                                if (SharedPrefsUtil.getOpenView(SplashActivity.this) == 0) {
                                    startToIntent();
                                } else if (SharedPrefsUtil.getOpenView(SplashActivity.this) == 1) {
                                    startToIntent();
                                }
                            } else {
                                intent = new Intent(SplashActivity.this, ScanActivity.class);
                                startToIntent();
                            }

                        } else {
                            intent = new Intent(SplashActivity.this, AdActivity.class);
                            intent.putExtra("ADVERT_VO", (Serializable) data);
                            startToIntent();
                        }
                    }
                } else {
                    agreementIntent();
                }
            }

            @Override
            public void onFailure(Call<BindingManager.Message<List<BindingManager.adBean>>> call, Throwable t) {
                // A network failure takes the same fallback as a non-success reply.
                agreementIntent();
            }
        });

    }

    /**
     * Fallback routing without ads. With a license and open-view 0 it posts the handler message,
     * so the start comes after 1000 + 1500 = 2500 ms; with open-view 1 it comes after 1500 ms.
     * Without agreement it shows the agreement dialog instead.
     */
    private void agreementIntent() {
        if (agreement){
            if ((SharedPrefsUtil.getAppAuthFlag(SplashActivity.this) && SharedPrefsUtil.getLicense(SplashActivity.this).length() != 0)) {
                intent = new Intent(this, VTBRU3dActivity.class);
                if(SharedPrefsUtil.getOpenView(this) == 0){
                    intentHandler.sendEmptyMessageDelayed(HANDLER_DELAY_START_ACTIVITY, HANDLER_DELAY_TO_MAIN_TIME);
                }else if(SharedPrefsUtil.getOpenView(this) == 1){
                    startToIntent();
                }
            } else {
                intent = new Intent(this, ScanActivity.class);
                startToIntent();
            }
        }else {
            showAgreement();
        }
    }

    private void showAgreement() {
        // A dialog still up from an earlier resume is kept, not stacked on.
        if (agreementDialog != null && agreementDialog.isAdded())
            return;
        // Kept in the field so the check above can find it on a later resume.
        AgreementDialogFragment fragment = agreementDialog = new AgreementDialogFragment();
        // The accept action saves the flag and updates the cached field, so onResume stops showing
        // the dialog, then starts the permission check. The refuse action finishes the activity.
        fragment.initDialog(false, view -> {
            SharedPrefsUtil.setAgreement(SplashActivity.this,true);
            agreement = true;
            SplashActivityPermissionsDispatcher.onCreateActionWithPermissionCheck(SplashActivity.this);

        }, view -> {
            finish();
        });
        fragment.show(getSupportFragmentManager(),"");
    }

    /**
     * A plain denial and a never-ask-again denial end in the same dialog.
     */
    void onPermissionDenied() {
        LogUtils.e(TAG, "<onPermissionDenied> mPermissionsAllowed=" + this.mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    void onPermissionNeverAskAgain() {
        LogUtils.e(TAG, "<onPermissionNeverAskAgain> mPermissionsAllowed=" + this.mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    private void showPermissionErrorDialog() {
        // Later denials skip both the routing and the dialog below.
        if (mDenyDialogHasShow) {
            LogUtils.w(TAG, "<showPermissionErrorDialog> dialog has been showed");
            return;
        }

        // The activity still routes on from a denial; the dialog stays up only until
        // startToIntent's delayed start fires about 1.5 s later, unless the activity is already
        // finishing.
        if (data.isEmpty()) {

            if ((SharedPrefsUtil.getAppAuthFlag(this) && SharedPrefsUtil.getLicense(this).length() != 0)) {
                intent = new Intent(this, VTBRU3dActivity.class);
                if (SharedPrefsUtil.getOpenView(this) == 0) {
                    startToIntent();
                } else if (SharedPrefsUtil.getOpenView(this) == 1) {
                    startToIntent();
                }
            } else {
                intent = new Intent(this, ScanActivity.class);
                startToIntent();
            }

        } else {
            intent = new Intent(this, AdActivity.class);
            intent.putExtra("ADVERT_VO", (Serializable) data);
            startToIntent();
        }
        // Turns off AutoSize's density adaptation for this activity before the dialog is shown.
        AutoSize.cancelAdapt(this);
        // isAdded stops the same fragment instance from being shown twice.
        if (pressionDineDialog != null && !pressionDineDialog.isAdded()) {
            pressionDineDialog.setDialogListener(new PressionDineDialog.PressionDineListener() {
                @Override
                public void onSetting() {
                    Intent intent = new Intent();
                    // Opens this app's details page in system settings; request code 2222 matches
                    // onActivityResult, which checks the permissions again on return.
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 2222);
                }
            });
            pressionDineDialog.show(getSupportFragmentManager(), "");

            // Set only when the dialog was actually shown.
            mDenyDialogHasShow = true;
        }
    }

    /**
     * Opens the default camera and reads its private boolean field mHasPermission by reflection;
     * the camera is released before the read. Any exception, including a missing field or a null
     * camera, is printed, the camera is released again with errors swallowed, and the result is
     * true.
     */
    private boolean checkVivoCameraPermission() {
        Camera camera = Camera.open();
        try {
            Class camera1 = camera.getClass();
            Field field = camera1.getDeclaredField("mHasPermission");
            field.setAccessible(true);
            camera.release();
            return (boolean) field.get(camera);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            camera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Does nothing while intent is null. Otherwise it posts a 1500 ms delayed start on a handler
     * for the current thread. The runnable skips the start once the activity is finishing, for
     * example after the agreement was refused.
     */
    private void startToIntent() {
        if (intent != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    startActivity(intent);
                    AppManager.getAppManager().finishActivity();
                }
            }, 1500);

        }
    }


    /**
     * Inner handler that only reacts to HANDLER_DELAY_START_ACTIVITY; other message codes are
     * ignored.
     */
    public class IntentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == HANDLER_DELAY_START_ACTIVITY) {
                startToIntent();
            }
        }
    }

    // 判断摄像头是否可用
    public static boolean isHaveCameraPermission() {
        Camera camera = null;
        try {
            camera = Camera.open();
            if (camera == null) {
                camera = Camera.open(0);
            }
            // Writing the camera's own parameters back fails on a camera that cannot be used,
            // which turns into false.
            camera.setParameters(camera.getParameters());
            camera.release();

            return true;
        } catch (Exception e) {
            if (camera != null)
                camera.release();
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Shown on every resume until the user accepts; showAgreement skips the call while a
        // dialog is still attached.
        if (!agreement){
            showAgreement();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isJump = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "requestCode== " + requestCode + "------resultCode==" + resultCode);
        // Only request 2222 with RESULT_CANCELED runs the permission check again; if the user
        // granted access in settings, onCreateAction runs.
        if (requestCode == 2222 && resultCode == RESULT_CANCELED) {
            LogUtils.d(TAG, "onActivityResult");
            SplashActivityPermissionsDispatcher.onCreateActionWithPermissionCheck(SplashActivity.this);
        }
    }
}
