/*
 * Downloads either the client package file or the list of update files, depending on the "mode"
 * extra, and then hands control to MainActivity. onCreate sets up the progress screen and the
 * PRDownloader library, then starts one worker thread. On that thread, downloadFile blocks by
 * polling the volatile downloading flag, while the library's callbacks update the views through
 * the main-thread Handler. For the client, the worker then posts an install dialog and polls
 * clientInstallRequested, which onActivityResult sets when the installer returns, before it stores
 * the installed version code. needMemory collects a free-space shortfall and is passed on to
 * MainActivity as an extra.
 */
package com.dalrania.matlauncher;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;

import java.io.File;

public class DownloadActivity extends AppCompatActivity {
    /**
     * Replaced in onCreate by the "mode" intent extra; "client" downloads the package, "files"
     * downloads LauncherUtils.updateFiles, and any other value goes straight to MainActivity.
     */
    private String mode = "None";
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs where views may
     * be touched; the worker thread relies on it existing before startDownloadThread is called.
     */
    private Handler handler = null;
    private Thread downloadThread = null;
    /**
     * Set true before each request and by every progress callback, and cleared by onError and
     * onDownloadComplete; the wait loop in downloadFile spins on it, and volatile makes writes
     * from the callbacks visible to the worker thread.
     */
    private volatile boolean downloading = false;
    /**
     * Set by onActivityResult for any result; downloadClient blocks in a sleep loop until it
     * becomes true.
     */
    private volatile boolean clientInstallRequested = false;
    private File dataDir = null;
    /**
     * Bytes of missing free space; grows by 50 MiB every time downloadFile refuses to start, and
     * is forwarded to MainActivity.
     */
    private long needMemory = 0;

