// Stand-in for the book-recognition SDK's downloader: downloads files with OkHttp.
package com.visiontalk.vtbrsdk.base;

import android.content.Context;

import com.visiontalk.vtbrsdk.download.DownloaderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/*
 * Each download runs on its own thread; callbacks come on that thread.
 * Order: onStart, onFileSize, onProgress (percent, on change), then onComplete or onError.
 * onError ids: 1 = HTTP error (state = HTTP code), 2 = IO failure, 3 = bad URL (state = 0).
 * A cancelled download stops quietly and removes its partial file.
 */
public class RealVTDownload extends AbstractVTDownload {
    private static final int TYPE_APP_UPDATE = 1;
    private static final String APP_UPDATE_NAME = "update.apk";
    private static final int ERR_HTTP = 1;
    private static final int ERR_IO = 2;
    private static final int ERR_BAD_URL = 3;

    private final Context context; // only held, like the SDK
    private final OkHttpClient client = new OkHttpClient();
    private final Set<Task> tasks = new HashSet<>();
    private volatile IVTDownloadCallback callback;

    public RealVTDownload(Context context, IVTDownloadCallback callback) {
        this.context = context == null ? null : context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void download(String url, int downloadType, String saveDir, int taskId) {
        if (callback == null) {
            return; // detached
        }
        String path = new File(saveDir, fileName(url, downloadType, taskId)).getPath();
        Task task = new Task(new DownloaderInfo(url, path, downloadType, taskId));
        synchronized (tasks) {
            tasks.add(task);
        }
        new Thread(task, "VTDownload-" + taskId).start();
    }

    @Override
    public void cancelAll() {
        List<Task> running;
        synchronized (tasks) {
            running = new ArrayList<>(tasks);
        }
        for (Task task : running) {
            task.cancel();
        }
    }

    @Override
    public void detach() {
        callback = null;
        cancelAll();
    }

    // App updates always go to update.apk; others use the URL's last path segment.
    private static String fileName(String url, int downloadType, int taskId) {
        if (downloadType == TYPE_APP_UPDATE) {
            return APP_UPDATE_NAME;
        }
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        List<String> segments = parsed == null ? null : parsed.pathSegments();
        String last = segments == null || segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return last.isEmpty() ? "download-" + taskId : last;
    }

    private final class Task implements Runnable {
        private final DownloaderInfo info;
        private boolean canceled;
        private Call call;

        Task(DownloaderInfo info) {
            this.info = info;
        }

        synchronized void cancel() {
            canceled = true;
            if (call != null) {
                call.cancel();
            }
        }

        synchronized boolean isCanceled() {
            return canceled;
        }

        // The callback, or null once cancelled or detached.
        private IVTDownloadCallback target() {
            return isCanceled() ? null : callback;
        }

        @Override
        public void run() {
            try {
                fetch();
            } finally {
                synchronized (tasks) {
                    tasks.remove(this);
                }
            }
        }

        private void fetch() {
            int type = info.getDownloadType();
            int id = info.getTaskId();
            Request request;
            try {
                request = new Request.Builder().url(info.getUrl()).build();
            } catch (IllegalArgumentException | NullPointerException e) {
                error(ERR_BAD_URL, 0);
                return;
            }
            Call c = client.newCall(request);
            synchronized (this) {
                if (canceled) {
                    return;
                }
                call = c;
            }

            File out = new File(info.getSavePath());
            File part = new File(out.getPath() + "." + id + ".part");
            long saved;
            try (Response response = c.execute()) {
                if (!response.isSuccessful()) {
                    if (!isCanceled()) {
                        error(ERR_HTTP, response.code());
                    }
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("empty body");
                }
                long total = body.contentLength(); // -1 if unknown
                IVTDownloadCallback cb = target();
                if (cb != null) {
                    cb.onStart((int) Math.min(total, Integer.MAX_VALUE), type);
                    cb.onFileSize(id, total, type);
                }

                File dir = out.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                saved = 0;
                int lastPercent = -1;
                try (InputStream in = body.byteStream(); OutputStream os = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (isCanceled()) {
                            throw new IOException("Canceled");
                        }
                        os.write(buf, 0, n);
                        saved += n;
                        if (total > 0) {
                            int percent = (int) Math.min(100, saved * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                progress(percent);
                            }
                        }
                    }
                }
                if (lastPercent != 100) {
                    progress(100); // length was unknown or short
                }
                if (isCanceled()) {
                    throw new IOException("Canceled");
                }
                if ((out.exists() && !out.delete()) || !part.renameTo(out)) {
                    throw new IOException("cannot save " + out);
                }
            } catch (IOException e) {
                part.delete();
                if (!isCanceled()) {
                    error(ERR_IO, 0);
                }
                return;
            }

            IVTDownloadCallback cb = target();
            if (cb != null) {
                cb.onComplete((int) Math.min(saved, Integer.MAX_VALUE), info, type);
            }
        }

        private void progress(int percent) {
            IVTDownloadCallback cb = target();
            if (cb != null) {
                cb.onProgress(info.getTaskId(), percent, info.getDownloadType());
            }
        }

        private void error(int errorId, int state) {
            IVTDownloadCallback cb = target();
            if (cb != null) {
                cb.onError(errorId, state, info, info.getDownloadType());
            }
        }
    }
}
