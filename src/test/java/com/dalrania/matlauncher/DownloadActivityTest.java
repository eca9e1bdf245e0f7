/*
 * Runs DownloadActivity on a LauncherDevice. A test starts it either through the launcher's
 * confirm flow or from a "client" mode intent, with the config read straight off the served
 * update.json. startDownload only creates the activity, so the download's posted UI work runs only
 * when a test idles the main looper through LauncherDevice.waitFor or awaitDialog. Each test then
 * checks the screen text, the dialogs shown and the next started intent.
 */
package com.dalrania.matlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends LauncherTestBase {
    private DownloadActivity download;

    /**
     * The client APK as the update server publishes it; tests overwrite or delete it to change
     * what the download receives.
     */
    private File servedClient() {
        return new File(device.served, "matreshka_client.apk");
    }

    /**
     * Builds the global config from the served update.json in place of the splash, so
     * DownloadActivity can open without MainActivity having loaded anything.
     */
    private void loadConfig() throws Exception {
        LauncherUtils.config = new LauncherUtils.GlobalConfig(new JSONObject(read(new File(device.served, "update.json"))));
    }

    /** Created only: the main looper runs no download callback before the test idles it. */
    private void startDownload(Intent intent) {
        download = Robolectric.buildActivity(DownloadActivity.class, intent).create().get();
    }

    private Intent clientMode() {
        return new Intent(device.app, DownloadActivity.class).putExtra("mode", "client");
    }

    /** Runs the main looper until DownloadActivity shows a dialog with the message. */
    private AlertDialog awaitDialog(int message) {
        // Matches on the message text as well as on showing, because the activity shows more than
        // one AlertDialog in turn and the latest dialog can still be the earlier one.
        LauncherDevice.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && download.getString(message).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void reinstallDataDownloadsEveryListedFileThenReturns() throws Exception {
        startLoaded();
        selectTab(2);
        page(2).findViewById(R.id.layout_reinstall_data).performClick();
        clickPanel(R.id.positive);
        // Confirming the reinstall starts DownloadActivity in "files" mode, with updateFiles set
        // equal to the full files list.
        Intent intent = nextStarted();
        assertEquals("files", intent.getStringExtra("mode"));
        assertEquals(LauncherUtils.files, LauncherUtils.updateFiles);

        startDownload(intent);
        LauncherDevice.waitFor(download::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Each downloaded file must equal the served one as UTF-8 text, under the same relative
        // name in the data folder.
        for (FileEntry entry : LauncherUtils.updateFiles)
            assertEquals(entry.getName(), read(new File(device.served, entry.getName())), read(new File(device.dataDir, entry.getName())));
    }

    @Test
    public void clientDownloadShowsProgressThenInstallsAutomatically() throws Exception {
        // 50,000 zero bytes replace the served client so the size is known in advance: the display
        // later reads 50,000 / 1000 = 50.0 kB on both sides of the size line.
        Files.write(servedClient().toPath(), new byte[50_000]);
        startLoaded();
        page(0).findViewById(R.id.layout_ok_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LauncherDevice.waitFor(activity::isFinishing, 5000);

        startDownload(nextStarted());
        File apk = new File(device.dataDir, "matreshka_client.apk");
        // Polls the file size without idling the main looper, so progress updates posted to the
        // main thread wait until awaitDialog idles it.
        long end = System.currentTimeMillis() + 20000;
        while (apk.length() < 50_000 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // The progress display skips updates that come within 100 ms of the download's start.
        Thread.sleep(150);
        AlertDialog dialog = awaitDialog(R.string.install_choose_client);
        assertEquals("Скачивание клиента", text(download.getWindow().getDecorView(), R.id.status));
        assertEquals("50.0 kB из 50.0 kB", text(download.getWindow().getDecorView(), R.id.totalsize));

        // Registers a package installer for content-scheme VIEW intents; with activity checks on,
        // the install start would not resolve without it.
        IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW);
        installer.addDataScheme("content");
        device.addActivity("com.android.packageinstaller", "InstallStart", installer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LauncherDevice.waitFor(() -> shadowOf(download).peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult install = shadowOf(download).getNextStartedActivityForResult();
        // The APK is handed over as a content URI under the app's provider authority rather than a
        // file path, and the installer is granted read access to it.
        assertEquals("content://com.dalrania.matlauncher.contentprovider/external/matreshka_client.apk", install.intent.getDataString());
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Installing version 12 before RESULT_OK comes back lets the activity read a version code
        // equal to the config's client version of 12, which gives Updated.
        device.installClient(12);
        shadowOf(download).receiveResult(install.intent, Activity.RESULT_OK, null);
        LauncherDevice.waitFor(download::isFinishing, 5000);
        assertEquals(12, LauncherUtils.config.getClientVersion());
        assertEquals(LauncherUtils.ClientStatus.Updated, LauncherUtils.clientStatus);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void clientDownloadWaitsWhileServerFailsAndRetries() throws Exception {
        loadConfig();
        byte[] client = Files.readAllBytes(servedClient().toPath());
        Files.delete(servedClient().toPath());
        startDownload(clientMode());

        // With the APK gone from the server the activity keeps retrying, showing the waiting
        // status over an indeterminate bar; putting the file back must let a later attempt reach
        // the install dialog.
        LauncherDevice.waitFor(() -> "Ожидаем подключение к интернету".equals(text(download.getWindow().getDecorView(), R.id.status)), 20000);
        assertTrue(((ProgressBar) download.findViewById(R.id.progressBar)).isIndeterminate());
        Files.write(servedClient().toPath(), client);
        awaitDialog(R.string.install_choose_client);
    }

    @Test
    public void manualInstallOpensTheFolderAndEndsTheProcess() throws Exception {
        loadConfig();
        startDownload(clientMode());
        awaitDialog(R.string.install_choose_client).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog manual = awaitDialog(R.string.client_manual);
        // A handler for the "resource/folder" type is needed, since with activity checks on the
        // folder intent would otherwise not resolve.
        device.addActivity("org.example.files", "FolderActivity", IntentFilter.create(Intent.ACTION_VIEW, "resource/folder"));
        manual.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button both opens the data folder and kills the app's own process;
        // Robolectric only records the kill, so the started intent can still be read afterwards.
        LauncherDevice.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 5000);
        Intent folder = nextStarted();
        assertEquals("resource/folder", folder.getType());
        assertEquals(device.dataDir + File.separator, folder.getDataString());
    }

    @Test
    public void lowSpaceReturnsNeedMemoryAndMainShowsThePanel() throws Exception {
        device.setFreeSpace(10_000_000);
        loadConfig();
        startDownload(clientMode());
        LauncherDevice.waitFor(download::isFinishing, 10000);
        Intent main = nextStarted();
        // Instead of downloading, the activity finishes and hands the required size to
        // MainActivity as needMemory; the panel shows it in decimal megabytes, 52,428,800 /
        // 1,000,000 = 52.4, and the 10,000,000 bytes of free space as 10.0 MB.
        assertEquals(52428800L, main.getLongExtra("needMemory", 0));

        startWithoutSplash(main);
        LauncherDevice.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof ConfirmDialogFragment, 10000);
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView();
        String message = text(panel, R.id.text);
        assertTrue(message, message.contains("Доступно: 10.0 MB") && message.contains("Требуется: 52.4 MB"));
        panel.findViewById(R.id.negative).performClick();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
    }
}