    /**
     * Returns 0 when the client package is not installed; otherwise it uses the long version code
     * on API 28 and later and the int versionCode field below that.
     */
    private long getClientVersionCode() {
        long code = 0;
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;

        if (pm != null) {
            try {
                packageInfo = pm.getPackageInfo("com.matreshkarp.game", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            code = packageInfo != null ? packageInfo.getLongVersionCode() : 0;
        } else code = packageInfo != null ? packageInfo.versionCode : 0;

        return code;
    }

    /**
     * The jobs run off the main thread because downloadFile and downloadClient block by sleeping
     * until their callbacks fire.
     */
    void startDownloadThread() {
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mode.equals("client")) {
                        downloadClient();
                        LauncherUtils.clientStatus = LauncherUtils.ClientStatus.Updated;
                    }
                    if (mode.equals("files")) {
                        downloadFiles();
                    }

                    // Thread.interrupted also clears the flag; an interrupted worker never opens
                    // MainActivity.
                    if (Thread.interrupted()) return;
                    openMainActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        downloadThread.start();
    }

    /**
     * Called from the worker, so startActivity and finish are posted to the main thread;
     * needMemory travels as an extra so MainActivity can show its low-space prompt when it is
     * nonzero.
     */
    void openMainActivity() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent main = new Intent(DownloadActivity.this, MainActivity.class);
                main.putExtra("needMemory", needMemory);
                startActivity(main);
                finish();
            }
        });
    }

    /**
     * Posts a dialog that can only be left through one of its two buttons. The automatic path
     * opens the downloaded file through an ACTION_VIEW intent. startActivityForResult with request
     * code 1 makes onActivityResult set clientInstallRequested, which releases the waiting worker.
     */
    void showInstallDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);

                builder.setMessage(R.string.install_choose_client)
                        .setPositiveButton(R.string.auto,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // This must be the same name downloadClient passes to
                                        // downloadFile.
                                        File path = new File(dataDir, "matreshka_client.apk");

                                        Intent installer = new Intent(Intent.ACTION_VIEW);
                                        installer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            Uri uri = FileProvider.getUriForFile(DownloadActivity.this.getApplicationContext(),
                                                    "com.dalrania.matlauncher.contentprovider",
                                                    path
                                            );
                                            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            installer.setData(uri);
                                        } else
                                            installer.setDataAndType(Uri.parse("file://" + path.toString()), "application/vnd.android.package-archive");
                                        sendBroadcast(installer);
                                        startActivityForResult(installer, 1);
                                    }
                                })
                        .setNegativeButton(R.string.manually,
                                new DialogInterface.OnClickListener() {
                                    // The manual path shows a second dialog with no way to cancel.
                                    // Its OK button tries to open dataDir in a folder viewer and
                                    // then kills the process, so the launcher ends instead of
                                    // waiting for an install.
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        AlertDialog.Builder manualDialog = new AlertDialog.Builder(DownloadActivity.this);

                                        manualDialog.setMessage(R.string.client_manual);
                                        manualDialog.setNegativeButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        Uri selectedUri = Uri.parse(dataDir + File.separator);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setDataAndType(selectedUri, "resource/folder");

                                                        // Checking resolveActivityInfo first avoids an
                                                        // ActivityNotFoundException when no app handles the
                                                        // folder type.
                                                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) startActivity(intent);
                                                        android.os.Process.killProcess(android.os.Process.myPid());
                                                        downloadThread.interrupt();
                                                    }
                                                }
                                        );
                                        Dialog alertDialog = manualDialog.create();
                                        alertDialog.setCancelable(false);
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                    }
                                }
                        );

                Dialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Blocks the calling thread until the file is fully downloaded, retrying after every error. It
     * returns false without downloading when free space minus needMemory is under 50 MiB, adding
     * 50 MiB to needMemory. Example: 30 MiB free and needMemory 0 gives 30 - 0 < 50, so it refuses
     * and needMemory becomes 50 MiB; with 120 MiB free it would proceed.
     */
    boolean downloadFile(String url, String dirPath, String fileName, String statusText) {
        // A holder object is needed because the anonymous listener cannot assign a local variable;
        // the outer loop reads the flag the completion callback sets.
        FlagHolder isDownloaded = new FlagHolder();
        isDownloaded.enabled = false;

        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        if (LauncherUtils.getFreeSpace(DownloadActivity.this) - needMemory < 1024 * 1024 * 50) {
            needMemory += 1024 * 1024 * 50;
            return false;
        }

        // Each pass builds a fresh request for the same url and path. After onError, isDownloaded
        // is still false, so the loop starts over.
        while (!isDownloaded.enabled) {
            // Set before start so the wait loop below cannot exit before the first callback
            // arrives.
            downloading = true;
            // The time of the last UI post, held in an object for the same reason as the flag.
            ValueHolder lastUpdate = new ValueHolder();
            lastUpdate.value = System.currentTimeMillis();
            DownloadRequest client = PRDownloader.download(
                    url,
                    dirPath,
                    fileName
            ).build();

            client.setOnStartOrResumeListener(null);
            client.setOnPauseListener(null);
            client.setOnCancelListener(null);

            client.setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(Progress progress) {
                    downloading = true;
                    // Throttles view updates to at most one post every 100 ms, however often
                    // progress is reported.
                    if (System.currentTimeMillis() - lastUpdate.value > 100) {
                        lastUpdate.value = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView status = (TextView) findViewById(R.id.status);
                                status.setText(statusText);

                                TextView totalSize = (TextView) findViewById(R.id.totalsize);
                                totalSize.setText(LauncherUtils.formatBytes(progress.currentBytes) + " из " + LauncherUtils.formatBytes(progress.totalBytes));

                                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                                progressBar.setIndeterminate(false);
                                // Byte counts are divided by 1000 to fit the int range of
                                // ProgressBar; for example, 3,000,000,000 total bytes would
                                // overflow an int but becomes a max of 3,000,000.
                                progressBar.setMax((int) (progress.totalBytes/1000));
                                progressBar.setProgress((int) (progress.currentBytes / 1000));
                            }
                        });
                    }
                }
            });

            client.start(new OnDownloadListener() {
                @Override
                public void onError(com.downloader.Error error) {
                    // Clearing downloading releases the wait loop while isDownloaded stays false,
                    // so the outer loop retries; meanwhile the bar turns indeterminate.
                    downloading = false;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView status = (TextView) findViewById(R.id.status);
                            status.setText("Ожидаем подключение к интернету");

                            TextView totalSize = (TextView) findViewById(R.id.totalsize);
                            totalSize.setText("0 MB" + " из " + "0 MB");

                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                            progressBar.setIndeterminate(true);
                            progressBar.setMax(100);
                            progressBar.setProgress(0);
                        }
                    });
                }

                @Override
                public void onDownloadComplete() {
                    downloading = false;
                    isDownloaded.enabled = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

                            TextView totalSize = (TextView) findViewById(R.id.totalsize);
                            // The final size is rebuilt from the bar's max, so it is rounded down
                            // to whole thousands of bytes; for example, 1,234,567 bytes gives max
                            // 1234 and shows formatBytes(1,234,000) for both values.
                            totalSize.setText(LauncherUtils.formatBytes(progressBar.getMax() * 1000L) + " из " + LauncherUtils.formatBytes(progressBar.getMax() * 1000L));

                            progressBar.setIndeterminate(true);
                            progressBar.setMax(100);
                            progressBar.setProgress(0);
                        }
                    });
                }
            });

            // Polls every 100 ms; an interrupt is only logged, so it does not end this wait.
            while (downloading) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Each entry name is resolved against dataDir, so a name with subfolders downloads into that
     * subfolder. The loop stops at the first refusal, so the remaining files are skipped.
     */
    void downloadFiles() {
        for (FileEntry entry : LauncherUtils.updateFiles) {
            File file = new File(dataDir, entry.getName());
            if (!downloadFile(entry.getUrl(), file.getParent(), file.getName(), "Скачивание файлов"))
                return;
        }
    }

    void downloadClient() {
        if (!downloadFile(LauncherUtils.config.getClientUrl(), dataDir.toString(), "matreshka_client.apk", "Скачивание клиента"))
            return;

        showInstallDialog();
        // Showing the dialog is only posted, so this check only sees an interrupt that arrived
        // before this point.
        if (Thread.interrupted()) return;

        while (!clientInstallRequested) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs after the installer returns, whatever its result; getClientVersionCode then gives
        // the installed code, or 0 if the package is still absent.
        LauncherUtils.config.setClientVersion(getClientVersionCode());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("launcher", "onActivityResult -> code quest: " + requestCode + ", resultCode: " + resultCode);
        // Any request code and result code release downloadClient's wait loop.
        clientInstallRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_download);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cuts the external files path at "/files", for example ".../Android/data/pkg/files"
        // becomes ".../Android/data/pkg", so downloads land in the app's external data folder.
        dataDir = new File(getExternalFilesDir(null).toString().substring(0, getExternalFilesDir(null).toString().indexOf("/files")));

        TextView status = (TextView) findViewById(R.id.status);
        status.setText("Загрузка");
        TextView totalSize = (TextView) findViewById(R.id.totalsize);
        totalSize.setText("0 MB" + " из " + "0 MB");
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        TextView gpuName = (TextView) findViewById(R.id.gpu_info);
        gpuName.setText("GPU: " + LauncherUtils.gpuName);

        Context context = getApplicationContext();
        // The downloader must be initialized before startDownloadThread, since downloadFile builds
        // requests at once; it has database support on and 30-second read and connect timeouts.
        PRDownloaderConfig.Builder config = PRDownloaderConfig.newBuilder();
        config.setDatabaseEnabled(true);
        config.setReadTimeout(30000);
        config.setConnectTimeout(30000);
        PRDownloader.initialize(context, config.build());

        mode = getIntent().getStringExtra("mode");
        Log.e("launcher", "Mode: " + mode);

        startDownloadThread();
    }
}
