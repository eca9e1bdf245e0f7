/*
 * Builds the servers screen from static launcher state. Each of the two server slots is shown only
 * when its name is set and is not "-", with the label in bold and the online count. The action
 * button appears only when the client needs installing or updating. Pressing it asks for
 * confirmation and, on yes, opens the download screen in client mode and closes the current
 * activity.
 */
package com.dalrania.matlauncher;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class ServersFragment extends Fragment {
    /**
     * Shared factory; each call returns a new fragment with an empty argument bundle.
     */
    public static final Factory FACTORY = new Factory();
    public final static class Factory {
        public final ServersFragment newInstance() {
            ServersFragment fragment = new ServersFragment();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_servers, container, false);

        // Name and label are joined as HTML, so the label shows in bold right after the name; the
        // online count is shown over a fixed 1000.
        if(LauncherUtils.serverNames[0] != null && !LauncherUtils.serverNames[0].equals("-"))
        {
            root.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
            ((TextView)root.findViewById(R.id.name_normal1)).setText(Html.fromHtml(LauncherUtils.serverNames[0]+"<b>"+LauncherUtils.serverLabels[0]+"</b>"));
            ((TextView)root.findViewById(R.id.online1)).setText("Онлайн: "+LauncherUtils.onlineCounts[0]+"/1000");
        }else root.findViewById(R.id.layout1).setVisibility(View.GONE);

        if(LauncherUtils.serverNames[1] != null && !LauncherUtils.serverNames[1].equals("-"))
        {
            root.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
            ((TextView)root.findViewById(R.id.name_normal2)).setText(Html.fromHtml(LauncherUtils.serverNames[1]+"<b>"+LauncherUtils.serverLabels[1]+"</b>"));
            ((TextView)root.findViewById(R.id.online2)).setText("Онлайн: "+LauncherUtils.onlineCounts[1]+"/1000");
        }else root.findViewById(R.id.layout2).setVisibility(View.GONE);

        // Both slots get press animation even when hidden; a gone view receives no touches.
        root.findViewById(R.id.layout1).setOnTouchListener(new ButtonScaleListener(getContext()));
        root.findViewById(R.id.layout2).setOnTouchListener(new ButtonScaleListener(getContext()));

        ConstraintLayout okButton = (ConstraintLayout) root.findViewById(R.id.layout_ok_button);
        // Hidden by default, and shown below only for the two statuses that need action.
        okButton.setVisibility(View.GONE);
        okButton.setOnTouchListener(new ButtonScaleListener(getContext()));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status is read at click time, not when the view was built, so a change after
                // creation decides whether the prompt appears.
                if(LauncherUtils.clientStatus == LauncherUtils.ClientStatus.NONE || LauncherUtils.clientStatus == LauncherUtils.ClientStatus.Updated)
                    return;
                if(LauncherUtils.clientStatus == LauncherUtils.ClientStatus.NeedInstallClient || LauncherUtils.clientStatus == LauncherUtils.ClientStatus.NeedUpdateClient)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.install_request_client);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent i = new Intent(getActivity(), DownloadActivity.class);
                            i.putExtra("mode", "client");
                            // Starts DownloadActivity with mode client and finishes the hosting
                            // activity, which removes it from the back stack.
                            getActivity().startActivity(i);
                            getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    Dialog dialog = builder.create();
                    // Neither the back key nor an outside tap closes the prompt; only yes or no
                    // does.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        });

        TextView okText = (TextView) root.findViewById(R.id.ok_button_text);
        // Updated is the default text; the switch replaces it for the two statuses that reach it,
        // and any other value keeps the button hidden.
        okText.setText(R.string.updated);
        if(LauncherUtils.clientStatus != LauncherUtils.ClientStatus.Updated && LauncherUtils.clientStatus != LauncherUtils.ClientStatus.NONE)
        {
            okButton.setVisibility(View.VISIBLE);
            switch (LauncherUtils.clientStatus)
            {
                case NeedUpdateClient:
                    okText.setText(R.string.update_client);
                    break;
                case NeedInstallClient:
                    okText.setText(R.string.install_client);
                    break;
                default: break;
            }
        }

        return root;
    }
}
