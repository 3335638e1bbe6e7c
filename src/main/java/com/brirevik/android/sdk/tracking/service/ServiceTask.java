/*
 * Base for background jobs: subclasses override doInBackground and may override onCompleted, both
 * of which do nothing by default, and report messages through publishProgress.
 */
package com.brirevik.android.sdk.tracking.service;

public abstract class ServiceTask {
	
	private ProgressListener progressListener;
	
	public abstract String getName();
	
	public void doInBackground() {
		
	}
	
	public ProgressListener getProgressListener() {
		return progressListener;
	}
	
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	public void onCompleted() {
		
	}
	
	/**
	 * Does nothing while no listener is set, as is the case outside a ServiceTaskWrapper run.
	 */
	protected final void publishProgress(String message) {
		if (progressListener != null)
			progressListener.onUpdateProgress(message);
	}

}
