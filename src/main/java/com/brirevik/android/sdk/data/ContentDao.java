/*
 * Keeps cached content rows in the content table, keyed by a unique hash id, and lets the cache be
 * limited by size. insert writes a row or, if that hash id already exists, overwrites it.
 * selectByHashId stamps the last retrieved date before returning the row, so each read counts as a
 * use. Each row records the byte size of its two data blobs; getDatabaseSize sums these sizes, and
 * reduceBySize uses them to delete the least recently retrieved rows first. Dates are stored as
 * yyyy-MM-dd HH:mm:ss text, so an ascending text sort is also an oldest-first sort.
 */
package com.brirevik.android.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.brirevik.android.sdk.tracking.db.SQLiteDatabaseWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentDao extends BaseDao {
	private static Logger logger = LoggerFactory.getLogger(ContentDao.class);

	public static final String TABLE = "content";

	public static final String COL_ID = "_id";
	public static final String COL_CONTAINER_FORMAT = "container_format";
	public static final String COL_CREATED_DATE = "created_date";
	public static final String COL_HASH_ID = "spritz_hash_id";
	public static final String COL_CONTENT_VERSION_ID = "content_version_id";
	public static final String COL_SPRITZ_SD1_DATA = "spritz_sd1_data";
	public static final String COL_SPRITZ_SD2_DATA = "spritz_sd2_data";
	public static final String COL_SPRITZ_DURATION = "duration";
	public static final String COL_SPRITZ_PLAIN_TEXT = "plain_text";
	public static final String COL_SPRITZ_RAW_WORD_COUNT = "raw_word_count";

	public static final String COL_LAST_RETRIEVED_DATE = "last_retrieved_data";
	public static final String COL_SPRITZ_TEXT_SIZE = "spritz_text_size";

	/**
	 * The unique constraint on the hash id column is what makes insert fall back to an update when
	 * a key is repeated.
	 */
	public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE + " ( "
			+ COL_ID + " integer primary key, "
			+ COL_CONTAINER_FORMAT + " text not null, "
			+ COL_CREATED_DATE + " text not null, "
			+ COL_HASH_ID  + " text not null unique, "
			+ COL_CONTENT_VERSION_ID + " text not null, "
			+ COL_LAST_RETRIEVED_DATE + " text not null, "
			+ COL_SPRITZ_PLAIN_TEXT + " text,"
			+ COL_SPRITZ_DURATION + " text not null,"
			+ COL_SPRITZ_RAW_WORD_COUNT + " integer not null,"
			+ COL_SPRITZ_SD1_DATA + " blob not null, "
			+ COL_SPRITZ_SD2_DATA + " blob not null, "
			+ COL_SPRITZ_TEXT_SIZE + " integer not null )";

	public ContentDao(SQLiteDatabaseWrapper db) {
		super(db);
	}

	@Override
	protected String getIdColumn() {
		return COL_ID;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getTable() {
		return TABLE;
	}

	@Override
	public String getCreateStatement() {
		return CREATE_STATEMENT;
	}

	/** Deletes all items in the cache **/
	public boolean deleteAll() {
		// Returns true when at least one row was removed, and false for a table that was already
		// empty.
		return getDb().delete(TABLE, null, null) > 0;
	}

	public boolean deleteByHashId(String hashId) {
		return getDb().delete(TABLE, COL_HASH_ID + "= ?", new String[] { hashId }) > 0;
	}

	public long getDatabaseSize() {
		// Sums the stored blob sizes of all rows, not the size of the database file.
		String sql = "SELECT SUM(" + COL_SPRITZ_TEXT_SIZE + ") FROM " + TABLE;
		Cursor cursor = getDb().rawQuery(TABLE, sql);
		int dbSize;
		if (cursor.moveToFirst()) {
			dbSize = cursor.getInt(0);
		} else {
			dbSize = 0;
		}
		cursor.close();
		return dbSize;
	}

	public boolean insert(String hashId, String contentVersionId, String containerFormat, byte[] sd1, byte[] sd2, float duration, String plainText, int rawWordCount) {

		// The fixed-width fields of this pattern make text order match time order for both date
		// columns.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		final ContentValues values = new ContentValues(8);
		values.put(COL_CONTAINER_FORMAT, containerFormat);
		values.put(COL_HASH_ID, hashId);
		values.put(COL_CONTENT_VERSION_ID, contentVersionId);
		values.put(COL_SPRITZ_SD1_DATA, sd1);
		values.put(COL_SPRITZ_SD2_DATA, sd2);
		values.put(COL_CREATED_DATE, df.format(new Date()));
		values.put(COL_LAST_RETRIEVED_DATE, df.format(new Date()));
		// The size is the sum of both blob lengths, e.g. 300 + 200 bytes gives 500;
		// getDatabaseSize and reduceBySize rely on it.
		values.put(COL_SPRITZ_TEXT_SIZE, sd1.length + sd2.length);
		values.put(COL_SPRITZ_RAW_WORD_COUNT, rawWordCount);		
		values.put(COL_SPRITZ_DURATION, duration);
		values.put(COL_SPRITZ_PLAIN_TEXT, plainText);
		
		
		boolean result;
		try {
			// A repeated hash id violates the unique column and throws SQLiteConstraintException.
			// The existing row is then updated with all values, including a new created date, and
			// the result is true only if exactly one row changed.
			getDb().insertOrThrow(TABLE, null, values);
			result = true;
		} catch (SQLiteConstraintException e) {
			result = (getDb().update(TABLE, values, COL_HASH_ID +  " = ?", new String[] { hashId }) == 1);
		}
		return result;
	}

	public Cursor selectAllDateAscending() {
		String[] projection = { COL_HASH_ID, COL_CONTAINER_FORMAT,
				COL_SPRITZ_TEXT_SIZE, COL_LAST_RETRIEVED_DATE, COL_SPRITZ_DURATION, COL_SPRITZ_PLAIN_TEXT, COL_SPRITZ_RAW_WORD_COUNT };

		// Oldest retrieval first, so reduceBySize removes rows in least recently retrieved order.
		String sortOrder = COL_LAST_RETRIEVED_DATE + " ASC";

		return getDb().query(TABLE, projection, null, null, null, null,
				sortOrder);
	}

	public String[] selectAllHashId() {
		String[] projection = { COL_HASH_ID };

		Cursor c = getDb().query(TABLE, projection, null, null);
		// On an empty table the cursor is already after the last row, so the loop is skipped and
		// an empty array is returned.
		c.moveToFirst();

		ArrayList<String> itemsInCache = new ArrayList<String>();

		// iterate through all values, adding the keys to the list
		while (!c.isAfterLast()) {
			itemsInCache.add(c.getString(0));
			c.moveToNext();
		}
		c.close();

		String[] arrItemsInCache = itemsInCache.toArray(new String[itemsInCache
		                                                           .size()]);
		return arrItemsInCache;
	}

	/**
	 * Projection used by selectByHashId; it leaves out the text size column.
	 */
	private static final String[] ALL = {
		 COL_ID,
		 COL_CONTAINER_FORMAT,
		 COL_CREATED_DATE,
		 COL_HASH_ID,
		 COL_CONTENT_VERSION_ID,
		 COL_LAST_RETRIEVED_DATE,
		 COL_SPRITZ_SD1_DATA,
		 COL_SPRITZ_DURATION,
		 COL_SPRITZ_RAW_WORD_COUNT,
		 COL_SPRITZ_PLAIN_TEXT,
		 COL_SPRITZ_SD2_DATA
      };

	/**
	 * Selects by the given hashId, updating its last retrieved date first
	 */
	public Cursor selectByHashId(String hashId){
		
		ContentValues values = new ContentValues(1);
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   values.put(ContentDao.COL_LAST_RETRIEVED_DATE, df.format(new Date()));
		   // The date is written before the query, so the row counts as recently used even if the
		   // caller then fails to read it. An unknown hash id updates nothing, and the query
		   // returns an empty cursor.
		   getDb().update(
		                ContentDao.TABLE, 
		                values, 
		                ContentDao.COL_HASH_ID + " = ?", 
		                new String[] { hashId });
		   
		   return getDb().query(
	                ContentDao.TABLE,
	                ALL,
	                ContentDao.COL_HASH_ID + " = ?",
	                new String[] {hashId});
	}

	public void reduceBySize(long reduceBy) {
		Cursor c = selectAllDateAscending();

		c.moveToFirst();

		// counter for size deleted
		long cacheReducedByAmount = 0;

		// Keys are collected and the cursor is closed before any delete, so no row is removed
		// while the cursor is open.
		ArrayList<String> cacheIdsToDelete = new ArrayList<String>();
		// Whole rows are removed until the freed total reaches reduceBy, so the total can
		// overshoot. With sizes 400, 300 and 500 (oldest first) and reduceBy 600, the loop
		// continues after 400 and stops at 700, removing two rows. A zero or negative reduceBy
		// removes nothing.
		while (cacheReducedByAmount < reduceBy	&& !c.isAfterLast()) {
			int textSize = c.getInt(c.getColumnIndex(ContentDao.COL_SPRITZ_TEXT_SIZE));
			String key = c.getString(c.getColumnIndex(ContentDao.COL_HASH_ID));

			cacheReducedByAmount += textSize;
			cacheIdsToDelete.add(key);

			c.moveToNext();
		}
		c.close();

		for (String cacheId : cacheIdsToDelete) {
			deleteByHashId(cacheId);
		}
	}

}
