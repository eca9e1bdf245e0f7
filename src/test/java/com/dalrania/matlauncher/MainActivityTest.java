/*
 * Covers MainActivity on a LauncherDevice: the tabs and splash at start, the splash's wait for
 * data and storage permission, and the update check with retries against a dead port or a config
 * missing a key. It also covers the client status and install button, the play and site tabs, the
 * confirm panel, and the touch behaviour of pager and rows. Most tests call startLoaded to reach
 * the loaded screen, while startWithoutSplash serves where only tab or panel logic matters and the
 * data may be missing.
 */
package com.dalrania.matlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LauncherTestBase {

    private FragmentManager fragments() {
        return activity.getSupportFragmentManager();
    }

    /**
     * Edits a served file in place by plain text replacement; if from is absent nothing changes,
     * so the pattern must match the sample data's exact spelling.
     */
    private void rewriteServed(String name, String from, String to) throws Exception {
        File file = new File(device.served, name);
        Files.write(file.toPath(), read(file).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static String deadUrl() throws Exception {
        // Binds a free port and closes it at once, giving a URL where nothing listens, so update
        // requests fail until the property is switched back.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/update.json";
        }
    }

    @Test
    public void startWithoutClientShowsFourTabsAndTheSplashOnTop() throws Exception {
        activity = device.startMain(null);

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            titles.add(text(tab, R.id.tabText));
            assertNotNull(((ImageView) tab.findViewById(R.id.tabIcon)).getDrawable());
        }
        assertEquals(Arrays.asList("СЕРВЕРА", "ИГРАТЬ", "НАСТРОЙКИ", "САЙТ"), titles);
        assertTrue(fragments().findFragmentByTag("android:switcher:" + R.id.main_pager_for_fragment + ":0") instanceof ServersFragment);
        Fragment splash = fragments().findFragmentById(R.id.main_layout);
        assertTrue(splash instanceof SplashFragment);
        assertSame(activity.findViewById(R.id.main_layout), splash.getView().getParent());
    }

    @Test
    public void startWithClientStartsItAndCloses() throws Exception {
        // With the client activity registered, MainActivity starts the client at once and
        // finishes.
        ComponentName client = device.addClientActivity();
        activity = device.startMain(null);

        assertEquals(client, nextStarted().getComponent());
        assertTrue(activity.isFinishing());
        // Cleared so settle does not wait for a splash that never ran.
        activity = null;
    }

    @Test
    public void splashCountsThenWaitsForDataAndPermissionThenPops() throws Exception {
        activity = device.startMain(GPU);
        ProgressBar bar = fragments().findFragmentById(R.id.main_layout).getView().findViewById(R.id.progressBar);

        // The bar counts up to 1000 first, then turns indeterminate while it waits; serversLoaded
        // alone does not set updating without the storage grant.
        LauncherDevice.waitFor(() -> bar.getProgress() == 1000, 30000);
        LauncherDevice.waitFor(() -> bar.isIndeterminate() && SplashFragment.serversLoaded, 30000);
        assertFalse(LauncherUtils.updating);
        // The splash is the one back stack entry, so popping it leaves the stack empty.
        assertEquals(1, fragments().getBackStackEntryCount());

        device.finishSplash(activity);
        assertEquals(0, fragments().getBackStackEntryCount());
        assertNull(fragments().findFragmentById(R.id.main_layout));
    }

    @Test
    public void splashRecreatedWhileAskingAndRetryingStillLoadsAndCloses() throws Exception {
        System.setProperty("matlauncher.update_url", deadUrl());
        activity = device.startMain(GPU);
        // Recreating while the permission prompt is open and the fetch is failing checks that the
        // new instance takes the work over.
        activity.recreate();
        LauncherDevice.waitFor(() -> true, 0);
        // recreate replaces the instance, so the resumed activity is looked up again for
        // answerStorage and settle.
        activity = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        device.answerStorage(activity, true);

        // Switching the property back while the splash retries must be enough, so a retry reads
        // the URL again.
        System.setProperty("matlauncher.update_url", device.server.url() + "update.json");
        LauncherDevice.waitFor(() -> LauncherUtils.updating && fragments().findFragmentById(R.id.main_layout) == null, 30000);
        assertEquals("Онлайн: 437/1000", text(page(0), R.id.online1));
    }

    @Test
    public void updateCheckLoadsConfigFilesServersAndClientStatus() throws Exception {
        startLoaded();

        assertEquals(LauncherUtils.GpuType.ADRENO, LauncherUtils.gpuType);
        assertEquals(device.server.url() + "shop", LauncherUtils.config.getShopUrl());
        assertEquals(12, LauncherUtils.config.getClientVersion());
        List<String> files = new ArrayList<>();
        for (FileEntry entry : LauncherUtils.files)
            files.add(entry.getName());
        // Exactly these four names, in this order, for the shared GPU string.
        assertEquals(Arrays.asList("files/data/gta.dat", "files/texdb/mobile/mobile.dxt.txd",
                "files/texdb/gta3/gta3.dxt.txd", "files/texdb/gta_int/gta_int.dxt.txd"), files);
        // With no client package installed the status is NeedInstallClient, and the install button
        // shows.
        assertEquals(LauncherUtils.ClientStatus.NeedInstallClient, LauncherUtils.clientStatus);
        View servers = page(0);
        assertEquals("Матрёшка Москва", text(servers, R.id.name_normal1));
        assertEquals("Онлайн: 437/1000", text(servers, R.id.online1));
        assertEquals("Матрёшка Питер", text(servers, R.id.name_normal2));
        // A server with nobody online still shows its row, with a zero count.
        assertEquals("Онлайн: 0/1000", text(servers, R.id.online2));
        assertEquals(View.VISIBLE, servers.findViewById(R.id.layout_ok_button).getVisibility());
        assertEquals("УСТАНОВИТЬ КЛИЕНТ", text(servers, R.id.ok_button_text));
    }

    @Test
    public void powerVrKeepsPvrTexturesAndOtherClientVersionNeedsUpdate() throws Exception {
        // Version 11 against the config's 12 gives NeedUpdateClient.
        device.installClient(11);
        // This GPU string maps to a different GpuType, whose file list keeps the pvr textures and
        // drops both the dxt and etc ones.
        activity = device.startMain("PowerVR Rogue GE8320");
        device.finishSplash(activity);

        assertEquals(LauncherUtils.GpuType.POWERVR, LauncherUtils.gpuType);
        List<String> files = new ArrayList<>();
        for (FileEntry entry : LauncherUtils.files)
            files.add(entry.getName());
        assertTrue(files.contains("files/texdb/gta3/gta3.pvr.txd"));
        assertFalse(files.contains("files/texdb/gta3/gta3.dxt.txd"));
        assertFalse(files.contains("files/texdb/gta_int/gta_int.etc.txd"));
        assertEquals(LauncherUtils.ClientStatus.NeedUpdateClient, LauncherUtils.clientStatus);
        assertEquals("ОБНОВИТЬ КЛИЕНТ", text(page(0), R.id.ok_button_text));
    }

    @Test
    public void configMissingAKeyLoadsNothingUntilItIsServedWhole() throws Exception {
        // Renaming the shop_url key invalidates the whole config: nothing is stored and files.json
        // is never requested.
        rewriteServed("update.json", "\"shop_url\"", "\"shop\"");
        activity = device.startMain(GPU);
        // Waits for the first request before the grant, so the bad config has been served at least
        // once.
        LauncherDevice.waitFor(() -> device.server.hits("/update.json") >= 1, 30000);
        device.answerStorage(activity, true);

        rewriteServed("update.json", "\"shop\"", "\"shop_url\"");
        assertNull(LauncherUtils.config);
        assertEquals(0, device.server.hits("/files.json"));
        // Restoring the key lets a later retry load both the config and the file list.
        LauncherDevice.waitFor(() -> LauncherUtils.updating, 30000);
        assertNotNull(LauncherUtils.files);
    }

    @Test
    public void serverDownLoadsNothingUntilItAnswers() throws Exception {
        System.setProperty("matlauncher.update_url", deadUrl());
        activity = device.startMain(GPU);
        device.answerStorage(activity, true);
        ProgressBar bar = fragments().findFragmentById(R.id.main_layout).getView().findViewById(R.id.progressBar);
        // The bar turns indeterminate while the dead URL keeps failing.
        LauncherDevice.waitFor(bar::isIndeterminate, 30000);
        assertNull(LauncherUtils.config);

        System.setProperty("matlauncher.update_url", device.server.url() + "update.json");
        LauncherDevice.waitFor(() -> LauncherUtils.updating, 30000);
        assertNotNull(LauncherUtils.config);
    }

    @Test
    public void storageDenialAsksAgainAndGrantLetsLoadingEnd() throws Exception {
        activity = device.startMain(GPU);
        // The splash asks for storage at start, and asks again after a denial.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());

        device.answerStorage(activity, false);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        assertFalse(SplashFragment.permissionGranted);

        device.finishSplash(activity);
        assertTrue(SplashFragment.permissionGranted);
    }

    @Test
    public void installButtonAsksThenOpensClientDownload() throws Exception {
        startLoaded();
        View button = page(0).findViewById(R.id.layout_ok_button);

        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling starts nothing; only the positive answer finishes MainActivity and opens
        // DownloadActivity in client mode.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LauncherDevice.waitFor(() -> !dialog.isShowing(), 5000);
        assertNull(nextStarted());

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LauncherDevice.waitFor(activity::isFinishing, 5000);
        Intent download = nextStarted();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("client", download.getStringExtra("mode"));
    }

    @Test
    public void dashNameHidesItsServerRow() throws Exception {
        // A name of "-" for the second server hides that server's whole row.
        rewriteServed("servers.json", "\"Матрёшка \", \"name_bold\": \"Питер\"", "\"-\", \"name_bold\": \"Питер\"");
        startLoaded();

        assertEquals(View.VISIBLE, page(0).findViewById(R.id.layout1).getVisibility());
        assertEquals(View.GONE, page(0).findViewById(R.id.layout2).getVisibility());
    }

    @Test
    public void playTabWithoutClientShowsNotInstalled() throws Exception {
        startLoaded();

        selectTab(1);
        assertEquals(activity.getString(R.string.client_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playTabToastsForOutdatedClientAndMissingData() throws Exception {
        startWithoutSplash(null);

        // clientStatus is set directly, since no data loads here; NeedUpdateClient and NONE each
        // give their own toast.
        LauncherUtils.clientStatus = LauncherUtils.ClientStatus.NeedUpdateClient;
        selectTab(1);
        assertEquals(activity.getString(R.string.client_not_updated), ShadowToast.getTextOfLatestToast());
        LauncherUtils.clientStatus = LauncherUtils.ClientStatus.NONE;
        selectTab(1);
        assertEquals(activity.getString(R.string.check_update_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playTabStartsUpToDateClientOrToastsWhenItFails() throws Exception {
        device.installClient(12);
        startLoaded();
        assertEquals(LauncherUtils.ClientStatus.Updated, LauncherUtils.clientStatus);
        assertEquals(View.GONE, page(0).findViewById(R.id.layout_ok_button).getVisibility());

        // Up to date but with no client activity registered, the start throws under activity
        // checks and the launcher turns that into an error toast.
        selectTab(1);
        assertEquals("Ошибка запуска!\nПереустановите клиент.", ShadowToast.getTextOfLatestToast());
        ComponentName client = device.addClientActivity();
        selectTab(1);
        assertEquals(client, nextStarted().getComponent());
    }

    @Test
    public void siteTabOpensShopUrlInBrowser() throws Exception {
        startLoaded();
        addBrowser("http");

        selectTab(3);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(device.server.url() + "shop", browser.getDataString());
    }

    @Test
    public void siteTabWithoutConfigUsesFallbackAndToastsWithoutBrowser() throws Exception {
        startWithoutSplash(null);

        // Without a config the tab falls back to a fixed https address; with no browser registered
        // the start fails and a toast shows instead.
        selectTab(3);
        assertEquals("Ошибка запуска браузера!", ShadowToast.getTextOfLatestToast());
        addBrowser("https");
        selectTab(3);
        assertEquals("https://game-site.example", nextStarted().getDataString());
    }

    /**
     * A browser for one URL scheme only, so the scheme of the opened address decides whether the
     * start resolves.
     */
    private void addBrowser(String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        device.addActivity("org.example.browser", "BrowserActivity", filter);
    }

    @Test
    public void panelButtonClosesPanelThenRunsListenerAndBackKeyDoesNothing() throws Exception {
        startWithoutSplash(null);
        ConfirmDialogFragment panel = ConfirmDialogFragment.FACTORY.newInstance();
        panel.setMessage("до");
        // Placed in main_layout with a back stack entry, which a back press would normally pop.
        fragments().beginTransaction().replace(R.id.main_layout, panel).addToBackStack(null).commit();
        LauncherDevice.waitFor(() -> panel.getView() != null, 5000);
        assertEquals("до", text(panel.getView(), R.id.text));

        // Back is swallowed while the panel shows: the panel stays and the activity does not
        // finish.
        activity.onBackPressed();
        assertSame(panel, fragments().findFragmentById(R.id.main_layout));
        assertFalse(activity.isFinishing());

        boolean[] closedFirst = {false};
        // Changing message and button after the view exists updates the shown text at once.
        panel.setMessage("после");
        panel.setPositiveButton("Да", v -> closedFirst[0] = fragments().findFragmentById(R.id.main_layout) == null);
        assertEquals("после", text(panel.getView(), R.id.text));
        assertEquals("Да", text(panel.getView(), R.id.positive_text));
        panel.getView().findViewById(R.id.positive).performClick();
        // The listener saw main_layout empty, so the panel is removed before the listener runs.
        assertTrue(closedFirst[0]);
    }

    @Test
    public void pushTokenRequestLogsThatNoTokenCame() throws Exception {
        activity = device.startMain(GPU);

        // The push token request fails under Robolectric with SERVICE_NOT_AVAILABLE, and the
        // launcher logs that failure under the Launcher tag.
        LauncherDevice.waitFor(() -> ShadowLog.getLogsForTag("Launcher").stream().anyMatch(log ->
                log.msg.equals("Fetching FCM registration token failed") && log.throwable.getMessage().equals("SERVICE_NOT_AVAILABLE")), 5000);
    }

    @Test
    public void pressedViewsShrinkAndRegrowTitlesFadeAndPagerNeverSwipes() throws Exception {
        startWithoutSplash(null);
        selectTab(2);
        View row = page(2).findViewById(R.id.layout_reset_settings);
        // A press scales the row down to 0.9 within 300 ms of looper time, and a cancel brings it
        // back to 1 in the same time.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0.9f, row.getScaleX(), 0.001f);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, row.getScaleX(), 0.001f);

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // The selected tab's title is white and the others use colorLight.
        assertEquals(Color.WHITE, ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tabText)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.colorLight), ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tabText)).getCurrentTextColor());

        ViewPagerWithoutSwipe pager = activity.findViewById(R.id.main_pager_for_fragment);
        assertEquals(2, pager.getCurrentItem());
        // The pager refuses both touch and intercept events, so pages change only through the
        // tabs.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        Field field = ViewPager.class.getDeclaredField("mScroller");
        field.setAccessible(true);
        Scroller scroller = (Scroller) field.get(pager);
        scroller.startScroll(0, 0, 100, 0, 1000);
        // The pager's scroller runs for 350 ms instead of the requested 1000 ms.
        assertEquals(350, scroller.getDuration());
    }
}
