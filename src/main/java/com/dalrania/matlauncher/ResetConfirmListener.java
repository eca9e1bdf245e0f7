/*
 * Performs the confirmed reset: it copies the bundled settings.ini asset over
 * files/SAMP/settings.ini under the fragment's dataDir, reloads the fields through loadSettings,
 * and then shows a long toast raised above the bottom of the screen.
 */
package com.dalrania.matlauncher;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

class ResetConfirmListener implements View.OnClickListener {
    final ResetClickListener clickListener;

    ResetConfirmListener(ResetClickListener _listener) {
        this.clickListener = _listener;
    }

    public void onClick(View view) {
        LauncherUtils.copyAsset( clickListener.fragment.getContext ().getAssets (),"settings.ini",new File (clickListener.fragment.dataDir, "files/SAMP/settings.ini").toString());
        // This must follow the copy so that the fields show the restored values.
        clickListener.fragment.loadSettings(clickListener.view);

        Toast toast = Toast.makeText (clickListener.fragment.getContext (), "Настройки сброшены!", Toast.LENGTH_LONG);
        toast.setGravity (Gravity.BOTTOM, 0, 270);
        toast.show ();
    }
}
