/*
 * Wraps two independent AudioTips loops, one per download kind, so each starts and stops on its
 * own and repeats every ten seconds while running.
 */
package com.ni.lovebook.audiotips;

import com.ni.lovebook.constant.SysAudioConstant;

/**
 * Tips while something downloads: a book's resources or the app update.
 */
public class DownloadAudioTips {
    private final AudioTips mResTips = new AudioTips(SysAudioConstant.SYS_DOWNLOAD_RES_TIPS);
    private final AudioTips mApkTips = new AudioTips(SysAudioConstant.SYS_DOWNLOAD_APK_TIPS);

    public void startDownloadResTips() {
        mResTips.start();
    }

    public void stopDownloadResTips() {
        mResTips.stop();
    }

    public void startDownloadApkTips() {
        mApkTips.start();
    }

    public void stopDownloadApkTips() {
        mApkTips.stop();
    }
}
