// Stand-in for the book-recognition SDK's downloader: describes one download task.
package com.visiontalk.vtbrsdk.download;

public class DownloaderInfo {
    private final String url;
    private final String savePath;
    private final int downloadType;
    private final int taskId;

    public DownloaderInfo(String url, String savePath, int downloadType, int taskId) {
        this.url = url;
        this.savePath = savePath;
        this.downloadType = downloadType;
        this.taskId = taskId;
    }

    public String getUrl() {
        return url;
    }

    // Full path of the saved file.
    public String getSavePath() {
        return savePath;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public int getTaskId() {
        return taskId;
    }
}
