/*
 * Builds one simulated device per test. The constructor resets the launcher's statics, maps
 * external storage into a temp folder, sets free space, turns on activity resolution checks,
 * registers the permission prompt and publishes the sample data on a fresh update server whose URL
 * goes into the matlauncher.update_url property. Tests then drive the launcher through startMain,
 * answerStorage and finishSplash, with waitFor as the one loop that idles the main looper while
 * background threads work. settle must end every test, since it stops the server.
 */
package com.dalrania.matlauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import updateserver.UpdateServer;

/**
 * The device's part under Robolectric, shared by the start and the tests: a phone without the game
 * client, external storage laid out as on a phone, free space, the GPU's renderer string, the
 * user's answer to the storage prompt; and the update server stand-in on the sample data.
 */
class LauncherDevice {
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String CLIENT = "com.matreshkarp.game";

    final Application app = RuntimeEnvironment.getApplication();
    /** The launcher's data folder: Android/data/<package> on a phone. */
    final File dataDir;
    /**
     * The folder the update server serves from; tests edit files here to change what the launcher
     * downloads.
     */
    final File served;
    final UpdateServer server;

    LauncherDevice(File tmp) throws Exception {
        // Runs first, so that no static set by an earlier test is seen by this device.
        resetApp();
        dataDir = new File(tmp, "data");
        served = new File(tmp, "served");
        ShadowEnvironment.setExternalStorageDirectory(dataDir.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(dataDir, "files").toPath());
        setFreeSpace(1L << 30);
        // With checks on, starting an intent that no registered activity resolves throws, which is
        // how tests reproduce a missing browser, installer or client.
        shadowOf(app).checkActivities(true);
        Intent request = app.getPackageManager().buildRequestPermissionsIntent(new String[]{STORAGE});
        addActivity(String.valueOf(request.getPackage()), "GrantPermissionsActivity", new IntentFilter(request.getAction()));
        server = new UpdateServer(served);
        server.publish(new File("stubs/updateserver/data"));
        // Tests that point this property at a dead port restore it themselves, and settle sets it
        // again before waiting.
        System.setProperty("matlauncher.update_url", server.url() + "update.json");
    }

    /** The app's statics outlive a test. */
    static void resetApp() throws Exception {
        LauncherUtils.onlineCounts = new int[2];
        LauncherUtils.serverNames = new String[2];
        LauncherUtils.serverLabels = new String[2];
        LauncherUtils.config = null;
        LauncherUtils.files = null;
        LauncherUtils.updateFiles = null;
        LauncherUtils.updating = false;
        LauncherUtils.gpuType = LauncherUtils.GpuType.NONE;
        LauncherUtils.gpuName = null;
        LauncherUtils.clientStatus = LauncherUtils.ClientStatus.NONE;
        SplashFragment.serversLoaded = false;
        SplashFragment.permissionGranted = false;
        // updateThread is reached by reflection and set to null so a new splash finds no thread
        // from a previous test.
        Field thread = SplashFragment.class.getDeclaredField("updateThread");
        thread.setAccessible(true);
        thread.set(null, null);
    }

    void setFreeSpace(long bytes) {
        // The int cast caps this at Integer.MAX_VALUE blocks, and any part below a whole block is
        // dropped, so free space can read slightly under bytes.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), blocks, blocks, blocks);
    }

    /** An activity of another app, resolved through filter. */
    ComponentName addActivity(String pkg, String cls, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(pkg, cls);
        // Implicit activity starts only match filters carrying CATEGORY_DEFAULT, so every
        // registered filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** The game client's activity, as MainActivity starts it. */
    ComponentName addClientActivity() throws Exception {
        return addActivity(CLIENT, CLIENT + ".MainActivity", new IntentFilter(CLIENT));
    }

    void installClient(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = CLIENT;
        // Tests compare this with the config's client version of 12: 11 gives NeedUpdateClient and
        // 12 gives Updated.
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the manifest's launcher entry; a non-null gpu plays the GL renderer's answer. */
    MainActivity startMain(String gpu) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return startMain(launch, gpu);
    }

    MainActivity startMain(Intent intent, String gpu) throws Exception {
        // setup() takes the activity through create, start and resume before the renderer is fed,
        // so the splash is already running when the GPU answer arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (gpu != null) {
            Field field = MainActivity.class.getDeclaredField("renderer");
            field.setAccessible(true);
            // The proxy answers every glGetString with gpu and returns null from all other
            // methods, so onSurfaceCreated may call only methods returning an object or void
            // besides it; a null for a primitive return would throw.
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                    (proxy, method, args) -> method.getName().equals("glGetString") ? gpu : null);
            ((GLSurfaceView.Renderer) field.get(activity)).onSurfaceCreated(gl, null);
        }
        return activity;
    }

    /** The user's answer to the storage prompt, handed back as the system's prompt does. */
    void answerStorage(MainActivity activity, boolean grant) {
        if (grant)
            shadowOf(app).grantPermissions(STORAGE);
        else
            shadowOf(app).denyPermissions(STORAGE);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The "@android:requestPermissions:" key routes the result into Activity's
        // permission-result path rather than onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, result);
    }

    /** Grants storage and runs the main looper until the splash has closed. */
    void finishSplash(MainActivity activity) {
        answerStorage(activity, true);
        // LauncherUtils.updating stays false until the data has loaded and storage is granted, so
        // it marks the splash's end; retries may take up to the 30 s.
        waitFor(() -> LauncherUtils.updating, 30000);
    }

    /** Lets a test's splash and update fetch end, so that none of their threads outlives it. */
    void settle(MainActivity activity) {
        // Skipped when no activity ran or loading already ended, for example after
        // startWithoutSplash, which sets updating beforehand.
        if (activity != null && !LauncherUtils.updating) {
            if (LauncherUtils.gpuType == LauncherUtils.GpuType.NONE)
                LauncherUtils.gpuType = LauncherUtils.GpuType.ADRENO;
            System.setProperty("matlauncher.update_url", server.url() + "update.json");
            SplashFragment.permissionGranted = true;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof SplashFragment)
                    ((SplashFragment) f).progress = 1000;
            waitFor(() -> SplashFragment.serversLoaded && LauncherUtils.updating, 30000);
        }
        server.stop();
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before every check, so a condition that depends on posted main-thread work can
            // turn true; with timeoutMs 0 this runs the looper once and returns if the condition
            // then holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached in " + timeoutMs + " ms");
            try {
                // The short sleep gives background threads time to post their work before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
