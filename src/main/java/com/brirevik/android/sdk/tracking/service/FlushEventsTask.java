/*
 * Uploads stored tracking events for one user or guest to the server off the calling thread. flush
 * wraps the task in a ServiceTaskWrapper on a new single-thread executor, which calls
 * doInBackground. doFlush checks connectivity, queries the event rows, turns each row into a
 * SpritzClientEvent and sends them through SaveEventsTask in batches of at most MAX_BATCH_SIZE.
 * Rows whose ids come back accepted are deleted, and the flush time is saved in Preferences only
 * when the whole pass ends without an exception. Failures are logged and kept for getThrowable
 * rather than rethrown.
 */
package com.brirevik.android.sdk.tracking.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.brirevik.android.sdk.SpritzApiExecutor;
import com.brirevik.android.sdk.data.EventDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;
import com.brirevik.android.sdk.tracking.event.SaveEventsTask;
import com.brirevik.android.sdk.tracking.util.Preferences;
import com.obnebex.api.common.model.UserBase;
import com.obnebex.api.common.model.event.SpritzClientEvent;
import com.obnebex.api.common.model.event.SpritzClientEventBatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlushEventsTask extends ServiceTask {

	private static final Logger logger = LoggerFactory.getLogger(FlushEventsTask.class);

	// Number of events sent to the server per request
	private static final int MAX_BATCH_SIZE = 50;

	/**
	 * Column positions that hydrate caches from the first row it reads; -1 means not yet looked
	 * up, so one instance assumes every cursor it reads has the same columns.
	 */
	int idIndex = -1;
	int timeIndex = -1;
	int sessionIdIndex = -1;
	int userIdIndex = -1;
	int guestIdIndex = -1;
	int categoryIndex = -1;
	int nameIndex = -1;
	int dataIndex = -1;

	private final SpritzApiExecutor executor;
	private final Context context;
	private final String userId;
	private final String guestId;
	private Throwable throwable;

	public FlushEventsTask(SpritzApiExecutor executor, Context context, String userId, String guestId) {
		this.executor = executor;
		this.context = context;
		this.userId = userId;
		this.guestId = guestId;
	}

	public void flush() {
		// The wrapper builds its Handler here on the calling thread, so flush must be called from
		// a thread that has a Looper.
		ServiceTaskWrapper wrapper = new ServiceTaskWrapper(0, this);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(wrapper);
		// The submitted flush still runs; the worker thread then ends.
		executor.shutdown();
	}

	@Override
	public String getName() {
		return "Flushing events";
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public void doInBackground() {
		// Every Throwable is caught here, so the wrapper never records a failure from this task;
		// callers must read getThrowable instead.
		try {
			doFlush();
		}
		catch (Throwable t) {
			logger.error("Error flushing events", t);
			throwable = t;
		}
	}

	private void doFlush() {
		// The user id takes precedence over the guest id here, in the query, in SaveEventsTask and
		// when the flush time is saved.
		if (userId != null) {
			logger.info("Flushing events for user " + userId);
		}
		else if (guestId != null) {
			logger.info("Flushing events for guest " + guestId);
		}

		// Network check
		if (isOnline() == false)
			throw new IllegalStateException("Unable to flush events, no network connection");

		int countTotal = 0;
		int countSuccess = 0;
		int batches = 0;
		boolean success = false;

		// Captured before the query, but written to Preferences only after every batch has been
		// sent.
		Date now = new Date();

		Cursor cursor = null;
		EventDao eventDao = new EventDao(SpritzSDKDbHelper.getInstance(context).getWritableDatabaseWrapper());
		
		if (userId != null) {
			cursor = eventDao.findByUserId(userId);
		}
		else if (guestId != null) {
			cursor = eventDao.findByGuestIdOrNullGuestId(guestId);
		}
		else {
			throw new IllegalArgumentException("Both userId and guestId are null, but one is required");
		}
		
		try {
			List<SpritzClientEvent> events = new ArrayList<SpritzClientEvent>();
			SpritzClientEventBatch submission = new SpritzClientEventBatch();
			submission.setClientEvents(events);
			submission.setClientOS(getOSInfo());

			// Example: 120 rows give two batches of 50 inside the loop and one of 20 after it, so
			// batches ends at 3 and countTotal at 120.
			while (cursor.moveToNext()) {
				++countTotal;

				events.add(hydrate(cursor));
				if (events.size() == MAX_BATCH_SIZE) {
					++batches;
					// Only accepted ids are added, so countSuccess can be below countTotal;
					// rejected rows stay in the database for a later flush.
					countSuccess += flushBatch(eventDao, submission);
					submission.getClientEvents().clear();
				}
			}
			
			// Sends the remainder below MAX_BATCH_SIZE; with zero rows nothing is sent, but the
			// flush time is still saved.
			if (events.size() > 0) {
				++batches;
				countSuccess += flushBatch(eventDao, submission);
			}

			success = true;
		}
		finally {
			// The cursor is closed on success and on failure; an exception from a batch skips the
			// success log and the preference update, while rows deleted by earlier batches stay
			// deleted.
			cursor.close();
			if (success)
				logger.info("Successfully flushed {} of {} events in {} batch(es) to the server", countSuccess, countTotal, batches);
		}

		// Reached only when every batch was sent without an exception.
		Preferences preferences = new Preferences(context);
		if (userId != null) {
			preferences.setLastUserEventFlush(userId, now);
		}
		else if (guestId != null) {
			preferences.setLastGuestEventFlush(guestId, now);
		}
	}

	private int flushBatch(EventDao eventDao, SpritzClientEventBatch batch) {
		// Deletes each accepted id from the event table and returns how many ids were accepted,
		// not the batch size.
		List<Integer> accepted = transmitEvents(batch);

		for (Integer id : accepted) {
			eventDao.deleteById(id);
		}

		return accepted.size();
	}

	private String getOSInfo() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Checks only the permissions the app declares in its manifest, not whether they were granted;
	 * any exception while reading them yields false.
	 */
	private boolean hasPermission(String permission) {
		boolean result = false;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

			if (info.requestedPermissions != null) {
				for (String p : info.requestedPermissions) {
					if (p.equals(permission)) {
						result = true;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Unable to obtain package permissions", e);
		}

		return result;
	}

	private SpritzClientEvent hydrate(Cursor cursor) {
		if (idIndex == -1) {
			idIndex = cursor.getColumnIndexOrThrow("_id");
			sessionIdIndex = cursor.getColumnIndexOrThrow("session_id");
			userIdIndex = cursor.getColumnIndexOrThrow("user_id");
			guestIdIndex = cursor.getColumnIndexOrThrow("guest_id");
			timeIndex = cursor.getColumnIndexOrThrow("time");
			categoryIndex = cursor.getColumnIndexOrThrow("category");
			nameIndex = cursor.getColumnIndexOrThrow("name");
			dataIndex = cursor.getColumnIndexOrThrow("data");
		}

		SpritzClientEvent event = new SpritzClientEvent();
		event.setId(cursor.getInt(idIndex));
		// The time column holds epoch milliseconds, which become a Date.
		event.setTime(new Date(cursor.getLong(timeIndex)));
		event.setSessionId(cursor.getString(sessionIdIndex));
		event.setCategory(cursor.getString(categoryIndex));
		event.setName(cursor.getString(nameIndex));
		event.setData(EventDao.deserializeData(cursor.getString(dataIndex)));
		
		// A row with a user id is sent as USER with that id; otherwise it is sent as GUEST with
		// the row's guest_id, or with this task's guestId when that column is null.
		if (cursor.isNull(userIdIndex)) {
			// Using guest id
			if (cursor.isNull(guestIdIndex)) {
				// Using event emitter's guestId
				event.setUser(guestId);
			}
			else {
				// Use the event's guestId
				event.setUser(cursor.getString(guestIdIndex));
			}
			
			event.setUserType(UserBase.UserType.GUEST.getValue());
		}
		else {
			event.setUser(cursor.getString(userIdIndex));
			event.setUserType(UserBase.UserType.USER.getValue());
		}
		
		return event;
	}

	private boolean isOnline() {
		boolean online = true;

		// Without ACCESS_NETWORK_STATE declared, the check is skipped and the device counts as
		// online; with it, no active network means offline and a network that is still connecting
		// counts as online.
		if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			online = (netInfo == null) ? false : netInfo.isConnectedOrConnecting();
		}

		return online;
	}

	/**
	 * Runs a SaveEventsTask with this task's ids through the API executor, then returns the ids
	 * the task holds as accepted once execute returns.
	 */
	private List<Integer> transmitEvents(SpritzClientEventBatch events) {
		SaveEventsTask task = new SaveEventsTask(userId, guestId, events);
		executor.execute(task);
		return task.getAcceptedIds();
	}

}
