/*
 * Authorises the device by scanning a QR code, either live through the ZXing CaptureHelper on the
 * camera surface or from a gallery image picked with Matisse. A decoded string goes to testAuth,
 * which registers the device through BindingManager with the code's last "=" segment. On success
 * it stores the device id and code, asks VTBaseSDKManagerExt for a license, and then stores the
 * auth flag and license, opens VTBRU3dActivity and finishes. Every failure goes to handleAuthFail,
 * which plays a sound and shows the alert with the message, then dismisses it and restarts
 * decoding four seconds later. One static MediaPlayer plays asset prompts; each new prompt
 * releases the previous player, and onPause/onResume pause and resume it. Camera and storage
 * access are requested through EasyPermissions.
 */
package com.ni.lovebook.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.king.zxing.util.CodeUtils;
import com.ni.lovebook.R;
import com.ni.lovebook.utils.AppManager;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.GlideLoader;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.NetworkMonitor;
import com.ni.lovebook.utils.SharedPrefsUtil;
import com.visiontalk.basesdk.VTBaseSDKManagerExt;
import com.visiontalk.vtbrsdk.VTBRConfigure;
import com.visiontalk.vtloginsdk.login.callback.QRCodeAuthCallback;
import com.visiontalk.vtloginsdk.utils.UdidType;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.IOException;
import java.util.List;

