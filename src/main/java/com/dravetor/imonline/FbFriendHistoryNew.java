/*
 * Holds one status change read from the newer log as a Date and an online flag; getTime and
 * getDateString format that Date in the default locale.
 */
package com.dravetor.imonline;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FbFriendHistoryNew {
	private Date _date;
	private boolean _isOnline;

	public FbFriendHistoryNew(Date date, boolean isOnline) {
		_isOnline = isOnline;
		_date = date;
	}

	public String getTime() {
		return (new SimpleDateFormat("HH:mm")).format(_date);
	}

	public String getDateString() {
		return (new SimpleDateFormat("dd MMM yyyy")).format(_date);
	}

	public boolean getIsOnline() {
		return _isOnline;
	}

	public Date getDate() {
		return _date;
	}
}
