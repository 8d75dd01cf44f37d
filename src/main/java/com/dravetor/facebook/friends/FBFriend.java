/*
 * Holds one friend's name, uid and square picture URL, of which only the uid is required.
 */
package com.dravetor.facebook.friends;

public class FBFriend {
	private String _name;
	public String GetName() {
		return _name;
	}

	private String _uid;
	public String GetUid() {
		return _uid;
	}

	private String _pic_square_url;
	public String GetPicSquareUrl() {
		return _pic_square_url;
	}
	
	/**
	 * True only when the full constructor is used; the uid-only constructor leaves name and
	 * picture URL null, and toString then prints the name as null.
	 */
	private boolean _isLoaded = false;
	public boolean IsLoaded() {
		return _isLoaded;
	}
	
	public boolean isChaked = false;
	
	public FBFriend(String uid) {
		_uid = uid;
	}
	
	public FBFriend(String name, String uid, String pic_square_url) {
		_name = name;
		_uid = uid;
		_pic_square_url = pic_square_url;
		_isLoaded = true;
	}
	
	@Override	
	public String toString() {
		return GetName() + " [" + GetUid() + "]";
	}
}