import me.jessyan.autosize.AutoSize;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScanActivity extends BaseActivity implements OnCaptureCallback, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "ScanActivity";
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private ImageView iv_photo;
    /**
     * Static, so it is shared by every instance; playMusic releases and replaces it on each
     * prompt.
     */
    private static MediaPlayer mediaPlayer;
    private AlertDialog dialog = null;
    private TextView title;
    /**
     * Set in onPause when a prompt was cut off, so onResume can restart that player.
     */
    private boolean isPlaying = false;
    private Context mContext;
    private Handler mHandler = null;
    /**
     * The pending dismiss-and-restart task from handleAuthFail, kept so onDestroy can remove it
     * from the handler.
     */
    private Runnable mRunnable = null;
    public static final int SCAN_GUILD = 15000;
    private boolean isShow = false;
    /**
     * Request code for the Matisse picker, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;

    //相机权限
    public static final int RC_CAMERA = 0x01;
    public static final int REQUEST_CODE_SCAN = 0x01;

    //相册权限
    public static final int RC_READ_PHOTO = 0x02;
    public static final int REQUEST_CODE_PHOTO = 0x02;

    private CaptureHelper mCaptureHelper;


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        mContext = this;

        // initUI builds the capture helper and starts the camera permission check; initAlert runs
        // afterwards so the dialog exists before any auth failure can show it.
        initUI();

        hideBottomUIMenu();

        AppManager.getAppManager().addActivity(this);

        // Created on the main thread; it posts the delayed scan restart after a failed
        // authorisation.
        mHandler = new Handler();

        initAlert();

    }

    private void initUI() {
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        iv_photo = findViewById(R.id.iv_photo);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mCaptureHelper = new CaptureHelper(this, surfaceView, viewfinderView, null);
        mCaptureHelper.setOnCaptureCallback(this);
        mCaptureHelper.onCreate();
        // No vibration on a hit; the whole preview is scanned, vertical codes are accepted and
        // inverted-luminance codes are decoded.
        mCaptureHelper.vibrate(false).fullScreenScan(true).supportVerticalCode(true).supportLuminanceInvert(true);
        // Enum lookup by name; valueOf throws IllegalArgumentException if no constant has that
        // name.
        UdidType udidType = UdidType.valueOf("VISIONTALK_ID");
        LogUtils.d(TAG, "udidType=" + udidType);
        VTBRConfigure.setUdidType(udidType);
        // The SDK is initialised here, before testAuth can call getLicense.
        VTBaseSDKManagerExt.getInstance().initialize(this);

        iv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkExternalStoragePermissions();
            }
        });

        checkCameraPermissions();
    }

    @Override
    public boolean onResultCallback(String result) {
        Log.i(TAG, "result:" + result);

        // The scan sound plays only when nothing is playing, so it doesn't cut off a prompt that
        // is still running.
        if (!isPlaying()) {
            playMusic("sys_startup_qrcode_scan_ef.mp3", false);
        }

        try {
            // Blocks the calling thread for 500 ms before the network check and authorisation.
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (NetworkMonitor.isNetworkConnected(this)) {
            testAuth(result);
        } else {
            // Offline, decoding is restarted so scanning goes on, and the disconnection prompt
            // plays only if the current player is idle.
            mCaptureHelper.restartPreviewAndDecode();
            //网络未连接
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                playMusic("sys_network_disconnection.mp3", false);
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions calls onPermissionsGranted/Denied and then any @AfterPermissionGranted
        // method whose code matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case RC_CAMERA:
                // Restarts preview and decoding once camera access is granted.
                mCaptureHelper.restartPreviewAndDecode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @AfterPermissionGranted(RC_CAMERA)
    private void checkCameraPermissions() {
        String[] permissions = {Manifest.permission.CAMERA};
        // With permission held, a new CaptureHelper is built and configured, replacing the one
        // created in initUI.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            mCaptureHelper = new CaptureHelper(this, surfaceView, viewfinderView, null);
            mCaptureHelper.setOnCaptureCallback(this);
            mCaptureHelper.onCreate();
            mCaptureHelper.vibrate(false).fullScreenScan(true).supportVerticalCode(true).supportLuminanceInvert(true);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_camera),
                    RC_CAMERA, permissions);
        }
    }

    @AfterPermissionGranted(RC_READ_PHOTO)
    private void checkExternalStoragePermissions() {
        // The picker opens only when both read and write are held; once granted later,
        // @AfterPermissionGranted runs this method again.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            openMatisse();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_external_storage),
                    RC_READ_PHOTO, permissions);
        }
    }

    private void openMatisse() {
        // Single-image picker; its result comes back to onActivityResult with
        // REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY.
        Matisse.from(this)
                .choose(MimeType.ofImage())//选择资源
                .theme(R.style.Matisse_Dracula)//选择主题
                .countable(false)//true:选中后显示数字;false:选中后显示对号
                .maxSelectable(1)//最大选择数量为1
                .originalEnable(true)//显示原始图片选择
                .maxOriginalSize(10)//图片的最大值
                .imageEngine(new GlideLoader())
                .forResult(REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY);//请求码

    }

    @Override
    protected void onResume() {
        super.onResume();
        mCaptureHelper.onResume();

        // 网络已连接
        if (NetworkMonitor.isNetworkConnected(this)) {
            // Each resume plays either the scan prompt or the disconnection prompt, depending on
            // the network.
            playMusic("sys_startup_qrcode_scan.mp3", false);
        } else {
            //网络未连接
            playMusic("sys_network_disconnection.mp3", false);
        }

        LogUtils.e(TAG, "QRCodeScanActivity onResume");
        // Restarts the player when onPause recorded an interrupted prompt.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureHelper.onPause();
        alertDismiss();

        // A running prompt is paused and remembered, so onResume can restart it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            isPlaying = true;
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released, the pending restart is removed, and the handler is nulled so
        // handleAuthFail no longer schedules one.
        mCaptureHelper.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        // Exceptions from dismissing or cancelling the dialog are only logged.
        try {
            alertDismiss();
            dialog.cancel();
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 二维码失效
     */
    private void initAlert() {
        // Built once and not cancelable. The transparent window background lets the custom
        // layout's shape show, and its licensedescrib text view receives failure messages.
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        View view = View.inflate(this.getApplicationContext(), R.layout.custom_dialog, null);
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        title = view.findViewById(R.id.licensedescrib);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);//自适应文本大小
    }

    private void alertShow() {

        // AutoSize adaptation is cancelled for this activity before the dialog is shown.
        AutoSize.cancelAdapt(this);
        if (dialog != null && !dialog.isShowing()) {
            try {
                // The dialog is shown only if its host activity is neither finishing nor
                // destroyed, since showing a window on a dead activity throws.
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity)
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dialog.show();

                        int width = AppManager.getScreenWidth(getApplicationContext());
                        int height = AppManager.getScreenHeight(getApplicationContext());
                        // The width is 80% of the shorter screen side, divided before multiplying:
                        // for a side of 1085, 1085/10 = 108, then 108*8 = 864.
                        int screenWidth = width <= height ? width : height;

                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        layoutParams.width = (screenWidth / 10) * 8;
                        window.setAttributes(layoutParams);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void alertDismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the capture helper first, then to the default handling.
        mCaptureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * 隐藏底部导航栏
     */
    protected void hideBottomUIMenu() {
        // API 12–18 only hides the navigation bar; 19 and up also uses sticky immersive mode and
        // fullscreen; 11 and below are left unchanged.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the whole app is exited through AppManager.
        AppManager.getAppManager().AppExit(this);
    }

    /**
     * 测试授权
     *
     * @param result
     */
    private void testAuth(String result) {
        // An empty or null result is ignored, for example when a gallery image holds no readable
        // code.
        if (TextUtils.isEmpty(result))
            return;

        //二维码截取
        String[] keyValue = result.split("=");
        // Only the text after the last "=" is kept: "a=b=C" gives "C", and a string with no "=" is
        // used whole. split drops trailing empty strings, so "k=" gives "k".
        String finalCode = keyValue[keyValue.length - 1];

        BindingManager.getInstance().regist(this, finalCode, new Callback<BindingManager.Message<BindingManager.UDeviceidBean>>() {
            public void onResponse(Call<BindingManager.Message<BindingManager.UDeviceidBean>> call, Response<BindingManager.Message<BindingManager.UDeviceidBean>> response) {
                // Only a body whose code is "0000" counts as success; the device id and the
                // scanned code are saved before the license is requested with the returned
                // active_qrcode.
                if (response.body() != null && "0000".equals(response.body().getCode())) {
                    SharedPrefsUtil.setUDeviceid(mContext, response.body().getData().getU_deviceid());
                    SharedPrefsUtil.setRegistQRCode(mContext, finalCode);
                    VTBaseSDKManagerExt.getInstance().getLicense(response.body().getData().getActive_qrcode(), new QRCodeAuthCallback() {
                        @Override
                        public void onQRCodeAuthSuccess(String license) {
                            //授权成功
                            playMusic("sys_startup_qrcode_succeed.mp3", false);
                            SharedPrefsUtil.setAppAuthFlag(mContext, true);
                            SharedPrefsUtil.setLicense(mContext, license);
                            runOnUiThread(() -> {

                                Intent intent = new Intent(ScanActivity.this, VTBRU3dActivity.class);
                                startActivity(intent);
                                AppManager.getAppManager().finishActivity();
                            });
                        }

                        @Override
                        public void onQRCodeAuthFail(int code, String msg) {
                            LogUtils.e(TAG, "code=" + code + ", errMsg=" + msg);

                            //授权失败
                            handleAuthFail(msg);
                        }
                    });
                } else {
                    String msg = null;
                    // Falls back to the net_error string when the body or its message is missing.
                    if (response.body() == null || response.body().getMsg() == null) {
                        msg = getString(R.string.net_error);
                    } else {
                        msg = response.body().getMsg();
                    }

                    handleAuthFail(msg);
                }
            }

            public void onFailure(Call<BindingManager.Message<BindingManager.UDeviceidBean>> call, Throwable t) {
                // Transport failures pass the throwable's message, which may be null.
                handleAuthFail(t.getMessage());

            }
        });
    }

    private void handleAuthFail(String msg) {
        playMusic("sys_startup_qrcode_invalid.mp3", false);
        // The text, dialog and scheduling run on the UI thread. mRunnable is replaced on every
        // call, so onDestroy can remove only the latest task.
        runOnUiThread(() -> {
            title.setText(msg);

            alertShow();
            mRunnable = () -> {
                alertDismiss();
                try {
                    Log.e(TAG, "invalid startSpot");
                    mCaptureHelper.restartPreviewAndDecode();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            };
            // Skipped once onDestroy has nulled the handler; the restart then never runs.
            if (mHandler != null)
                mHandler.postDelayed(mRunnable, 4 * 1000);

        });
    }

    private void playMusic(String fileName, boolean isLoop) {
        AssetManager assetManager = getAssets();
        // The old player is released first, so only one prompt plays at a time.
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fileDescriptor = assetManager.openFd(fileName);
            mediaPlayer.reset();
            // Assets sit inside the APK, so the descriptor's offset and length select the clip.
            // prepare is synchronous, and an IOException is only logged, leaving an unstarted
            // player in mediaPlayer.
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Null, or an IllegalStateException from a player in a bad state, counts as not playing.
     */
    private boolean isPlaying() {
        if (mediaPlayer != null)
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        return false;
    }

    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                // The player is stopped only while playing, then released and nulled; an
                // IllegalStateException is logged and the field may keep its old value.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            LogUtils.w(TAG, "<releaseMediaPlayer> exception:" + e);
        }
    }

    //image selection result callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful Matisse result is handled; the first selected path is decoded, and
        // testAuth returns early if nothing was read.
        if (requestCode == REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY && resultCode == RESULT_OK) {
            List<String> imagePaths = Matisse.obtainPathResult(data);

            String result = CodeUtils.parseCode(imagePaths.get(0));
            testAuth(result);
            Log.e("OnActivityResult ", String.valueOf(Matisse.obtainOriginalState(data)));
        }
    }

}
