/*
 * Serializes a container's two token streams to JSON and stores them, with duration, plain text
 * and word count, as one cache row under cacheId. run() turns streams 0 and 1 into JSON arrays
 * with serializeStream and checks that the format id is the V2 one. It then casts the container to
 * AndroidSpritzTextContainerV2 and passes everything to ContentDao.insert, which overwrites a row
 * that already has the same key. Callers run the task and then read getThrowable().
 */
package com.brirevik.android.sdk.caching;

import android.content.Context;
import android.util.JsonWriter;

import com.brirevik.android.sdk.data.ContentDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class CacheSaveContentTask implements Runnable {

	private final AndroidSpritzTextContainerWrapper wrapper;
	private final String cacheId;
	/**
	 * Set only for an IOException; runtime exceptions, including the unsupported format error,
	 * propagate out of run().
	 */
	private Throwable throwable;
	
	private Context context;

	public CacheSaveContentTask(Context context, String cacheId, AndroidSpritzTextContainerWrapper container) {
		this.wrapper = container;
		this.cacheId = cacheId;
		this.context = context;
	}

	public Throwable getThrowable() {
		return this.throwable;
	}

	/**
	 * Converts the given stream back into a json array
	 */
	public static String serializeStream(List<Object> stream) throws IOException {
		StringWriter streamJSON = new StringWriter();
		JsonWriter writer = new JsonWriter(streamJSON);

		writer.beginArray();

		// Each token must be an Integer or a String, e.g. the list 5, "word" becomes [5,"word"]. A
		// null element fails at getClass() with a NullPointerException.
		for (Object t : stream) {
			if (t instanceof Integer) {
				writer.value((Integer) t);
			}

			else if (t instanceof String) {
				writer.value((String) t);
			}

			else {
				throw new RuntimeException("Unsupported token type: "
						+ t.getClass().getSimpleName());
			}
		}
		

		writer.endArray();
		writer.close();

		return streamJSON.toString();

	}

	/**
	 * Serializes the content and saves it to the database
	 */
	public void run() {
		try{
		ContentDao contentDao = new ContentDao(
				SpritzSDKDbHelper.getInstance(context)
				.getWritableDatabaseWrapper());
		
		
		SpritzTextContainer spritzTextContainer = wrapper.getSpritzTextContainer();
		
		// converts the list to a json array
		String sd1 = serializeStream(spritzTextContainer.getStream(0));
		String sd2 = serializeStream(spritzTextContainer.getStream(1));
		
		// if it is a spritz format that is not supported
		if (!spritzTextContainer.getFormatId().equals(SpritzTextContainerV2.FORMAT_ID)) {
			throw new RuntimeException("Spritz format not supported");
		}
		
		
		// The cast depends on the format check above; a V2 format id is taken to mean the object
		// is an AndroidSpritzTextContainerV2.
		AndroidSpritzTextContainerV2 androidSpritzTextContainerV2 = (AndroidSpritzTextContainerV2)spritzTextContainer;
			
		// The JSON strings are stored as UTF-8 bytes, the same charset the retrieve task decodes
		// them with.
		contentDao.insert( 
				cacheId, 
				wrapper.getContentVersionId(), 
				spritzTextContainer.getFormatId(), 
				sd1.getBytes("UTF-8"), 
				sd2.getBytes("UTF-8"), 
				androidSpritzTextContainerV2.getDuration(), 
				androidSpritzTextContainerV2.getPlainText(),
				androidSpritzTextContainerV2.getRawWordCount()
				);
			
		}
		catch(IOException e){
			this.throwable = e;
		}
	}

}
