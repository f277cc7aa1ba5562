/*
 * Shows an indeterminate, cancelable progress dialog whose message newInstance places in the
 * fragment arguments, so the message is restored when the fragment is recreated.
 */
package com.renvevan.sharedspaceapp.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    protected static final String DIALOG_SHOW_MESSAGE = "dialog_show_message";

    public static ProgressDialogFragment newInstance(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(DIALOG_SHOW_MESSAGE, message);
        ProgressDialogFragment frag = new ProgressDialogFragment();
        frag.setArguments(arguments);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Arguments are required here: an instance not created by newInstance has none, and this
        // call then throws.
        String msg = getArguments().getString(DIALOG_SHOW_MESSAGE);
        try {
            dialog.setMessage(msg);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
