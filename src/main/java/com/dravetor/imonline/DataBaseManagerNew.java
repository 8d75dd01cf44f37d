/*
 * Holds the same friend status log as DataBaseManager, but in a separate database. Each timestamp
 * is split into integer year, month, day, hour and minute columns, and status is stored as 1 for
 * online and 0 for offline. writeToDataBase breaks a Date into those fields through Calendar.
 * readFromDataBase rebuilds a Date for each row and wraps it in FbFriendHistoryNew.
 * TryImportOldHistory copies every row of the older text-based log into this one through
 * writeToDataBase.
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
import java.util.Calendar;
import java.util.Date;

public class DataBaseManagerNew extends SQLiteOpenHelper {

	static final String dbName = "OnlineFriendsConnectionLogDBNew";
	static final String connectionLogTable = "ConnectionLogTable";
	static final String colID = "UID";
	static final String colDateY = "Year";
	static final String colDateMO = "Month";
	static final String colDateD = "Day";
	static final String colDateH = "Hour";
	static final String colDateMI = "Minutes";
	static final String colStatus = "Status";

	/**
	 * Kept so TryImportOldHistory can open the older database with it.
	 */
	private Context _context;

	private static DataBaseManagerNew _instance = null;

	public static DataBaseManagerNew GetInstance(Context context) {
		if (_instance == null) {
			_instance = new DataBaseManagerNew(context);
		}
		return _instance;
	}

	public DataBaseManagerNew(Context context) {
		super(context, dbName, null, 1);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + connectionLogTable + " (" + colID
				+ " TEXT , " + colDateY + " INTEGER , " + colDateMO
				+ " INTEGER , " + colDateD + " INTEGER , " + colDateH
				+ " INTEGER , " + colDateMI + " INTEGER , " + colStatus
				+ " INTEGER)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + connectionLogTable);
		onCreate(db);
	}

	public void writeToDataBase(String cid, boolean isOnline) {
		// Stamps the row with the current time.
		writeToDataBase(cid, isOnline, new Date());
	}

	public void writeToDataBase(String cid, boolean isOnline, Date date) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(colID, cid);
		cv.put(colStatus, isOnline ? 1 : 0);

		Calendar dateC = Calendar.getInstance();
		dateC.setTime(date);

		cv.put(colDateY, dateC.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so March is stored as 2; readFromDataBase sets the value
		// back unchanged, so writing and reading agree.
		cv.put(colDateMO, dateC.get(Calendar.MONTH));
		cv.put(colDateD, dateC.get(Calendar.DAY_OF_MONTH));
		cv.put(colDateH, dateC.get(Calendar.HOUR_OF_DAY));
		// Seconds are not stored, so times read back are exact only to the minute.
		cv.put(colDateMI, dateC.get(Calendar.MINUTE));

		db.insert(connectionLogTable, null, cv);
		db.close();
	}

	public ArrayList<FbFriendHistoryNew> readFromDataBase(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT " + colID + ", " + colDateY + ", "
				+ colDateMO + ", " + colDateD + ", " + colDateH + ", "
				+ colDateMI + ", " + colStatus + " FROM " + connectionLogTable
				+ " WHERE " + colID + " in(?)",
				new String[] { String.valueOf(uid) });

		ArrayList<FbFriendHistoryNew> ret = new ArrayList<FbFriendHistoryNew>();

		if (cur.moveToFirst()) {
			int colIdxStatus = cur.getColumnIndex(colStatus);
			int colIdxDateY = cur.getColumnIndex(colDateY);
			int colIdxDateMO = cur.getColumnIndex(colDateMO);
			int colIdxDateD = cur.getColumnIndex(colDateD);
			int colIdxDateH = cur.getColumnIndex(colDateH);
			int colIdxDateMI = cur.getColumnIndex(colDateMI);

			do {
				// Fields not set below, such as seconds and milliseconds, keep the values of the
				// moment this instance is created, since getInstance starts from the current time.
				Calendar dateC = Calendar.getInstance();
				dateC.set(Calendar.YEAR, cur.getInt(colIdxDateY));
				dateC.set(Calendar.MONTH, cur.getInt(colIdxDateMO));
				dateC.set(Calendar.DAY_OF_MONTH, cur.getInt(colIdxDateD));
				dateC.set(Calendar.HOUR_OF_DAY, cur.getInt(colIdxDateH));
				dateC.set(Calendar.MINUTE, cur.getInt(colIdxDateMI));

				// Any status above 0 counts as online; inserting at index 0 reverses the cursor
				// order, as in DataBaseManager.
				ret.add(0, new FbFriendHistoryNew(dateC.getTime(), cur
						.getInt(colIdxStatus) > 0));
			} while (cur.moveToNext());
		}
		cur.close();
		db.close();

		return ret;
	}

	public void TryImportOldHistory() {
		try {
			ArrayList<FbFriendHistory> all = DataBaseManager.GetInstance(
					ContextHelper.GetSafeContext(_context))
					.readAllFromDataBase();

			// Each old row becomes one new row; nothing checks for rows already present, so
			// running the import twice inserts every row twice.
			for (FbFriendHistory fbFriendHistory : all) {
				// The status text matches "online" regardless of case; any other text is recorded
				// as offline.
				boolean isOnline = fbFriendHistory.getStatus().toLowerCase()
						.equals("online");
				try {
					// Parses with the pattern DataBaseManager formats with; a row that fails here
					// is logged and skipped while the loop goes on.
					Date dateO = (new SimpleDateFormat("dd MMM yyyy HH:mm"))
							.parse(fbFriendHistory.getTime());
					writeToDataBase(fbFriendHistory.GetUID(), isOnline, dateO);
				} catch (Exception ex) {
					DBLogger.e(Session.GetLogTag(), "Error importing history",
							ex);
				}
			}

		} catch (Exception ex) {
			// Reached if reading the old database fails or an exception escapes the per-row
			// handling; either ends the import.
			DBLogger.e(Session.GetLogTag(), "Error importing history", ex);
		}
	}

}
