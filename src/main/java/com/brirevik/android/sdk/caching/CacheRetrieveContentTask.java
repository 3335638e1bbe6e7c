/*
 * Loads one cached content row by its cache id and rebuilds a container wrapper from it, so that
 * it can be run as a Runnable. run() reads the row through ContentDao and parses the two stored
 * JSON blobs with deserializeStream. It then fills an AndroidSpritzTextContainerV2 and wraps it
 * with the content version id. Failures are not thrown out of run(); any exception is kept in
 * throwable. A caller therefore runs the task first, checks getThrowable(), and only then uses
 * getSpritzTextContainerWrapper(), which stays null when loading failed.
 */
package com.brirevik.android.sdk.caching;

import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import com.brirevik.android.sdk.data.ContentDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CacheRetrieveContentTask implements Runnable {

	private final String cacheId;
	private AndroidSpritzTextContainerWrapper spritzTextContainer;
	/**
	 * Holds the exception caught by run(), or null when the load succeeded or run() has not been
	 * called yet.
	 */
	private Throwable throwable;
	private Context context;

	public CacheRetrieveContentTask(Context context, String cacheId) {
		this.cacheId = cacheId;
		this.context = context;
	}

	public AndroidSpritzTextContainerWrapper getSpritzTextContainerWrapper() {
		return spritzTextContainer;
	}

	public Throwable getThrowable() {
		return this.throwable;
	}

	/**
	 * Retrieves the content identified with cacheId from the cache 
	 */
	public void run() {
		Cursor c = null;
		try {
			// selectByHashId also writes the last retrieved date of the row, which is why the
			// writable database wrapper is used even for this read.
			ContentDao contentDao = new ContentDao(
					SpritzSDKDbHelper.getInstance(context)
							.getWritableDatabaseWrapper());

			// select by key
			c = contentDao.selectByHashId(cacheId);

			// Only the first row is read, and the unique hash id column allows at most one. If no
			// row matches, the column reads below throw, and that exception is recorded in
			// throwable.
			c.moveToFirst();

			String containerFormat = c.getString(c
					.getColumnIndex(ContentDao.COL_CONTAINER_FORMAT));

			// only the V2 format can be deserialized
			if (containerFormat.equals(SpritzTextContainerV2.FORMAT_ID)) {
				
				String contentVersionId = c.getString(c
						.getColumnIndexOrThrow(ContentDao.COL_CONTENT_VERSION_ID));

				byte[] sd1 = c.getBlob(c
						.getColumnIndexOrThrow(ContentDao.COL_SPRITZ_SD1_DATA));
				byte[] sd2 = c.getBlob(c
						.getColumnIndexOrThrow(ContentDao.COL_SPRITZ_SD2_DATA));

				float duration = c.getFloat(c.getColumnIndexOrThrow(ContentDao.COL_SPRITZ_DURATION));
				String plainText = c.getString(c.getColumnIndexOrThrow(ContentDao.COL_SPRITZ_PLAIN_TEXT));
				int rawWordCount = c.getInt(c.getColumnIndexOrThrow(ContentDao.COL_SPRITZ_RAW_WORD_COUNT));
				
				// convert json to java object
				ByteArrayInputStream bs = new ByteArrayInputStream(sd1);
				InputStreamReader is = new InputStreamReader(bs, "UTF-8");
				JsonReader reader = new JsonReader(is);
				// The sd1 column holds stream 0 and becomes sd0, and the sd2 column holds stream 1
				// and becomes sd1, matching the order in which the save task writes them.
				List<Object> sd0 = deserializeStream(reader);
				is.close();

				ByteArrayInputStream bs2 = new ByteArrayInputStream(sd2);
				InputStreamReader is2 = new InputStreamReader(bs2, "UTF-8");
				JsonReader reader2 = new JsonReader(is2);
				List<Object> sd1List = deserializeStream(reader2);
				is2.close();

				AndroidSpritzTextContainerV2 spritzV2TextContainer = new AndroidSpritzTextContainerV2();
				spritzV2TextContainer.setDuration(duration);
				spritzV2TextContainer.setPlainText(plainText);
				spritzV2TextContainer.setRawWordCount(rawWordCount);
				spritzV2TextContainer.setSd0(sd0);
				spritzV2TextContainer.setSd1(sd1List);
				
				spritzTextContainer = new AndroidSpritzTextContainerWrapper();
				spritzTextContainer.setContentVersionId(contentVersionId);
				spritzTextContainer.setSpritzTextContainer(spritzV2TextContainer);
				
				
			} else {
				// Thrown inside the try, so it is caught below and reported through getThrowable()
				// rather than leaving run().
				throw new RuntimeException("Unknown Spritz Data Format: " + containerFormat);

			}


		} catch (Exception e) {
			throwable = e;
		} finally {
			// c is still null when creating the DAO or running the query throws, so the close is
			// guarded.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Converts the streamed json to a List <br/>
	 * 
	 * if this function is crashing it is likely your spritz text is corrupted in the database
	 */
	public static List<Object> deserializeStream(JsonReader reader)
			throws IOException {
		List<Object> stream = new ArrayList<Object>();
		boolean deserializing = true;

		// Expects a top-level JSON array whose items are integers or strings, e.g. [3,"the",7]
		// becomes the list 3, "the", 7.
		reader.beginArray();

		while (deserializing && reader.hasNext()) {
			JsonToken t = reader.peek();

			switch (t) {
			case NUMBER:
				// nextInt throws for a number that is not whole or does not fit in an int.
				Integer idx = reader.nextInt();
				stream.add(idx);
				break;
			case STRING:
				String token = reader.nextString();
				stream.add(token);
				break;
			case END_ARRAY:
				deserializing = false;
				break;
			// Any other item type, such as an object, a nested array, a boolean or null, aborts
			// the whole parse.
			default:
				throw new RuntimeException(
						"Error in serialized spritz text.  Unexpected token type: " + t);
			}

		}

		reader.endArray();
		reader.close();

		return stream;
	}

}
