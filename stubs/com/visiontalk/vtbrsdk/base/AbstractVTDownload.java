// Stand-in for the book-recognition SDK's downloader: base class and callback interface.
package com.visiontalk.vtbrsdk.base;

import com.visiontalk.vtbrsdk.download.DownloaderInfo;

public abstract class AbstractVTDownload {

    // Download events; called on the download thread.
    public interface IVTDownloadCallback {
        void onStart(int totalLen, int downloadType);

        void onProgress(int taskId, int progress, int downloadType);

        void onFileSize(int taskId, long fileSize, int downloadType);

        void onComplete(int savedTotalFileLen, DownloaderInfo downloaderInfo, int downloadType);

        void onUnzipStart(int totalFileSize, DownloaderInfo downloaderInfo, int downloadType);

        void onUnzipComplete(int savedTotalFileLen, DownloaderInfo downloaderInfo, int downloadType);

        void onUnzipError(int errorId, String errorMsg, DownloaderInfo downloaderInfo, int downloadType);

        void onError(int errorId, int state, DownloaderInfo downloaderInfo, int downloadType);
    }

    // Starts downloading url into saveDir in the background.
    public abstract void download(String url, int downloadType, String saveDir, int taskId);

    // Cancels all running downloads without reporting errors.
    public abstract void cancelAll();

    // Cancels all downloads and drops the callback.
    public abstract void detach();
}
