/*
 * Extends a friend record with an online-presence value that can be replaced after construction.
 * IsOnline counts Active and Idle as online, and also a null presence, because it only compares
 * against Offline.
 */
package com.dravetor.facebook.friends;

public class ChatFBFriend extends FBFriend {
	private OnlinePresence _onlinePresence;
	
	public ChatFBFriend(String name, String uid, String pic_square_url, OnlinePresence onlinePresence) {
		super(name, uid, pic_square_url);
		_onlinePresence = onlinePresence;
	}
	
	public ChatFBFriend(String uid, OnlinePresence onlinePresence) {
		super(uid);
		_onlinePresence =  onlinePresence;
	}
	
	public OnlinePresence GetOnlinePresence() { return _onlinePresence; }
	
	public void SetOnlinePresence(OnlinePresence onlinePresence) {
		_onlinePresence = onlinePresence;
	}
	
	public boolean IsOnline() {
		return _onlinePresence != OnlinePresence.Offline; 
	}
}
