/*
 * Holds one row of the older status log as the text stored there: user id, formatted time and
 * status word.
 */
package com.dravetor.imonline;

public class FbFriendHistory {
	private String _uid;
	private String _time;
	private String _status;
	
	public FbFriendHistory(String uid, String time, String status) {
		_uid = uid;
		_time = time;
		_status = status;
	}
	
	public String GetUID(){
		return _uid;
	}
	
	public String getTime() {
		return _time;
	}

	public String getStatus() {
		return _status;
	}		
}
