/*
 * Holds app-wide static state: the signed-in user's uid, the cached list of selected friends, the
 * friends currently marked online, group expansion flags and a reference to the main activity. get
 * loads the selected list once from the "listSaver" preferences under the user's uid. set,
 * addFriend and removeFriend each write the whole list back under that stored uid, so get must run
 * first to set currentUser. disconnectUser drops the cache, so the next get reloads it.
 */
package com.dravetor.imonline;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravetor.facebook.FacebookApplicationMetadata;
import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.friends.OnlinePresence;

import java.util.ArrayList;

public class ListSaver {
	private static Context mainContext;
	private static ArrayList<FBFriend> selectedFriends = null;
	/**
	 * Friends currently marked online. ForgroundService adds and removes entries as presence
	 * changes, and contains and remove match entries through FBFriend's equals.
	 */
	private static ArrayList<FBFriend> friendsThatNotify = new ArrayList<FBFriend>();
	private static String currentUser;
	/**
	 * Changed only by the two FromSelectedFriendsList methods. A position may be added more than
	 * once, and removal takes out one occurrence.
	 */
	private static ArrayList<Integer> positions = new ArrayList<Integer>();
	private static MainActivity _elena;
	private static boolean _activeActivity = false;
	public static boolean _isOnlinesExpanded = true;
	public static boolean _isOfflinesExpanded = true;
	public static boolean _isTodayExpanded = true;
	public static boolean _isYesterdayExpanded = true;
	public static boolean _isThisWeekExpanded = true;
	private static FacebookApplicationMetadata _applicationMetadata = 
		new FacebookApplicationMetadata(
				"YOUR_FACEBOOK_APP_ID", 
				new String[] {"offline_access", "friends_about_me", "friends_online_presence", "user_online_presence", "friends_photos", "friends_relationships", "xmpp_login"});
	
	public static void setElena(MainActivity elena) {
		_elena = elena;
	}
	
	public static MainActivity getElena() {
		return _elena;
	}
	
	public static String getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * Leaves the preferences untouched, so the stored list is reloaded when that uid calls get
	 * again.
	 */
	public static void disconnectUser() {
		ListSaver.currentUser = null;
		ListSaver.selectedFriends = null;
		friendsThatNotify.clear();
	}
	
	/**
	 * Returns the cached list whenever one exists and then ignores context and userUid. A new uid
	 * takes effect only after disconnectUser.
	 */
	public static ArrayList<FBFriend> get(Context context, String userUid) {
		if (ListSaver.selectedFriends != null) {
			return ListSaver.selectedFriends;
		}

		mainContext = context;
		ListSaver.currentUser = userUid;
		
		ListSaver.selectedFriends = new ArrayList<FBFriend>();

		SharedPreferences prefs = context.getSharedPreferences("listSaver", Context.MODE_PRIVATE);
		
		// Stored as "name##uid##picUrl" entries separated by ';'
		if (prefs.contains(userUid)) {
			String strSelectedFriends = prefs.getString(currentUser, "");
			
			// An empty stored string means an empty saved list, and get then returns an empty
			// list, not null.
			if ( ! strSelectedFriends.equals("")) {
				String[] friends = strSelectedFriends.split(";");
				
				for (int i = 0; i < friends.length; i++) {
					// The -1 limit keeps trailing empty fields, so "x##42##" gives three fields
					// with an empty picture url instead of two.
					String[] friendFields = friends[i].split("##", -1);
					ListSaver.selectedFriends.add(new ChatFBFriend(friendFields[0], friendFields[1], friendFields[2], OnlinePresence.Offline));
				}
			}
		}	

		return ListSaver.selectedFriends;
	}
	
	public static ArrayList<Integer> getPositions() {
		return positions;
	}
	
	/**
	 * context and userUid are not stored. The write goes under the uid set by the first get.
	 */
	public static void set(ArrayList<FBFriend> friendsList, Context context, String userUid) {
		ListSaver.selectedFriends = friendsList;
		
		saveFriends(context);
	}
	
	public static void addFriend(FBFriend friend, Context context) {
		ListSaver.selectedFriends.add(friend);
		saveFriends(context);
	}
	
	
	public static void removeFriend(FBFriend friend, Context context) {
		ListSaver.selectedFriends.remove(friend);
		saveFriends(context);
	}
	
	
	private static void saveFriends(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("listSaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(currentUser, getSelectedFriendsString());
		editor.commit();
	}
	
	/**
	 * Produces the format that get parses. For example, two friends give "a##1##u1;b##2##u2", and
	 * an empty list gives "".
	 */
	private static String getSelectedFriendsString() {
		String strfriends = "";
		
		for (int i = 0; i < ListSaver.selectedFriends.size(); i++) {
			FBFriend friend = ListSaver.selectedFriends.get(i);
			
			if (i > 0) {
				strfriends += ";";
			}
			 
			strfriends += friend.GetName() + "##" + friend.GetUid() + "##" + friend.GetPicSquareUrl();
		}

		return strfriends;
	}
	
	public static void removeFriendFromSelectedFriendsList(Context context, int position) {
		positions.add(position);
	}
	
	public static void addFriendFromSelectedFriendsList(Context context, int position) {
		positions.remove(Integer.valueOf(position));
	}
	
	/**
	 * Casts the context that get first received, which throws ClassCastException if that context
	 * was not a MainActivity.
	 */
	public static MainActivity getContext() {
		return (MainActivity)ListSaver.mainContext;
	}
	
	
	public static FacebookApplicationMetadata GetApplicationMetadata() {
		return _applicationMetadata;
	}


	public static void addFriendThatNotify(FBFriend selectedFriend) {
		ListSaver.friendsThatNotify.add(selectedFriend);
	}
	
	public static void removeFriendThatNotify(FBFriend selectedFriend) {
		ListSaver.friendsThatNotify.remove(selectedFriend);
	}
	
	public static ArrayList<FBFriend> getFriendsThatNotify() {
		return ListSaver.friendsThatNotify;
	}

	public static void activeActivity(boolean b) {
		_activeActivity = b;		
	}
	
	public static boolean getActiveActivity() {
		return _activeActivity;		
	}
}
