package com.brirevik.android.sdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Non-cancelable progress dialog shown while the access token is validated. It reports its
 * lifecycle to the state fragment.
 */
public class LoginProgressDialogFragment extends DialogFragment {
    private static final String ARG_STATE_FRAGMENT_TAG = "stateFragmentTag";

    private LoginStateFragment loginStateFragment;

    public LoginProgressDialogFragment() {
    }

    public static LoginProgressDialogFragment newInstance(String stateFragmentTag) {
        final Bundle args = new Bundle(1);
        args.putString(ARG_STATE_FRAGMENT_TAG, stateFragmentTag);
        LoginProgressDialogFragment instance = new LoginProgressDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginStateFragment = (LoginStateFragment) getFragmentManager().findFragmentByTag(getArguments().getString(ARG_STATE_FRAGMENT_TAG));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Log In");
        dialog.setMessage("Please wait...");
        dialog.setIndeterminate(true);
        // The user cannot back out while validation runs. The state fragment treats a dismissal it
        // did not request as a cancel. The fragment applies its own flag to the dialog when it
        // starts, so that flag is set too.
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        loginStateFragment.onProgressDialogDismiss(this);
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // Reported before the pause, and on resume after it, so the state fragment only references
        // a dialog that is currently resumed.
        loginStateFragment.onProgressDialogPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        loginStateFragment.onProgressDialogResume(this);
    }
}
