/*
 * Checks that DBLogger only writes to logcat before Initialize, and that afterwards each call adds
 * a row to the Logs table of the "Dravetor.Logger" database with time, tag, level name and
 * message.
 */
package com.dravetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class DBLoggerTest {

	@Test
	public void afterInitializeEachCallWritesARowWithItsLevelTagAndMessage() throws Exception {
		AppTests.resetStatics();
		Context app = RuntimeEnvironment.getApplication();
		File file = app.getDatabasePath("Dravetor.Logger");
		DBLogger.d("before", "logcat alone");
		// Before Initialize no database file is created.
		assertFalse(file.exists());

		DBLogger.Initialize(app);
		DBLogger.d("Tag1", "a debug line");
		DBLogger.e("Tag2", "it broke", new IllegalStateException("bad state"));

		// Opened read-only so the check cannot change what the logger wrote.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Ordering by _id gives insertion order, debug row first.
		try (Cursor rows = db.rawQuery("SELECT Time, Tag, LogLevel, Message FROM Logs ORDER BY _id", null)) {
			assertEquals(2, rows.getCount());
			rows.moveToFirst();
			// Time is stored as text in the form yyyy-MM-dd HH:mm:ss.
			assertTrue(rows.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertEquals("Tag1", rows.getString(1));
			assertEquals("Debug", rows.getString(2));
			assertEquals("a debug line", rows.getString(3));
			rows.moveToNext();
			assertEquals("Error", rows.getString(2));
			// The error row joins the message, the exception's message and its stack trace with
			// CRLF, so the trace includes this test method.
			assertTrue(rows.getString(3).startsWith("it broke\r\nbad state\r\n"));
			assertTrue(rows.getString(3).contains("DBLoggerTest.afterInitializeEachCallWritesARowWithItsLevelTagAndMessage"));
		} finally {
			db.close();
		}
	}
}
