/*
 * Gives every test a fresh LauncherDevice and afterwards calls its settle with whatever activity
 * the test left in the activity field; a test sets it to null when there is nothing to wait for.
 * The helpers start MainActivity with or without the splash, find pager pages and panel buttons,
 * and read text and started intents.
 */
package com.dalrania.matlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A device and update server per test; the launcher's threads end with it. */
abstract class LauncherTestBase {
    static final String GPU = "Adreno (TM) 640";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    LauncherDevice device;
    MainActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        device = new LauncherDevice(tmp.getRoot());
    }

    @After
    public void settle() {
        device.settle(activity);
    }

    /** Starts the launcher and lets the splash load the sample data. */
    MainActivity startLoaded() throws Exception {
        activity = device.startMain(GPU);
        device.finishSplash(activity);
        // Drains the queued permission request intents so a later nextStarted sees only intents
        // the test itself caused.
        while (nextStarted() != null) {
            // the storage prompts
        }
        return activity;
    }

    /** The launcher as it comes back from DownloadActivity: the update data already loaded. */
    MainActivity startWithoutSplash(Intent intent) throws Exception {
        // Set before startMain so the activity starts as if the update data were already loaded,
        // and settle later skips its wait.
        LauncherUtils.updating = true;
        activity = device.startMain(intent, null);
        return activity;
    }

    View page(int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager_for_fragment + ":" + position).getView();
    }

    void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(position).select();
        // Runs the main looper once so the work the selection posts takes effect before the test
        // checks it.
        LauncherDevice.waitFor(() -> true, 0);
    }

    /** Clicks a button of the confirm panel once it shows in main_layout. */
    void clickPanel(int button) {
        LauncherDevice.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof ConfirmDialogFragment, 5000);
        activity.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView().findViewById(button).performClick();
        LauncherDevice.waitFor(() -> true, 0);
    }

    /**
     * Pops the next intent from the application's queue of started activities; null when none is
     * left.
     */
    Intent nextStarted() {
        return shadowOf(device.app).getNextStartedActivity();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
