/*
 * Builds the launcher's settings screen, which edits the game's SAMP settings.ini and its graphics
 * preset file under the app's external data root. onCreateView first derives that root into
 * dataDir: for example, an external files dir of /storage/emulated/0/Android/data/pkg/files, cut
 * at the first "/files", gives /storage/emulated/0/Android/data/pkg. It then wires three rows to
 * confirmation dialogs, two that restart into DownloadActivity and one that resets settings. It
 * also attaches listeners that write each field change straight into settings.ini. loadSettings
 * runs last, after dataDir is set, and fills the fields from that file.
 */
package com.dalrania.matlauncher;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;

import org.ini4j.Ini;
import org.ini4j.Wini;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    public static final SettingsFragment.FragmentFactory factory = new SettingsFragment.FragmentFactory();
    /**
     * App data root that every ini and preset path below is resolved against; it stays null until
     * onCreateView runs, so the listeners and loadSettings depend on the view having been created.
     */
    File dataDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // app data root: the external files dir without its trailing "/files" part
        this.dataDir = new File(getContext().getExternalFilesDir(null).toString().substring(0, getContext().getExternalFilesDir(null).toString().indexOf("/files")));
        ConstraintLayout reinstall_data = (ConstraintLayout) view.findViewById(R.id.layout_reinstall_data);
        reinstall_data.setOnTouchListener(new ButtonScaleListener(getContext()));
        reinstall_data.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.FACTORY.newInstance();
                if (Build.VERSION.SDK_INT >= 21) {
                    dialogFragment.setEnterTransition(new Fade());
                }
                dialogFragment.setMessage("Вы уверены что хотите\nпереустановить все файлы игры?");
                dialogFragment.setPositiveButton("Да", new View.OnClickListener() {
                    public void onClick(View view) {
                        // Replaces updateFiles with a fresh list holding every entry of files;
                        // because it is a new list, later additions or removals on updateFiles
                        // leave files untouched.
                        LauncherUtils.updateFiles = new ArrayList<>();
                        LauncherUtils.updateFiles.addAll(LauncherUtils.files);
                        Intent intent = new Intent(SettingsFragment.this.getContext(), DownloadActivity.class);
                        intent.putExtra("mode", "files");
                        SettingsFragment.this.getActivity().startActivity(intent);
                        // Finishing the hosting activity after the launch means Back from
                        // DownloadActivity does not return to this screen.
                        SettingsFragment.this.getActivity().finish();
                    }
                });
                dialogFragment.setNegativeButton("Нет", null);
                FragmentTransaction transaction = SettingsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout, dialogFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        ConstraintLayout reinstall_client = (ConstraintLayout) view.findViewById(R.id.layout_reinstall_client);
        reinstall_client.setOnTouchListener(new ButtonScaleListener(getContext()));
        reinstall_client.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.FACTORY.newInstance();
                if (Build.VERSION.SDK_INT >= 21) {
                    dialogFragment.setEnterTransition(new Fade());
                }
                dialogFragment.setMessage("Вы уверены что хотите\nпереустановить клиент?");
                dialogFragment.setPositiveButton("Да", new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(SettingsFragment.this.getContext(), DownloadActivity.class);
                        // Same flow as the data reinstall, but with mode "client" and without
                        // rebuilding updateFiles.
                        intent.putExtra("mode", "client");
                        SettingsFragment.this.getActivity().startActivity(intent);
                        SettingsFragment.this.getActivity().finish();
                    }
                });
                dialogFragment.setNegativeButton("Нет", null);
                // The dialog is shown the same way as in ResetClickListener, replacing main_layout
                // on the back stack.
                FragmentTransaction transaction = SettingsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout, dialogFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        ConstraintLayout reset_settings = (ConstraintLayout) view.findViewById(R.id.layout_reset_settings);
        reset_settings.setOnTouchListener(new ButtonScaleListener(getContext()));
        // The reset listener also gets the root view, so that the confirm step can call
        // loadSettings on it after copying the default ini.
        reset_settings.setOnClickListener(new ResetClickListener(this, view));
        ((EditText) view.findViewById(R.id.nickname)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // Writes on every text change: each call reopens settings.ini, sets [client] name to
            // the whole current text and stores the file. If the file is missing the change is
            // dropped, and IO errors are only printed.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    File settings_file = new File(SettingsFragment.this.dataDir, "files/SAMP/settings.ini");
                    if (!settings_file.exists()) {
                    } else {
                        Wini ini = new Wini(settings_file);
                        ini.put("client", "name", charSequence.toString());
                        ini.store();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        ((SwitchCompat) view.findViewById(R.id.highGraphic)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preset copy happens before the existence check below, so gta_sa.set is
                // replaced even when settings.ini is missing.
                String preset = isChecked ? "gta_sa_ultra.set" : "gta_sa_low.set";
                LauncherUtils.copyAsset(SettingsFragment.this.getContext().getAssets(), preset, new File(SettingsFragment.this.dataDir, "files/gta_sa.set").toString());
                try {
                    File settings_file = new File(SettingsFragment.this.dataDir, "files/SAMP/settings.ini");
                    if (!settings_file.exists()) {
                        return;
                    }
                    Wini ini = new Wini(settings_file);
                    // Stored as a boolean so that loadSettings can read it back with Boolean.TYPE.
                    ini.put("client", "launcher_graphic", isChecked);
                    ini.store();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        ((SwitchCompat) view.findViewById(R.id.debugFPS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    File settings_file = new File(SettingsFragment.this.dataDir, "files/SAMP/settings.ini");
                    if (!settings_file.exists()) {
                        return;
                    }
                    Wini ini = new Wini(settings_file);
                    // [debug] display_fps mirrors the switch; unlike the graphics switch, no
                    // preset file is touched.
                    ini.put("debug", "display_fps", isChecked);
                    ini.store();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // This runs after every listener is attached, so filling the fields fires them. setText
        // writes the name back into the ini, and setChecked on highGraphic copies a preset again
        // whenever it changes the switch state.
        loadSettings(view);
        return view;
    }

    /**
     * Fills the nickname and the two switches from settings.ini; ResetConfirmListener also calls
     * it after restoring the default file.
     */
    void loadSettings(View view) {
        EditText nickname = (EditText) view.findViewById(R.id.nickname);
        SwitchCompat highGraphic = (SwitchCompat) view.findViewById(R.id.highGraphic);
        SwitchCompat debugFPS = (SwitchCompat) view.findViewById(R.id.debugFPS);
        try {
            Ini ini;
            File settings_file = new File(this.dataDir, "files/SAMP/settings.ini");
            // With no ini file, the fields get fixed defaults and the bundled settings.ini is
            // copied in afterwards. The fields are not read from that copy, and the TextWatcher
            // writes nothing because the file does not exist yet when setText fires.
            if (!settings_file.exists()) {
                nickname.setText("Nick_Name");
                highGraphic.setChecked(false);
                debugFPS.setChecked(false);
                LauncherUtils.copyAsset(getContext().getAssets(), "settings.ini", new File(this.dataDir, "files/SAMP/settings.ini").toString());
                return;
            }
            ini = new Wini(settings_file);
            String name = ini.get("client", "name");
            // Boolean.TYPE makes ini4j parse the stored text into a boolean, matching how the
            // switch listeners put it.
            boolean launcherGraphic = ini.get("client", "launcher_graphic", Boolean.TYPE);
            boolean displayFps = ini.get("debug", "display_fps", Boolean.TYPE);
            nickname.setText(name);
            highGraphic.setChecked(launcherGraphic);
            debugFPS.setChecked(displayFps);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reached through the static factory field; each newInstance call builds a fresh fragment with
     * an empty arguments Bundle.
     */
    public static final class FragmentFactory {

        public final SettingsFragment newInstance() {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }
}
