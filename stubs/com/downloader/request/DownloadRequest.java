/*
 * Replacement for the PRDownloader library (com.downloader), which no registry here serves:
 * only the members that DownloadActivity calls, written for this project.
 */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL to dirPath/fileName over HttpURLConnection on its own thread. As in the
 * library, the listeners are called on the main thread; any of them may be null.
 */
public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final PRDownloaderConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName, PRDownloaderConfig config) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.config = config;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        // Each start spawns its own thread, where PRDownloader queues requests on a shared
        // executor.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadComplete();
                            }
                        });
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Error());
                            }
                        });
                    }
                }
            }
        });
        thread.start();
        // The id is only the String hash of the joined url, dirPath and fileName; nothing is
        // registered under it, so it can't be used to pause or cancel as PRDownloader's ids can.
        return (url + dirPath + fileName).hashCode();
    }

    private void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(config.getConnectTimeout());
        connection.setReadTimeout(config.getReadTimeout());
        try {
            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " for " + url);
            if (onStartOrResumeListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStartOrResumeListener.onStartOrResume();
                    }
                });
            }
            final long totalBytes = connection.getContentLengthLong();
            File file = new File(dirPath, fileName);
            file.getParentFile().mkdirs();
            // Bytes go straight into the final file, not into a temporary one renamed at the end
            // as in PRDownloader, so a failed download leaves a partial file behind.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long currentBytes = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    currentBytes += read;
                    if (onProgressListener != null) {
                        final Progress progress = new Progress(currentBytes, totalBytes);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressListener.onProgress(progress);
                            }
                        });
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
