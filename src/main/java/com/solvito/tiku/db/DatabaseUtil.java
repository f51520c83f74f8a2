package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * Local database of recorded live lessons, one row per vod id with its status and local path.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	private static final String TABLE = "livevod";

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (vodid TEXT PRIMARY KEY, status TEXT, localpath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The stored row, or a LiveVod with empty fields when none is stored. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "status", "localpath" }, "vodid = ?",
				new String[] { vodId }, null, null, null);
		if (c.moveToFirst()) {
			vod.status = c.getString(0);
			vod.localPath = c.getString(1);
		}
		c.close();
		return vod;
	}

	/** Stores the bean's status and local path for vodId, inserting the row when there is none. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodid", vodId);
		values.put("status", vod.status);
		values.put("localpath", vod.localPath);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
