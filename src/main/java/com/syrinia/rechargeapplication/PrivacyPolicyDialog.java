/*
 * Inflates the policy layout and wires its agree and disagree buttons. What a button does beyond
 * closing depends only on whether agreeListener is set when it is clicked, so the caller must set
 * it before the dialog is shown.
 */
package com.syrinia.rechargeapplication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the privacy policy. On first run MainActivity sets agreeListener: agreeing starts the app,
 * declining closes it. Opened again from the About tab or the login screen, the listener is null
 * and either button only closes the dialog.
 */
public class PrivacyPolicyDialog extends DialogFragment {
    /**
     * Null unless the caller sets it; the buttons decide between first-run and read-only behaviour
     * by this field.
     */
    public PrivacyAgreeListener agreeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy, container, false);
        // Back and outside touches can't close the dialog, so one of the two buttons must be
        // pressed.
        setCancelable(false);
        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs.
                dismiss();
                if (agreeListener != null) {
                    agreeListener.onAgree();
                }
            }
        });
        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (agreeListener != null) {
                    // Declining on first run finishes the hosting activity, closing the app
                    // screen.
                    getActivity().finish();
                }
            }
        });
        return view;
    }

    /**
     * Implemented by the first-run caller to go on once the user agrees.
     */
    public interface PrivacyAgreeListener {
        void onAgree();
    }
}
