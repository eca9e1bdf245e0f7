/*
 * Shows a message with a positive and a negative button, each with press animation. Text and
 * listeners may be set before or after the view is built: the setters store them in fields,
 * onCreateView applies those fields, and once rootView exists the setters also update the live
 * views directly. Either button first asks the host MainActivity to run its base back action and
 * then calls the caller's listener, if one was given. The host must be a MainActivity, or the cast
 * fails.
 */
package com.dalrania.matlauncher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class ConfirmDialogFragment extends Fragment {
    /**
     * Shared factory; each newInstance call returns a fresh fragment with an empty argument
     * bundle.
     */
    public static final Factory FACTORY = new Factory();
    private View rootView = null;
    private View.OnClickListener positiveListener = null, negativeListener = null;
    /**
     * Empty defaults let onCreateView set the texts even when no setter has been called yet.
     */
    private String message = "", positiveText = "", negativeText = "";

    public final static class Factory {
        public final ConfirmDialogFragment newInstance() {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();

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
        View root = inflater.inflate(R.layout.fragment_dialog, container, false);
        // Kept so later setter calls can update the already-inflated views instead of only the
        // fields.
        rootView = root;

        ((TextView) rootView.findViewById(R.id.positive_text)).setText(positiveText);
        // Each button gets its own ButtonScaleListener, so the two animations run independently.
        ConstraintLayout pos = (ConstraintLayout) rootView.findViewById(R.id.positive);
        pos.setOnTouchListener(new ButtonScaleListener(getContext()));
        // The host's base back action runs before the caller's listener; a null listener leaves
        // only the back action.
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getContext()).callSuperOnBackPressed();
                if(positiveListener != null)
                    positiveListener.onClick(v);
            }
        });

        ((TextView) rootView.findViewById(R.id.negative_text)).setText(negativeText);
        ConstraintLayout neg = (ConstraintLayout) rootView.findViewById(R.id.negative);
        neg.setOnTouchListener(new ButtonScaleListener(getContext()));
        neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getContext()).callSuperOnBackPressed();
                if(negativeListener != null)
                    negativeListener.onClick(v);
            }
        });

        ((TextView) rootView.findViewById(R.id.text)).setText(message);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setNegativeButton(String text, View.OnClickListener listener)
    {
        negativeText = text;
        negativeListener = listener;

        // Before onCreateView the stored fields are enough; after it, the text and click handler
        // are rebuilt here, and the handler captures this call's listener.
        if(rootView != null) {
            ((TextView) rootView.findViewById(R.id.negative_text)).setText(text);
            ConstraintLayout neg = (ConstraintLayout) rootView.findViewById(R.id.negative);
            neg.setOnTouchListener(new ButtonScaleListener(getContext()));
            neg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getContext()).callSuperOnBackPressed();
                    if (listener != null)
                        listener.onClick(v);
                }
            });
        }
    }

    public void setPositiveButton(String text, View.OnClickListener listener)
    {
        positiveText = text;
        positiveListener = listener;

        if(rootView != null) {
            ((TextView) rootView.findViewById(R.id.positive_text)).setText(text);
            ConstraintLayout pos = (ConstraintLayout) rootView.findViewById(R.id.positive);
            pos.setOnTouchListener(new ButtonScaleListener(getContext()));
            pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getContext()).callSuperOnBackPressed();
                    if (listener != null)
                        listener.onClick(v);
                }
            });
        }
    }

    public void setMessage(String text)
    {
        message = text;
        // Without a built view, the text waits in the field for onCreateView.
        if(rootView != null)
            ((TextView) rootView.findViewById(R.id.text)).setText(text);
    }
}
