/*
 * Keeps a log of friend status changes in a SQLite table whose user id, time and status columns
 * are all text. One shared instance comes from GetInstance. writeToDataBase stamps each row with
 * the current time, formatted as text. The count methods log any error and then return 0, and the
 * read methods turn rows into FbFriendHistory objects. DataBaseManagerNew reads every row through
 * readAllFromDataBase to import them.
 */
package com.dravetor.imonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataBaseManager extends SQLiteOpenHelper {

	static final String dbName = "OnlineFriendsConnectionLogDB";
	static final String connectionLogTable = "ConnectionLogTable";
	static final String colID = "UID";
	static final String colTime = "Time";
	static final String colStatus = "Status";

	/**
	 * Created on the first GetInstance call and kept from then on; later calls reuse it and ignore
	 * their context argument.
	 */
	private static DataBaseManager _instance = null;

	public static DataBaseManager GetInstance(Context context) {
		if (_instance == null) {
			_instance = new DataBaseManager(context);
		}
		return _instance;
	}

	public DataBaseManager(Context context) {
		// Schema version 2; a database file created at a lower version goes through onUpgrade.
		super(context, dbName, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + connectionLogTable + " ("
				+ colID + " TEXT , " + colTime + " TEXT , " + colStatus
				+ " TEXT)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table with all its rows and recreates it empty, so no logged rows
		// survive a version change.
		db.execSQL("DROP TABLE IF EXISTS " + connectionLogTable);
		onCreate(db);
	}

	public int GetRecordsCount() {
		int res = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT count(*) FROM "
					+ connectionLogTable, new String[] {});
			if (cur.moveToFirst()) {
				res = cur.getInt(0);
			}
			cur.close();
		} catch (Exception ex) {
			DBLogger.e(Session.GetLogTag(), "Error getting total records count",
					ex);
		}
		return res;
	}

	public int GetUserRecordsCount(String uid) {
		int res = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT count(*) FROM "
					+ connectionLogTable + " WHERE " + colID + " in(?)",
					new String[] { String.valueOf(uid) });
			if (cur.moveToFirst()) {
				res = cur.getInt(0);
			}
			cur.close();
		} catch (Exception ex) {
			DBLogger.e(Session.GetLogTag(),
					"Error getting records count for " + uid, ex);
		}
		return res;
	}

	public void writeToDataBase(String cid, String status) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(colID, cid);
		cv.put(colStatus, status);
		// The pattern abbreviates the month in the default locale; DataBaseManagerNew parses these
		// strings back with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
		Date date = new Date();
		cv.put(colTime, sdf.format(date));
		db.insert(connectionLogTable, null, cv);
		// Closing after each insert works because the helper reopens the database on the next get
		// call.
		db.close();
	}

	public ArrayList<FbFriendHistory> readFromDataBase(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT " + colID + ", " + colTime + ", "
				+ colStatus + " FROM " + connectionLogTable + " WHERE " + colID
				+ " in(?)", new String[] { String.valueOf(uid) });

		ArrayList<FbFriendHistory> ret = new ArrayList<FbFriendHistory>();

		if (cur.moveToFirst()) {
			int colIdxTime = cur.getColumnIndex(colTime);
			int colIdxStatus = cur.getColumnIndex(colStatus);
			do {
				// Inserting at index 0 reverses the order the cursor yields, e.g. rows A, B, C
				// come back as C, B, A; the query has no ORDER BY.
				ret.add(0, new FbFriendHistory(uid, cur.getString(colIdxTime), cur
						.getString(colIdxStatus)));
			} while (cur.moveToNext());
		}
		cur.close();
		db.close();

		return ret;
	}

	public ArrayList<FbFriendHistory> readAllFromDataBase() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT " + colID + ", " + colTime + ", "
				+ colStatus + " FROM " + connectionLogTable, new String[] {});

		ArrayList<FbFriendHistory> all = new ArrayList<FbFriendHistory>();

		if (cur.moveToFirst()) {

			int colIdxID = cur.getColumnIndex(colID);
			int colIdxTime = cur.getColumnIndex(colTime);
			int colIdxStatus = cur.getColumnIndex(colStatus);
			do {
				// Same reversal as readFromDataBase, but across all users and carrying each row's
				// own UID.
				all.add(
						0,
						new FbFriendHistory(cur.getString(colIdxID), cur
								.getString(colIdxTime), cur.getString(colIdxStatus)));
			} while (cur.moveToNext());
		}
		cur.close();

		db.close();
		return all;
	}
}
