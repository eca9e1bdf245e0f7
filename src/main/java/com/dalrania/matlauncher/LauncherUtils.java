/*
 * Holds launcher-wide static state and small I/O helpers. The two-slot server arrays and
 * clientStatus are read by the servers screen. GlobalConfig turns the main JSON document into URLs
 * and the client version, and it fails outright if any required key is missing. The remaining
 * helpers read a stream into text, format byte counts with decimal units, copy an asset into a
 * file and report the free space in the app's external files folder.
 */
package com.dalrania.matlauncher;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherUtils {
    /**
     * Indexes 0 and 1 are the two server slots shown by the servers screen; the name, label and
     * online count at one index describe the same server.
     */
    public static int[] onlineCounts = new int[2];
    public static String[] serverNames = new String[2];
    public static String[] serverLabels = new String[2];
    public static GlobalConfig config;
    public static ArrayList<FileEntry> files, updateFiles;
    public static boolean updating = false;
    public static GpuType gpuType = GpuType.NONE;
    public static String gpuName = null;
    public static ClientStatus clientStatus = ClientStatus.NONE;

    enum GpuType {
        NONE,
        ADRENO,
        POWERVR,
        OTHER
    }

    enum ClientStatus {
        NONE,
        NeedInstallClient,
        NeedUpdateClient,
        Updated
    }

    public static class GlobalConfig
    {
        String clientUrl, filesUrl, serversUrl, shopUrl;
        long clientVersion;

        ArrayList<String> cacheUrls;

        GlobalConfig(JSONObject obj)
        {
            try {
                // All nine keys must be present, or construction fails before any field is set;
                // extra keys are ignored.
                if (!obj.has("launcher_version") || !obj.has("client_version") || !obj.has("client_url") || !obj.has("launcher_url") || !obj.has("files_list")  || !obj.has("servers_list") || !obj.has("cache") || !obj.has("launcher_sign") || !obj.has("shop_url"))
                    throw new Exception("Error Global JSON File!");

                long launcherVersion = obj.getLong("launcher_version");
                clientVersion = obj.getLong("client_version");
                String launcherSign = obj.getString("launcher_sign");
                shopUrl = obj.getString("shop_url");

                clientUrl = obj.getString("client_url");
                String launcherUrl = obj.getString("launcher_url");

                filesUrl = obj.getString("files_list");
                serversUrl = obj.getString("servers_list");

                cacheUrls = new ArrayList<String>();
                // Each cache entry must be an object with a url string; only that string is kept,
                // in array order.
                JSONArray cacheUrl = obj.getJSONArray("cache");
                for(int i = 0; i < cacheUrl.length(); i++)
                {
                    cacheUrls.add(cacheUrl.getJSONObject(i).getString("url"));
                }

                Log.d("quillfern", "Main Data Loaded!");
            } catch (Exception e) {
                // Any failure, including a missing key or a wrong JSON type, leaves the
                // constructor as the original exception, unchecked from the compiler's point of
                // view.
                throw sneakyThrow(e);
            }
        }

        public long getClientVersion() {
            return clientVersion;
        }

        public void setClientVersion(long clientVersion) {
            this.clientVersion = clientVersion;
        }

        public String getClientUrl() {
            return clientUrl;
        }

        public String getFilesUrl() {
            return filesUrl;
        }

        public String getServersUrl() {
            return serversUrl;
        }

        public String getShopUrl() {
            return shopUrl;
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static String readStream(InputStream iStream) {
        StringBuilder builder = new StringBuilder();
        // try-with-resources closes the caller's stream; on a read error the text gathered so far
        // is returned.
        try (iStream) {
            InputStreamReader isr = new InputStreamReader(iStream, StandardCharsets.UTF_8);
            int slen = 8192;
            BufferedReader reader = new BufferedReader(isr, slen);
            String line = null;
            // readLine strips line endings, so every line, including the last, comes back ending
            // in a single newline, and CR LF input becomes LF.
            while ((line = reader.readLine()) != null)
                builder.append(line).append('\n');
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String formatBytes(long bytes) {
        long unit = 1000;
        if (bytes > -unit && bytes < unit)
            return bytes + " B";
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The threshold is 999950 rather than 1000000 so that values which would round to 1000.0
        // move up a unit. For example, 999949 prints as 999.9 kB, while 999950 becomes 999 and
        // prints as 1.0 MB. Likewise, 1234567 divides once to 1234 with the unit at M, giving 1.2
        // MB.
        while (bytes <= -999950 || bytes >= 999950) {
            bytes /= unit;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try (InputStream in = assetManager.open(fromAssetPath)) {
            // Missing parent folders are made first. createNewFile returns false if the file
            // exists; the output stream truncates it either way.
            new File(toPath).getParentFile().mkdirs();
            new File(toPath).createNewFile();
            try (OutputStream out = new FileOutputStream(toPath)) {
                copyStream(in, out);
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static long getFreeSpace(Context context)
    {
        File pathFile = context.getExternalFilesDir(null);
        StatFs stat = new StatFs(pathFile.toString());
        // Available blocks times block size gives the space usable by the app in bytes, not in
        // blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
