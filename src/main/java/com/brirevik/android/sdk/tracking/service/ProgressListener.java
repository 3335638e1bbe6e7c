/*
 * Receives progress messages published by a ServiceTask; ServiceTaskWrapper logs them.
 */
package com.brirevik.android.sdk.tracking.service;

public interface ProgressListener {
	
	void onUpdateProgress(String message);

}
