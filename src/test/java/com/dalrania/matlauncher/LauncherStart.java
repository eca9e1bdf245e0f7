/*
 * Starts the launcher on a LauncherDevice of its own with the shared GPU string, lets the splash
 * finish, and reads the tab labels, the visible server rows and the install button back from the
 * views. It calls settle itself because it does not extend LauncherTestBase.
 */
package com.dalrania.matlauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn test -Pstart): the launcher against the update server stand-in, on a phone
 * without the game client. Prints what the screen shows and writes target/launcher-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        LauncherDevice device = new LauncherDevice(tmp.getRoot());
        MainActivity activity = device.startMain(LauncherTestBase.GPU);
        device.finishSplash(activity);

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++)
            screen.append(" [").append(LauncherTestBase.text(tabs.getTabAt(i).getCustomView(), R.id.tabText)).append(']');
        View servers = activity.getSupportFragmentManager().getFragments().get(0).getView();
        // Each row holds the layout, name and online view ids of one server row; rows whose layout
        // is hidden are left out of the printout.
        int[][] rows = {{R.id.layout1, R.id.name_normal1, R.id.online1}, {R.id.layout2, R.id.name_normal2, R.id.online2}};
        for (int[] row : rows)
            if (servers.findViewById(row[0]).getVisibility() == View.VISIBLE)
                screen.append("\nServer: ").append(LauncherTestBase.text(servers, row[1]))
                        .append(" | ").append(LauncherTestBase.text(servers, row[2]));
        if (servers.findViewById(R.id.layout_ok_button).getVisibility() == View.VISIBLE)
            screen.append("\nButton: ").append(LauncherTestBase.text(servers, R.id.ok_button_text));
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        // Drawing into a real bitmap needs the native graphics mode set on the class, and the
        // bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        // Stops the update server and lets the launcher's threads end before the test returns.
        device.settle(activity);
    }
}
