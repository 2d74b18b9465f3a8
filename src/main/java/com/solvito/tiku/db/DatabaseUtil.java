package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database, tiku.db. The lesson screens add a live_vod row before they ask for a
 * download; the download service keeps its status and local path there.
 */
public class DatabaseUtil
{
	private final SQLiteDatabase db;

	public DatabaseUtil(Context context)
	{
		db = new SQLiteOpenHelper(context, "tiku.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		}.getWritableDatabase();
	}

	/** The row of that vodId, or null where there is none. */
	public LiveVod queryByVodId(String vodId)
	{
		Cursor cursor = db.query("live_vod", new String[] { "status", "localPath" },
				"vodId = ?", new String[] { vodId }, null, null, null);
		try
		{
			if (!cursor.moveToFirst())
				return null;
			LiveVod vod = new LiveVod();
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
			return vod;
		}
		finally
		{
			cursor.close();
		}
	}

	public void UpdateVodId(LiveVod vod, String vodId)
	{
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		db.update("live_vod", values, "vodId = ?", new String[] { vodId });
	}
}
