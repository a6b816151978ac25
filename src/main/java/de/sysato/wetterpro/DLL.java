/*
 * Each public method opens the database, does its work and closes it again, so no connection is
 * held between calls and any method may be called first. open also creates the three tables when
 * they are missing, so a fresh install needs no setup step. SynchronizeData reads the old database
 * and writes through SaveData, which opens and closes the store once per row.
 */
package de.sysato.wetterpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's SQLite store: key/value pairs in the tables "generaldata", "premium" and
 * "localstorage" of the database "wetterpro.db".
 * The previous version kept the site's localStorage in the database "wetter.db", one table
 * "localstorage" (key TEXT, value TEXT); SynchronizeData moves it into this store.
 */
public class DLL
{
	static final String DB_NAME = "wetterpro.db";
	static final String OLD_DB_NAME = "wetter.db";
	private static final String[] TABLES = {"generaldata", "premium", "localstorage"};

	Context context;

	public DLL(Context context)
	{
		this.context = context;
	}

	private SQLiteDatabase open()
	{
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		for (String table : TABLES)
		{
			// Making key the primary key is what lets CONFLICT_REPLACE in SaveData overwrite the
			// existing row instead of adding a second one.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
		}
		return db;
	}

	/** Saves the value under the key, replacing an earlier one. */
	public void SaveData(String key, String value, String table)
	{
		SQLiteDatabase db = open();
		try
		{
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			// The table name is not checked here; it has to be one of the tables that open
			// created.
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		finally
		{
			db.close();
		}
	}

	/** The value saved under the key, or null. */
	public String RetrieveData(String key, String table)
	{
		SQLiteDatabase db = open();
		try
		{
			Cursor c = db.query(table, new String[] {"value"}, "key=?", new String[] {key}, null, null, null);
			try
			{
				// A row whose value is NULL also yields null, so callers can't tell it apart from
				// a missing key.
				return c.moveToFirst() ? c.getString(0) : null;
			}
			finally
			{
				c.close();
			}
		}
		finally
		{
			db.close();
		}
	}

	public void RemoveData(String key, String table)
	{
		SQLiteDatabase db = open();
		try
		{
			db.delete(table, "key=?", new String[] {key});
		}
		finally
		{
			db.close();
		}
	}

	/** Whether the previous version's database is on the device. */
	public boolean isOldDbAvailable()
	{
		return context.getDatabasePath(OLD_DB_NAME).exists();
	}

	/**
	 * Moves the previous version's data into this store, deletes the old database and marks the
	 * first start as done, so the update prompt does not come back.
	 */
	public void SynchronizeData()
	{
		SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath(OLD_DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try
		{
			Cursor c = old.query("localstorage", new String[] {"key", "value"}, null, null, null, null, null);
			while (c.moveToNext())
			{
				SaveData(c.getString(0), c.getString(1), "localstorage");
			}
			c.close();
		}
		finally
		{
			old.close();
		}
		// The old database is deleted only after every row was copied. An exception while copying
		// leaves both the old database and the flag untouched, so the move can run again.
		context.deleteDatabase(OLD_DB_NAME);
		SaveData("isFirstTime", "true", "generaldata");
	}
}
