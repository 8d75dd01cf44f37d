/*
 * Copies each log call to logcat and, once Initialize has run, also stores it as a row in a SQLite
 * table with a timestamp, tag, level name and message. Each static level method passes a fixed
 * level string to WriteToDataBase, then forwards to android.util.Log. One shared instance, created
 * by Initialize, holds the database. Calls made before Initialize reach only logcat.
 */
package com.dravetor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBLogger extends SQLiteOpenHelper
{

	/**
	 * Set once by Initialize; while null, database writes are skipped.
	 */
	private static DBLogger _instance;
	private static String LOG_TABLE_NAME = "Logs";
	private static String TAG_COLUMN_NAME = "Tag";
	private static String LOG_LEVEL_COLUMN_NAME = "LogLevel";
	private static String TIME_STAMP_COLUMN_NAME = "Time";
	private static String MESSAGE_COLUMN_NAME = "Message";

	public static void Initialize(Context context)
	{
		// Repeated calls keep the first instance, so later contexts are ignored.
		if (_instance == null)
		{
			_instance = new DBLogger(context);
		}
	}

	public DBLogger(Context context)
	{
		// Schema version 3; raising it makes onUpgrade run on existing databases.
		super(context, "Dravetor.Logger",
				null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE "
				+ LOG_TABLE_NAME
				+ " (_id integer primary key autoincrement, "
				+ TIME_STAMP_COLUMN_NAME + " DATE , "
				+ TAG_COLUMN_NAME + " TEXT , "
				+ LOG_LEVEL_COLUMN_NAME + " TEXT , "
				+ MESSAGE_COLUMN_NAME + " TEXT)"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// When the version rises, stored rows are dropped and the table is rebuilt rather than
		// migrated.
		db.execSQL("DROP TABLE IF EXISTS "
				+ LOG_TABLE_NAME);
		onCreate(db);
	}

	public static void v(String tag, String message)
	{
		WriteToDataBase(tag, "Verbose", message);
		android.util.Log.v(tag, message);
	}

	public static void d(String tag, String message)
	{
		WriteToDataBase(tag, "Debug", message);
		android.util.Log.d(tag, message);
	}

	public static void i(String tag, String message)
	{
		WriteToDataBase(tag, "Info", message);
		android.util.Log.i(tag, message);
	}

	public static void w(String tag, String message)
	{
		WriteToDataBase(tag, "Warn", message);
		android.util.Log.w(tag, message);
	}

	public static void e(String tag, String message)
	{
		WriteToDataBase(tag, "Error", message);
		android.util.Log.e(tag, message);
	}

	public static void e(String tag, Throwable ex)
	{
		// The empty message makes the three-argument overload store only the exception text and
		// stack.
		e(tag, "", ex);
	}

	public static void e(String tag, String message, Throwable ex)
	{
		String errorMessage;
		// For message "Sync" and exception message "timeout", the stored text is
		// "Sync\r\ntimeout", followed by one "\r\n"-prefixed line per stack frame.
		if (message.length() > 0)
		{
			errorMessage = message + "\r\n" + ex.getMessage();
		} else
		{
			errorMessage = ex.getMessage();
		}
		StackTraceElement[] stackTraceElements = ex.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++)
		{
			errorMessage += "\r\n" + stackTraceElements[i].toString();
		}
		WriteToDataBase(tag, "Error", errorMessage);
		android.util.Log.e(tag, message, ex);
	}

	public static void f(String tag, String message)
	{
		WriteToDataBase(tag, "Fatal", message);
		// The Fatal level goes to logcat through wtf.
		android.util.Log.wtf(tag, message);
	}

	/**
	 * Stores one row with the time, tag, level and message. Before Initialize there is no
	 * database, and messages only go to logcat.
	 */
	private static void WriteToDataBase(String tag, String logLevel, String message)
	{
		if (_instance == null)
		{
			return;
		}
		ContentValues values = new ContentValues();
		// Stored as local-time text at second precision; a new formatter is built on each call.
		values.put(TIME_STAMP_COLUMN_NAME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put(TAG_COLUMN_NAME, tag);
		values.put(LOG_LEVEL_COLUMN_NAME, logLevel);
		values.put(MESSAGE_COLUMN_NAME, message);
		// The first write opens or creates the database, which runs onCreate.
		_instance.getWritableDatabase().insert(LOG_TABLE_NAME, null, values);
	}
}
