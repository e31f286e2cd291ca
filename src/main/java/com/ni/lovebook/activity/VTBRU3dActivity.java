/*
 * Adds a startup update check, phone-call handling and APK self-update to BRMainU3dActivity. When
 * startApp finds init not yet successful, checkApkUpdate asks the server through BindingManager
 * for the current client version. A newer version starts a download through VTDownloadMgr and
 * shows the progress panel. Otherwise mAppVerCheckSuccess is set, and enterApp hides the panel and
 * calls the parent startApp. Download callbacks move the progress bar, install the APK when it
 * completes, or repeat the check one second after an error. A call-state listener, registered from
 * onResume to onPause, stops audio while the phone rings and restarts recognition after the call
 * ends.
 */
package com.ni.lovebook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.ni.lovebook.R;
import com.ni.lovebook.constant.SysAudioConstant;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.PackageUtils;
import com.ni.lovebook.utils.SharedPrefsUtil;
import com.ni.lovebook.utils.VTPhoneStateListener;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;
import com.visiontalk.vtbrsdk.base.AbstractVTDownload;
import com.visiontalk.vtbrsdk.base.RealVTDownload;
import com.visiontalk.vtbrsdk.base.VTDownloadMgr;
import com.visiontalk.vtbrsdk.download.DownloaderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VTBRU3dActivity extends BRMainU3dActivity implements VTPhoneStateListener.IPhoneStatsChangeListener,
        AbstractVTDownload.IVTDownloadCallback {
    private final static String TAG = VTBRU3dActivity.class.getSimpleName();
    /**
     * Wraps a RealVTDownload that reports back to this activity through the IVTDownloadCallback
     * methods below.
     */
    private VTDownloadMgr vtDownloadMgr;
    private ProgressBar pbUpdateProgress;
    private Handler mHandler;
    private LinearLayout llAppUpdate;
    /**
     * True only once the server reported no newer version or gave no download URL; isInitSuccess
     * requires it as well as the parent's init.
     */
    private boolean mAppVerCheckSuccess = false;
    private VTPhoneStateListener mPhoneStateListener;
    /**
     * Counts checkApkUpdate calls and is never reset: calls made at counts 0 to 5 reach the
     * server, and the seventh call enters the app without asking.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        RealVTDownload downloader = new RealVTDownload(this, this);
        vtDownloadMgr = new VTDownloadMgr(downloader);
        llAppUpdate = findViewById(R.id.ll_app_update);
        pbUpdateProgress = findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerPhoneListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets the bar and stops every download, so an update does not
        // continue in the background.
        pbUpdateProgress.setProgress(0);
        vtDownloadMgr.stopDownloadAll(true);

        unregisterPhoneListener();
    }

    @Override
    protected void initializeLicense(String license) {
        // Ignores the argument and uses the stored license, the same value SplashActivity checked
        // before opening this screen.
        license = SharedPrefsUtil.getLicense(VTBRU3dActivity.this);
        super.initializeLicense(license);
    }

    private void enterApp() {
        LogUtils.d(TAG, "enterApp");
        llAppUpdate.setVisibility(View.GONE);
        // Calls the parent's startApp directly, so this class's override, and with it the update
        // check, is not run again.
        super.startApp();
    }

    @Override
    protected boolean isInitSuccess() {
        LogUtils.d(TAG, "isInitSuccess = " + super.isInitSuccess() + "---mAppVerCheckSuccess=" + mAppVerCheckSuccess);
        return super.isInitSuccess() && mAppVerCheckSuccess;
    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
    }

    @Override
    protected void startApp() {
        LogUtils.d(TAG, "startApp");
        // Enters directly only when both the parent init and the version check succeeded;
        // otherwise it asks the server first.
        if (isInitSuccess()) {
            enterApp();
        } else {
            checkApkUpdate();
        }
    }

    @Override
    public void onAvailable() {
        super.onAvailable();

        // When the network returns after init and the version is still unchecked, the check runs
        // again; each run uses up one of the retries.
        if (mInitFlag && !mAppVerCheckSuccess) { // 如果没检测版本, 就访问网络检测
            checkApkUpdate();
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Losing the network stops all downloads.
        vtDownloadMgr.stopDownloadAll(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vtDownloadMgr != null) {
            vtDownloadMgr.onDetach();
        }
    }

    // 检测是否有新版apk需要更新
    protected void checkApkUpdate() {
        LogUtils.i(TAG, "check apk if has new version");

        // Worked limit: retryCount reaches 6 after six calls, so the next call sees 6 > 5 and
        // enters the app.
        if (this.retryCount > 5) { //error>5
            enterApp();
            return;
        }
        this.retryCount++;
        BindingManager.getInstance().checkUpdate(this, "3", new Callback<BindingManager.Message<BindingManager.UpdateBean>>() {
            @Override
            public void onResponse(Call<BindingManager.Message<BindingManager.UpdateBean>> call, Response<BindingManager.Message<BindingManager.UpdateBean>> response) {
                BindingManager.Message<BindingManager.UpdateBean> rb = response.body();
                if (rb != null) {

                    // A non-"0000" code or null data enters the app without setting
                    // mAppVerCheckSuccess, so isInitSuccess stays false and a later startApp or
                    // onAvailable checks again.
                    if (!"0000".equals(rb.getCode()) || rb.getData() == null) {
                        enterApp();
                        return;
                    }

                    BindingManager.UpdateBean ub = rb.getData();
                    if (ub.getDownload_url() != null) {
                        int code = PackageUtils.getVersionCode(VTBRU3dActivity.this);
                        // client_useragent is compared as an integer version code: for example,
                        // server 12 against installed 11 starts the download, and 11 or 12
                        // installed does not. A value that is not an integer makes parseInt throw.
                        if (Integer.parseInt(ub.getClient_useragent()) > code) {
                            downloadApk(ub.getDownload_url());
                            llAppUpdate.setVisibility(View.VISIBLE);
                            pbUpdateProgress.setProgress(0);
                        } else {
                            mAppVerCheckSuccess = true;
                            enterApp();
                        }
                    } else {
                        mAppVerCheckSuccess = true;
                        enterApp();
                    }
                } else {
                    // A null body also enters the app without marking the check as done.
                    enterApp();
                }
            }

            @Override
            public void onFailure(Call<BindingManager.Message<BindingManager.UpdateBean>> call, Throwable t) {
                t.printStackTrace();
                enterApp();
            }
        }, mVTBRSDKManager.getDeviceID());
    }


    // 下载apk
    protected void downloadApk(final String address) {
        // Download type 1 is the only type the callbacks act on; installApk later reads update.apk
        // from this same files directory.
        vtDownloadMgr.startDownload(address, 1, getFilesDir().getAbsolutePath(), -1);
    }

    /**
     * 用户来电期间, 暂停语音识别,
     * 多次来电会多次回调该方法
     */
    private void registerPhoneListener() {
        // A new listener is built on each resume and replaces the reference that
        // unregisterPhoneListener cleared.
        mPhoneStateListener = null;
        mPhoneStateListener = new VTPhoneStateListener(this, this);
        // 注册来电监听器
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != phoneMgr) {
            // LISTEN_CALL_STATE delivers call-state changes to the listener, which reports them to
            // onCallStateChanged here.
            phoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneListener() {
        // 注销来电监听器
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != phoneMgr) {
            // LISTEN_NONE stops updates for this listener; the field is cleared after so the next
            // resume builds a fresh one.
            phoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = null;
    }

    /**
     * Remembers a ring so that only an IDLE that follows one restarts recognition; an IDLE report
     * with no ring before it does nothing.
     */
    public boolean isPhoneRinging = false;

    @Override
    public void onCallStateChanged(int state) {
        switch (state) {
            // Answering leaves isPhoneRinging true, so RINGING, then OFFHOOK, then IDLE still
            // restarts recognition once, at hang-up.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // 接听电话
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                isPhoneRinging = true;
                // 来电话
                mVTBRSDKManager.stopAllAudio();
                changeUI(2, -2);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (isPhoneRinging) { // 挂断电话重新识别
                    isPhoneRinging = false;
                    mVTBRSDKManager.reRecognize();
                }
                // 挂断电话
                break;
        }
    }

    /**
     * Opens the system installer on update.apk in the files directory: API 24 and above use a
     * FileProvider content URI with granted URI access, and older versions use a plain file URI.
     * The activity then finishes.
     */
    public void installApk(final Activity context, final Boolean enforce) {
        String path = getFilesDir().getAbsolutePath() + "/update.apk";
        File mCurrentApkFile = new File(path);

        Intent intent;
        // 判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 参数:本地的上下文， 参数2：在清单文件中注册的authorities， 参数3：文件
            Uri contentUri = FileProvider.getUriForFile(context
                    , "com.ni.lovebook.fileprovider"
                    , mCurrentApkFile);
            // Lets the installer read the private file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//给文件设置临时的权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // 注意: 给Intent 设置Uri 的类型
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // 注意: 给Intent 设置Uri 的类型
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        }
        // 跳转到系统的安装界面
        context.startActivity(intent);
        finish();
    }

    /**
     * Callbacks are ignored unless the download type is 1 and the network is available; for
     * example, type 2, or type 1 while offline, is ignored.
     */
    private boolean isIgnoredDownload(int downloadType) {
        return 1 != downloadType || !mNetMonitor.checkNetworkAvailable();
    }

    @Override
    public void onStart(int totalLen, int downloadType) {
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.startDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_START);
    }

    @Override
    public void onProgress(int taskId, int progress, int downloadType) {
        if (isIgnoredDownload(downloadType)) return;
        pbUpdateProgress.setProgress(progress);
    }

    @Override
    public void onFileSize(int taskId, long fileSize, int downloadType) {
    }

    @Override
    public void onComplete(int savedTotalFileLen, DownloaderInfo downloaderInfo, int downloadType) {
        if (isIgnoredDownload(downloadType)) return;
        mDownloadAudioTips.stopDownloadApkTips();
        // Installation is posted to the UI thread.
        runOnUiThread(() -> installApk(VTBRU3dActivity.this, false));
    }

    @Override
    public void onUnzipStart(int totalFileSize, DownloaderInfo downloaderInfo, int downloadType) {
        // nothing to do
    }

    @Override
    public void onUnzipComplete(int savedTotalFileLen, DownloaderInfo downloaderInfo, int downloadType) {
        // nothing to do
    }

    @Override
    public void onUnzipError(int errorId, String errorMsg, DownloaderInfo downloaderInfo, int downloadType) {
        // nothing to do
    }

    @Override
    public void onError(int errorId, int state, DownloaderInfo downloaderInfo, int downloadType) {
        if (isIgnoredDownload(downloadType)) return;
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.stopDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_DOWNLOADFAILED);
        // Waits one second on a background thread, then reruns checkApkUpdate on the UI thread;
        // each rerun adds to retryCount, so repeated errors end in enterApp.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                runOnUiThread(this::checkApkUpdate);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Fetches the URL over HttpURLConnection into up.apk in the files directory, then opens the
     * installer the same way installApk does. The network I/O blocks the calling thread, so it
     * must not run on the main thread. Any exception is printed and nothing is installed.
     */
    private void download(String apk) {
        try {
            String filepath = this.getFilesDir().getPath();
            File file = new File(filepath);
            if (!file.exists())
                file.mkdir();
            HttpURLConnection conn = (HttpURLConnection) new URL(apk).openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            conn.getContentLength();

            File outFile = new File(filepath, "up.apk");
            FileOutputStream outStream = new FileOutputStream(outFile);

            byte[] buf = new byte[1024];
            int numread = 0;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((numread = is.read(buf)) != -1) {
                outStream.write(buf, 0, numread);
            }
            outStream.close();
            is.close();
            Intent intents = new Intent(Intent.ACTION_VIEW);
            //Android 7.0适配，使用FileProvider
            if (Build.VERSION.SDK_INT >= 24) {
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = FileProvider.getUriForFile(VTBRU3dActivity.this
                        , "com.ni.lovebook.fileprovider"
                        , outFile);
                intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intents.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intents.setDataAndType(Uri.fromFile(outFile), "application/vnd.android.package-archive");
            }
            startActivity(intents);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
