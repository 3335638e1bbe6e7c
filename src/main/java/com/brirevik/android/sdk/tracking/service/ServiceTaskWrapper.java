/*
 * Runs a ServiceTask's background work on whatever thread calls run, and posts the log lines and
 * the onCompleted call to the Handler made in the constructor. While doInBackground runs, the
 * wrapper is the task's progress listener, so each published message is logged through that
 * Handler.
 */
package com.brirevik.android.sdk.tracking.service;

import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTaskWrapper implements Runnable, ProgressListener {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceTaskWrapper.class);
	
	private final long id;
	private final ServiceTask task;
	private Handler handler;
	private Throwable throwable;
	
	public ServiceTaskWrapper(long id, ServiceTask task) {
		this.id = id;
		this.task = task;
		// new Handler() binds to the constructing thread's Looper, so the wrapper must be built on
		// a thread that has one, and its posted work runs there.
		handler = new Handler();
	}
	
	public long getId() {
		return id;
	}
	
	public ServiceTask getTask() {
		return task;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}
	
	@Override
	public void onUpdateProgress(final String message) {
		handler.post(new Runnable() {
			public void run() {
				if (logger.isInfoEnabled()) {
					logger.info(message);
				}
			}
		});
	}

	@Override
	public void run() {
		handler.post(new Runnable() {
			public void run() {
				if (logger.isInfoEnabled()) {
					logger.info("Task started");
				}
			}
		});
		
		task.setProgressListener(this);
		
		try {
			task.doInBackground();
		}
		catch (Throwable t) {
			// Failures from doInBackground, and later from onCompleted, are kept in throwable
			// rather than rethrown.
			throwable = t;
		}
		finally {
			task.setProgressListener(null);
		}
		
		handler.post(new Runnable() {
			public void run() {
				try {
					task.onCompleted();
				}
				catch (Throwable t) {
					throwable = t;
				}
				
				if (logger.isInfoEnabled()) {
					logger.info("Task completed");
				}
			}
		});
	}

}
