/*
 * Runs one API runnable through an executor on a background thread and reports the outcome on the
 * UI thread. Any throwable from the run is kept in a field and passed to the listener along with
 * the runnable, so a null throwable means success.
 */
package com.brirevik.android.sdk;

import android.os.AsyncTask;

import com.brirevik.api.client.AndroidApiRunnable;

public class AsyncApiExecutor<T extends AndroidApiRunnable> extends AsyncTask<Void, Void, Void> {
    private final SpritzApiExecutor executor;
    private final T runnable;
    private final ApiTaskListener<T> listener;
    private Throwable throwable;

    public AsyncApiExecutor(SpritzApiExecutor executor, T runnable, ApiTaskListener<T> listener) {
        this.executor = executor;
        this.runnable = runnable;
        this.listener = listener;
    }

    public void execute() {
        super.execute((Void[]) null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            executor.execute(runnable);
        }
        catch (Throwable t) {
            throwable = t;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (listener != null) {
            listener.onComplete(runnable, throwable);
        }
    }
}
