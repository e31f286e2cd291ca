// Stand-in for the book-recognition SDK's downloader: task manager in front of a downloader.
package com.visiontalk.vtbrsdk.base;

import java.util.concurrent.atomic.AtomicInteger;

public class VTDownloadMgr {
    private final AbstractVTDownload downloader;
    private final AtomicInteger nextTaskId = new AtomicInteger(1);

    public VTDownloadMgr(AbstractVTDownload downloader) {
        this.downloader = downloader;
    }

    // A negative id means "assign one".
    public void startDownload(String url, int downloadType, String saveDir, int id) {
        int taskId = id >= 0 ? id : nextTaskId.getAndIncrement();
        downloader.download(url, downloadType, saveDir, taskId);
    }

    // The flag is accepted for API shape; partial files are always removed.
    public void stopDownloadAll(boolean clear) {
        downloader.cancelAll();
    }

    public void onDetach() {
        downloader.detach();
    }
}
