/*
 * Shows the login dialog: a window with no title, built from a layout that includes a loading
 * indicator. Into it the fragment places the web view borrowed from the state fragment named by
 * its tag argument. The state fragment owns the web view, lends it on each view creation and takes
 * it back on view destruction, so the login page survives when the dialog is recreated. Pause,
 * resume and dismiss are forwarded to the state fragment, which decides whether a dismissal counts
 * as a cancel. The state fragment must already be in the fragment manager under that tag before
 * onCreate runs.
 */
package com.brirevik.android.sdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginDialogFragment extends DialogFragment {
    private static final String ARG_STATE_FRAGMENT_TAG = "stateFragmentTag";
    private static final Logger logger = LoggerFactory.getLogger(LoginDialogFragment.class);

    private Dialog dialog;
    private View loadingIndicator;
    private LoginStateFragment loginStateFragment;
    private View loginView;
    private ViewGroup root;

    public LoginDialogFragment() {
    }

    public static LoginDialogFragment newInstance(String stateFragmentTag) {
        final Bundle args = new Bundle(1);
        args.putString(ARG_STATE_FRAGMENT_TAG, stateFragmentTag);
        LoginDialogFragment instance = new LoginDialogFragment();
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
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        root = (ViewGroup) inflater.inflate(R.layout.view_spritz_login, null, false);
        loadingIndicator = root.findViewById(R.id.ll_loading_indicator);
        dialog.setTitle("Spritz Login");
        dialog.setContentView(root);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The state fragment creates the view on first use and returns the same instance
        // afterwards; root was built in onCreateDialog, which the framework calls before this
        // method.
        loginView = loginStateFragment.checkoutLoginView();
        if (loginView != null) {
            Resources res = getResources();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) res.getDimension(R.dimen.login_view_width), (int) res.getDimension(R.dimen.login_view_height));
            // Index 0 puts the web view ahead of the layout's own children, and onDestroyView
            // relies on that index to remove it.
            root.addView(loginView, 0, lp);
        }
        updateLoadingStatus();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (loginView != null) {
            // Detaching before checkin leaves the web view without a parent, so the next dialog
            // can add it or the state fragment can destroy it.
            root.removeViewAt(0);
            loginStateFragment.checkinLoginView(loginView);
            loginView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        loginStateFragment.onLoginDialogDismiss(this);
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        loginStateFragment.onLoginDialogPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        loginStateFragment.onLoginDialogResume(this);
    }

    /**
     * Called here and when the first page finishes loading; INVISIBLE hides the indicator but
     * keeps its space in the layout.
     */
    public void updateLoadingStatus() {
        if (loginStateFragment != null) {
            if (loginStateFragment.isLoading()) {
                loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }
}
