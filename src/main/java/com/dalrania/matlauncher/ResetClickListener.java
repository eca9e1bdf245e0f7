/*
 * Handles a tap on the reset-settings row by swapping a confirmation dialog into the main layout,
 * with a ResetConfirmListener on its positive button.
 */
package com.dalrania.matlauncher;

import android.os.Build;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;

class ResetClickListener implements View.OnClickListener {
    final SettingsFragment fragment;
    /**
     * Root view of the settings screen, kept so that ResetConfirmListener can reload the fields
     * into it.
     */
    final View view;

    ResetClickListener(SettingsFragment fragment, View _view) {
        this.fragment = fragment;
        this.view = _view;
    }

    public void onClick(View view) {
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.FACTORY.newInstance ();
        if (Build.VERSION.SDK_INT >= 21) {
            dialogFragment.setEnterTransition(new Fade());
        }
        dialogFragment.setMessage ("Вы уверены что хотите\nсбросить настройки?");
        dialogFragment.setPositiveButton ("Да", new ResetConfirmListener(this));
        dialogFragment.setNegativeButton ("Нет", null);

        FragmentTransaction transaction = fragment.getActivity ().getSupportFragmentManager ().beginTransaction ();
        transaction.replace (R.id.main_layout, dialogFragment);
        // Adding the transaction to the back stack lets Back undo the replace and restore the
        // previous content of main_layout.
        transaction.addToBackStack (null);
        transaction.commit ();
    }

}
