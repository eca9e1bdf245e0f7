/*
 * Robolectric tests of the launcher's settings page, reached as tab 2 after a start without the
 * splash. They check that the bundled settings.ini is copied on first open, that each nickname or
 * switch change is written to it at once, and that the high-graphics switch swaps the gta_sa
 * preset file. The reset row is tried with both answers of its confirmation panel, and the
 * reinstall row with the positive one.
 */
package com.dalrania.matlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import org.ini4j.Wini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends LauncherTestBase {

    /**
     * Read straight from disk with Wini, so the asserts see what the page saved rather than what
     * its views show.
     */
    private File settingsIni() {
        return new File(device.dataDir, "files/SAMP/settings.ini");
    }

    private View openSettings() throws Exception {
        startWithoutSplash(null);
        selectTab(2);
        return page(2);
    }

    @Test
    public void freshInstallCopiesDefaultsAndEditsAreSavedAndShownAgain() throws Exception {
        View page = openSettings();
        assertEquals("Nick_Name", text(page, R.id.nickname));
        // Equal to the asset byte for byte, so the first open copied the defaults without
        // rewriting them.
        assertEquals(read(new File("src/main/assets/settings.ini")), read(settingsIni()));

        ((EditText) page.findViewById(R.id.nickname)).setText("Ivan_Petrov");
        ((SwitchCompat) page.findViewById(R.id.highGraphic)).setChecked(true);
        ((SwitchCompat) page.findViewById(R.id.debugFPS)).setChecked(true);
        // No save step runs between the edits and this read, so the page must write settings.ini
        // on every change.
        Wini ini = new Wini(settingsIni());
        assertEquals("Ivan_Petrov", ini.get("client", "name"));
        assertEquals("true", ini.get("client", "launcher_graphic"));
        assertEquals("true", ini.get("debug", "display_fps"));
        File preset = new File(device.dataDir, "files/gta_sa.set");
        assertEquals(read(new File("src/main/assets/gta_sa_ultra.set")), read(preset));
        ((SwitchCompat) page.findViewById(R.id.highGraphic)).setChecked(false);
        // Unchecking overwrites the same gta_sa.set, now with the low preset instead of the ultra
        // one.
        assertEquals(read(new File("src/main/assets/gta_sa_low.set")), read(preset));

        // Opening again builds a new page, so these values must come back from the stored settings
        // rather than the old views.
        page = openSettings();
        assertEquals("Ivan_Petrov", text(page, R.id.nickname));
        assertFalse(((SwitchCompat) page.findViewById(R.id.highGraphic)).isChecked());
        assertTrue(((SwitchCompat) page.findViewById(R.id.debugFPS)).isChecked());
    }

    @Test
    public void resetAsksThenRestoresTheAssetAndReloadsThePage() throws Exception {
        View page = openSettings();
        ((EditText) page.findViewById(R.id.nickname)).setText("Ivan_Petrov");

        page.findViewById(R.id.layout_reset_settings).performClick();
        clickPanel(R.id.negative);
        // The negative answer leaves the file as the earlier edit left it.
        assertEquals("Ivan_Petrov", new Wini(settingsIni()).get("client", "name"));

        page.findViewById(R.id.layout_reset_settings).performClick();
        clickPanel(R.id.positive);
        // The same page object is checked, so the accepted reset refreshes the shown fields in
        // place.
        assertEquals("Nick_Name", text(page, R.id.nickname));
        assertEquals("Nick_Name", new Wini(settingsIni()).get("client", "name"));
        assertEquals("Настройки сброшены!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reinstallClientAsksThenOpensClientDownload() throws Exception {
        View page = openSettings();

        page.findViewById(R.id.layout_reinstall_client).performClick();
        clickPanel(R.id.positive);
        Intent download = nextStarted();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("client", download.getStringExtra("mode"));
        assertTrue(activity.isFinishing());
    }
}
