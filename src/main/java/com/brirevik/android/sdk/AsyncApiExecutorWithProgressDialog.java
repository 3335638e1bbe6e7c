/*
 * Adds a modal progress dialog to the background API run. The dialog appears in onPreExecute,
 * before the work starts, and is dismissed when the run completes or is cancelled. Cancelling the
 * dialog cancels the task, and a cancelled task never reaches onPostExecute, so the listener is
 * not notified.
 */
package com.brirevik.android.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brirevik.api.client.AndroidApiRunnable;

public class AsyncApiExecutorWithProgressDialog<T extends AndroidApiRunnable> extends AsyncApiExecutor<T> {
    private final Context context;
    private final String dialogTitle;
    private final String dialogMessage;
    private ProgressDialog progressDialog;

    public AsyncApiExecutorWithProgressDialog(SpritzApiExecutor executor, T runnable, ApiTaskListener<T> listener, Context context, String dialogTitle, String dialogMessage) {
        super(executor, runnable, listener);
        this.context = context;
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and cancelable, so the user can abort it while the call
        // runs.
        progressDialog = ProgressDialog.show(context, dialogTitle, dialogMessage, true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with interruption also interrupts the background thread that is
                // running the executor.
                cancel(true);
            }
        });
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // The null check keeps the dismissal from throwing when no dialog was created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
