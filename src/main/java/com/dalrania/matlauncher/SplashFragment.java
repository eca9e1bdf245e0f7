/*
 * Drives the splash screen: each view creation starts a LoadingTask thread, and the first one also
 * starts the thread that fetches remote data; each creation also checks the storage permission.
 * fetchUpdateData downloads the config, the file list and the server list with online counts into
 * LauncherUtils statics, sets the client status from the installed package, and posts a refresh of
 * a visible ServersFragment. It then sets serversLoaded; with permissionGranted, that lets
 * LoadingTask close the splash. Any failure waits 3 seconds and retries on a new thread through
 * the static current fragment.
 */
package com.dalrania.matlauncher;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends Fragment {

    /**
     * Single shared factory; newInstance gives a fragment with an empty arguments bundle.
     */
    public static final SplashFragmentFactory factory = new SplashFragmentFactory(); //get instance
    /**
     * Bound in onCreateView to the looper of the thread creating the view; LoadingTask and
     * fetchUpdateData post all view changes through it.
     */
    Handler handler;
    /**
     * Number of 5 ms steps taken, 0 to 1000; written by the LoadingTask thread and read on the UI
     * thread by ProgressUpdater.
     */
    int progress = 0;
    private FragmentManager fragmentManager;
    /**
     * Non-null after the first onCreateView, so later view creations start no second fetch; retry
     * threads are not stored here.
     */
    private static Thread updateThread;
    /** The fragment whose view was created last; each fetch attempt runs on it. */
    private static volatile SplashFragment current;
    /**
     * Set only after a full successful fetch; this code never resets it or permissionGranted.
     */
    static boolean serversLoaded = false;
    static boolean permissionGranted = false;

    /**
     * True only when the client package is found and reports a nonzero version code; a missing
     * package returns false, and a null PackageManager leaves packageInfo null, so the code is 0
     * and the result false.
     */
    boolean isClientInstalled() {
        PackageManager packMan = getContext().getPackageManager();
        PackageInfo packageInfo = null;
        if (packMan != null) {
            try {
                packageInfo = packMan.getPackageInfo("com.matreshkarp.game", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        long currentVersionCode = 0;

        // API 28+ gives the full long version code; older releases have only the int versionCode
        // field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            currentVersionCode = packageInfo != null ? packageInfo.getLongVersionCode() : 0;
        } else {
            currentVersionCode = packageInfo != null ? packageInfo.versionCode : 0;
        }
        Log.d("Launcher", "isClientInstalled -> currentVersionCode " + currentVersionCode);

        return currentVersionCode != 0;
    }

    public static final class SplashFragmentFactory {

        public final SplashFragment newInstance() {
            SplashFragment fragment = new SplashFragment(); //new fragment

            Bundle args = new Bundle();
            fragment.setArguments(args);

            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View home_view = inflater.inflate(R.layout.fragment_splash, container, false); //Layout
        // Set before the threads start, so a fetch, including any retry, runs on the fragment
        // whose view is newest.
        current = this;
        handler = new Handler(Looper.myLooper()); //Handler
        // The host activity must be a MainActivity, or this cast throws.
        fragmentManager = ((MainActivity) getContext()).getSupportFragmentManager(); //Fragment Manager

        final ProgressBar progressBar = home_view.findViewById(R.id.progressBar); //Progressbar

        // Only whether a token arrived is logged; the result is not stored or sent anywhere.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("Launcher", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                // The token itself is not written to the log
                Log.d("Launcher", "Token received: " + (token != null));
            }
        });

        // Each view creation gets its own task; with a new fragment its progress starts at 0.
        LoadingTask loadingTask = new LoadingTask(this, progressBar); //Create extern task
        new Thread(loadingTask).start(); //Start extern task

        if(updateThread == null) {
            Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    // current is read when the thread runs, not when the runnable is built, so it
                    // follows the latest view.
                    current.fetchUpdateData(); //Fetch servers
                }
            };
            updateThread = new Thread(updateRunnable);
            updateThread.start();
        }

        // On API 23+ the permission is asked for at runtime with request code 1; the answer comes
        // back in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("Launcher","Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                Log.d("Launcher","Permission is granted");
                permissionGranted = true;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("Launcher","Permission is granted");
            permissionGranted = true;
        }

        return home_view; //Return created view
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each answer, whatever its request code, runs the same check, and a denial shows the prompt
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results cancel a request made while another was pending (a recreated view asking
        // again); asking once more would recurse, and the pending request still answers.
        if (grantResults.length == 0)
            return;
        // The real permission state is checked again rather than reading grantResults, so the
        // result does not depend on the order of the arrays.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("Launcher","Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                Log.d("Launcher","Permission is granted");
                permissionGranted = true;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("Launcher","Permission is granted");
            permissionGranted = true;
        }
    }

    /**
     * Compares the installed version code with the client version from the remote config, so it
     * must run after LauncherUtils.config is set. For example, installed 42 with config 42 gives
     * true, 41 gives false, and a missing package or code 0 gives false.
     */
    boolean isClientUpToDate() {
        PackageManager packMan = getContext().getPackageManager();
        PackageInfo packageInfo = null;

        long updateVersionCode = LauncherUtils.config.getClientVersion();

        if (packMan != null) {
            try {
                packageInfo = packMan.getPackageInfo("com.matreshkarp.game", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        long currentVersionCode = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            currentVersionCode = packageInfo != null ? packageInfo.getLongVersionCode() : 0;
        } else {
            currentVersionCode = packageInfo != null ? packageInfo.versionCode : 0;
        }
        Log.d("Launcher", "checkClient -> currentVersionCode " + currentVersionCode + " | updateVersionCode " + updateVersionCode);

        return currentVersionCode != 0 && currentVersionCode == updateVersionCode;
    }

    /**
     * Steps run in a fixed order: GPU check, config, file list, servers, client status, UI
     * refresh, flag. The config must come first because the file and server URLs come from it.
     */
    void fetchUpdateData() { //Check config and servers
        try {

            // An unknown GPU type fails the whole attempt, so the catch retries every 3 seconds
            // until the type is known.
            if (LauncherUtils.gpuType == LauncherUtils.GpuType.NONE)
                throw new Exception("Error check GPU type");

            Log.e("Launcher", LauncherUtils.gpuType.name());

            // The config URL can be overridden by the matlauncher.update_url system property.
            URL configUrl = new URL(System.getProperty("matlauncher.update_url", "https://updates.example/update.json"));
            InputStream configInputStream = configUrl.openStream();
            String configStrJson = LauncherUtils.readStream(configInputStream);
            JSONObject configJSONObject = new JSONObject(configStrJson);
            LauncherUtils.config = new LauncherUtils.GlobalConfig(configJSONObject);


            URL filesUrl = new URL(LauncherUtils.config.getFilesUrl());
            InputStream filesInputStream = filesUrl.openStream();
            String filesStrJson = LauncherUtils.readStream(filesInputStream);

            JSONObject jsonObjectFiles = new JSONObject(filesStrJson);

            // A file list without a "files" key is an error and triggers a retry.
            if (jsonObjectFiles.has("files")) {
                JSONArray files = jsonObjectFiles.getJSONArray("files");

                // The list is replaced rather than appended to, so a retried attempt does not add
                // entries twice.
                LauncherUtils.files = new ArrayList<>();

                for (int i = 0; i < files.length(); i++) {
                    // size arrives as a string; a non-numeric value throws NumberFormatException
                    // and the whole fetch is retried.
                    FileEntry fileEntry = new FileEntry(
                            files.getJSONObject(i).getString("name"),
                            Long.parseLong(files.getJSONObject(i).getString("size")),
                            files.getJSONObject(i).getString("path"),
                            files.getJSONObject(i).getString("url")
                    );
                    // Only texture entries under gta3/ or gta_int/ are filtered. For example, a
                    // name there containing ".pvr." is kept only on POWERVR, and one with none of
                    // the three markers is kept on every GPU type.
                    if (fileEntry.getName().contains("gta3/") || fileEntry.getName().contains("gta_int/")) { //skip if not current GPU
                        if (fileEntry.getName().contains(".dxt.")) { //ADRENO
                            if (LauncherUtils.gpuType != LauncherUtils.GpuType.ADRENO)
                                continue;
                        }
                        if (fileEntry.getName().contains(".pvr.")) { //PowerVR
                            if (LauncherUtils.gpuType != LauncherUtils.GpuType.POWERVR)
                                continue;
                        }
                        if (fileEntry.getName().contains(".etc.")) { //Other
                            if (LauncherUtils.gpuType != LauncherUtils.GpuType.OTHER)
                                continue;
                        }
                    }
                    LauncherUtils.files.add(fileEntry);
                }
            } else {
                throw new Exception("Error Files JSON File!");
            }

            URL serversUrl = new URL(LauncherUtils.config.getServersUrl());
            InputStream serversInputStream = serversUrl.openStream();
            String serversStrJson = LauncherUtils.readStream(serversInputStream);
            JSONObject serversJsonObject = new JSONObject(serversStrJson);
            JSONArray serverList = serversJsonObject.getJSONArray("servers");

            for (int i = 0; i < serverList.length(); i++) {
                JSONObject server = serverList.getJSONObject(i);
                // Server i fills slot i of the shared static arrays.
                LauncherUtils.serverNames[i] = server.getString("name_normal");
                LauncherUtils.serverLabels[i] = server.getString("name_bold");
                String online_url = server.getString("online_url");
                // "-" means the server has no online endpoint; its count slot keeps whatever value
                // it held before.
                if (!online_url.equals("-")) {
                    URL onlineUrl = new URL(online_url);
                    InputStream onlineInputStream = onlineUrl.openStream();
                    String onlineStr = LauncherUtils.readStream(onlineInputStream);
                    // Newlines are stripped before parsing, so a reply of "123\n" gives 123.
                    LauncherUtils.onlineCounts[i] = Integer.parseInt(onlineStr.replace("\n", ""));
                }
            }
            // Must follow the config load, since isClientUpToDate reads the client version from
            // it.
            updateClientStatus();
            // Views may only be changed on the handler's thread, so the refresh is posted rather
            // than run on this fetch thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a ServersFragment passing the isVisible() check is updated, and only the first
                    // two slots are shown.
                    for (Fragment fragment : fragmentManager.getFragments()) {
                        if (fragment.isVisible() && fragment instanceof ServersFragment) {
                            View root = fragment.getView();
                            // A null or "-" name hides the whole slot.
                            if (LauncherUtils.serverNames[0] == null || LauncherUtils.serverNames[0].equals("-")) {
                                root.findViewById(R.id.layout1).setVisibility(View.GONE);
                            } else {
                                root.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
                                ((TextView) root.findViewById(R.id.name_normal1))
                                        .setText(Html.fromHtml(
                                                LauncherUtils.serverNames[0] + "<b>" + LauncherUtils.serverLabels[0] + "</b>"
                                        ));
                                ((TextView) root.findViewById(R.id.online1))
                                        .setText("Онлайн: " + LauncherUtils.onlineCounts[0] + "/1000");
                            }

                            if (LauncherUtils.serverNames[1] == null || LauncherUtils.serverNames[1].equals("-")) {
                                root.findViewById(R.id.layout2).setVisibility(View.GONE);
                            } else {
                                root.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
                                ((TextView) root.findViewById(R.id.name_normal2))
                                        .setText(Html.fromHtml(
                                                LauncherUtils.serverNames[1] + "<b>" + LauncherUtils.serverLabels[1] + "</b>"
                                        ));
                                ((TextView) root.findViewById(R.id.online2))
                                        .setText("Онлайн: " + LauncherUtils.onlineCounts[1] + "/1000");
                            }

                            // The button is shown for any status other than Updated, but its text
                            // is set only for the two known cases.
                            if(LauncherUtils.clientStatus != LauncherUtils.ClientStatus.Updated) {
                                ((ConstraintLayout) root.findViewById(R.id.layout_ok_button)).setVisibility(View.VISIBLE); //show button
                                int res = -1; //unknown

                                //Text for button
                                switch (LauncherUtils.clientStatus) {
                                    case NeedInstallClient:
                                        res = R.string.install_client;
                                        break;
                                    case NeedUpdateClient:
                                        res = R.string.update_client;
                                        break;
                                }
                                // An unmatched status leaves the shown button's text as it was and
                                // moves on to the next fragment.
                                if(res == -1)
                                    continue;
                                ((TextView) root.findViewById(R.id.ok_button_text)).setText(res);
                            }
                        }
                    }
                }
            });
            // Set on the fetch thread right after posting, so LoadingTask may post FinishLoading
            // before or after the refresh runs.
            serversLoaded = true;
            Log.d("Launcher", "Done check servers!");
        } catch (Exception e) {
            Log.e("Launcher", "Error check servers! " + e.getMessage());
            // Retries continue indefinitely: this thread sleeps 3 seconds, starts a new thread for
            // the next attempt on current, and then ends.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    current.fetchUpdateData(); //Fetch servers
                }
            };
            new Thread(updateRunnable).start();
        }
    }
    /**
     * Not installed gives NeedInstallClient; installed with a version differing from the config
     * gives NeedUpdateClient; otherwise Updated.
     */
    void updateClientStatus() {
        boolean installed = isClientInstalled();
        boolean updated = isClientUpToDate();
        LauncherUtils.clientStatus = !installed ? LauncherUtils.ClientStatus.NeedInstallClient :
                (!updated ? LauncherUtils.ClientStatus.NeedUpdateClient : LauncherUtils.ClientStatus.Updated);
        Log.e("Launcher", "Update Status: " + LauncherUtils.clientStatus.name());
    }
}
