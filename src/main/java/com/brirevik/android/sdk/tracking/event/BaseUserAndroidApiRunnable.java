/*
 * Stores the user id given to the constructor and returns it as the runnable's user id.
 */
package com.brirevik.android.sdk.tracking.event;

import com.brirevik.api.client.AndroidApiRunnable;

public abstract class BaseUserAndroidApiRunnable implements AndroidApiRunnable {

	private String userId;

	public BaseUserAndroidApiRunnable(String userId) {
		this.userId = userId;
	}

	@Override
	public String getUserId() {
		return userId;
	}

}
