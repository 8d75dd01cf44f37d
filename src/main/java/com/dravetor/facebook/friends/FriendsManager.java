/*
 * Loads the signed-in user's friends by running an FQL query inside an AsyncTask, and keeps friend
 * thumbnails in an in-memory cache. A static entry point picks the task subclass, fills the uid
 * filter into the query and starts the task. doInBackground parses each row into a FBFriend or
 * ChatFBFriend and returns the list or a FacebookAdapterError, and onPostExecute passes that to
 * the caller's dispatcher. GetFriends and its task share a static pending flag, so only one such
 * load runs at a time.
 */
package com.dravetor.facebook.friends;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.facebook.android.FacebookError;
import com.dravetor.facebook.FQL;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.definitions.FacebookAdapterError;
import com.dravetor.facebook.definitions.FacebookErrorTypes;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.facebook.login.LoginManager;
import com.dravetor.utils.DBLogger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsManager {
	/**
	 * BuildUid2FilterString replaces #UID2_FILTER# with either an empty string or an extra uid2
	 * condition that narrows the friend subquery.
	 */
	static final String GET_FRIENDS_QUERY = "SELECT name, uid, online_presence, pic_square FROM user WHERE uid in(SELECT uid2 FROM friend WHERE uid1=me()#UID2_FILTER#) ORDER BY name ASC";
	/**
	 * Same as GET_FRIENDS_QUERY, but keeps only rows whose online_presence is active or idle.
	 */
	static final String GET_ONLINE_FRIENDS_QUERY = "SELECT name, uid, online_presence, pic_square FROM user WHERE uid in(SELECT uid2 FROM friend WHERE uid1=me()#UID2_FILTER#) AND online_presence in('active', 'idle') ORDER BY name ASC";
	
	static final String GET_SINGLE_FRIENDS =
		"SELECT uid, name, pic_square FROM user " +
			"WHERE uid in(" +
						  "SELECT uid2 FROM friend " +
			 				  "WHERE uid1=me()#UID2_FILTER#" +
			 			    ") " +
				"AND sex='#GENDER#' AND relationship_status in('single', '', 'null')";
	
	/**
	 * Set by GetFriends and cleared in its task's onPostExecute, so only one GetFriends runs at a
	 * time. GetOnlineFriends neither checks, sets nor clears it.
	 */
	private static boolean _hasPendingUpdateRequest = false;

	/**
	 * Returns null when logged out even if a bitmap is cached, and also when nothing is cached for
	 * the uid.
	 */
	public static Bitmap GetThumbnail(FBFriend fbFriend) {
		if (!LoginManager.IsLoggedIn()) return null;
				
		if (_thumbnailsCache.containsKey(fbFriend.GetUid()))
			return _thumbnailsCache.get(fbFriend.GetUid());
		
		return null;
	}
	
	/**
	 * A null friend or bitmap is ignored, and a later call for the same uid replaces the earlier
	 * bitmap.
	 */
	public static void SetThumbnail(FBFriend fbFriend, Bitmap thumbnail) {
		if (thumbnail == null || fbFriend == null) return;
		_thumbnailsCache.put(fbFriend.GetUid(), thumbnail);
	}
	
	/**
	 * Keyed by uid and static, with no removal anywhere in this class, so entries last as long as
	 * the class is loaded; Hashtable synchronizes each call.
	 */
	private static final Hashtable<String, Bitmap> _thumbnailsCache = new Hashtable<String, Bitmap>();
	
	public static void GetFriends(IFBAsyncResultCallbackDispatcher callbackDispatcher, boolean includeOnlinePresence) {
		GetFriends(callbackDispatcher, includeOnlinePresence, null);
	}
	
	public static void GetFriends(IFBAsyncResultCallbackDispatcher callbackDispatcher, boolean includeOnlinePresence, FBFriend[] filter) {
		// A second call while a load is pending fails at once with ProcessingPendingRequest
		// instead of starting another task.
		if (_hasPendingUpdateRequest) {
			DBLogger.d(Session.GetLogTag() + " skip", "FriendsManager.GetFriends - Has pending update, skipping");			
			callbackDispatcher.OnAsyncResult("GetFriends", false, new FacebookAdapterError(FacebookErrorTypes.ProcessingPendingRequest));
			return;
		}
		
		_hasPendingUpdateRequest = true;
		
		// With online presence, the chat subclass parses online_presence and builds ChatFBFriend
		// objects; otherwise plain FBFriend objects are built. Both run GET_FRIENDS_QUERY, which
		// already selects online_presence.
		GetFBFriendsAsyncTask getFbFriendsAsyncTask =
			includeOnlinePresence ? (new FriendsManager()).new GetChatFBFriendsAsyncTask(callbackDispatcher, "GetFriends") : (new FriendsManager()).new GetFBFriendsAsyncTask(callbackDispatcher, "GetFriends");
		// Without this, onPostExecute would leave the flag set, and every later GetFriends would
		// be rejected.
		getFbFriendsAsyncTask._clearsPendingUpdateRequest = true;
	
		getFbFriendsAsyncTask.execute(GET_FRIENDS_QUERY.replace("#UID2_FILTER#", BuildUid2FilterString(filter, false)));
	}

	public static void GetOnlineFriends(IFBAsyncResultCallbackDispatcher callbackDispatcher) {
		GetOnlineFriends(callbackDispatcher, null);		
	}

	/**
	 * Always uses the chat subclass and reports under the call ID "GetFriends", the same ID that
	 * GetFriends uses.
	 */
	public static void GetOnlineFriends(IFBAsyncResultCallbackDispatcher callbackDispatcher, FBFriend[] filter) {
		DBLogger.d(Session.GetLogTag(), "FriendsManager - GetOnlineFriends called");

		try {
			GetFBFriendsAsyncTask getOnlineFBFriendsAsyncTask = (new FriendsManager()).new GetChatFBFriendsAsyncTask(callbackDispatcher, "GetFriends");
		
			getOnlineFBFriendsAsyncTask.execute(GET_ONLINE_FRIENDS_QUERY.replace("#UID2_FILTER#", BuildUid2FilterString(filter, true)));
		}
		catch (Exception e) {
			// Only failures while creating or starting the task end up here; query and parse
			// errors come back through onPostExecute.
			DBLogger.e(Session.GetLogTag(), "Error in GetOnlineFriends", e);
			callbackDispatcher.OnAsyncResult("GetFriends", false, new FacebookAdapterError(FacebookErrorTypes.Connectivity, e));
		}
	}

	/**
	 * Builds an extra condition from the filter's uids. For example, uids 12 and 34 give " AND
	 * uid2 in(12,34)", while a null or empty filter gives an empty string, so the placeholder
	 * simply disappears.
	 */
	private static String BuildUid2FilterString(FBFriend[] filter, boolean onlines_only) {
		String uid2_filter = "";
		if (filter != null && filter.length > 0) {
			uid2_filter += " AND uid2 in(";
			int onlines_count = 0;
			for (int i = 0; i < filter.length; i++) {
				FBFriend fbFriend = filter[i];
				if (onlines_count > 0) uid2_filter += ",";
					
				onlines_count++;
				
				uid2_filter += fbFriend.GetUid();
			}
		}
		
		return uid2_filter.length() > 0 ? uid2_filter + ")" : uid2_filter;
	}
	
	/**
	 * Takes the query string as input and publishes each FBFriend as progress. The result is an
	 * ArrayList of friends on success, a FacebookAdapterError on failure, or null when logged out.
	 */
	private class GetFBFriendsAsyncTask extends AsyncTask<String, FBFriend, Object> {

		private IFBAsyncResultCallbackDispatcher _callbackDispatcher;
		private String _callID;
		/** True for GetFriends' task, the one that set _hasPendingUpdateRequest. */
		private boolean _clearsPendingUpdateRequest = false;
		
		public GetFBFriendsAsyncTask(IFBAsyncResultCallbackDispatcher callbackDispatcher, String callID) {
			super();
			
			_callbackDispatcher = callbackDispatcher;
			_callID = callID;
		}

		@Override
		protected Object doInBackground(final String... params) {
			// A null result makes onPostExecute report failure with a null error object.
			if (!LoginManager.IsLoggedIn()) return null;
			
			String friendsFQL = params[0];
			JSONObject resultJson;

			DBLogger.d(Session.GetLogTag(), "FriendsManager - doInBackground - before execute FQL");

			// Facebook SDK errors map to FacebookError, and any other exception maps to
			// Connectivity.
			try {
				resultJson = FQL.ExecuteFQL(friendsFQL);
			} catch (FacebookError e) {
				DBLogger.e(Session.GetLogTag(), _callID + " Execute FQL failed, FQL was: " + friendsFQL, e);
				return new FacebookAdapterError(FacebookErrorTypes.FacebookError, e);
			} catch (Exception e) {
				DBLogger.e(Session.GetLogTag(), _callID + " Execute FQL failed, FQL was: " + friendsFQL, e);
				return new FacebookAdapterError(FacebookErrorTypes.Connectivity, e);
			}

			DBLogger.d(Session.GetLogTag(), "FriendsManager - doInBackground - after execute FQL");

			JSONArray jsonFriends;
			try {
				jsonFriends = resultJson.getJSONArray("data");
			} catch (JSONException e) {
				DBLogger.e(Session.GetLogTag(), _callID + " Parse FQL result failed", e);
				return new FacebookAdapterError(FacebookErrorTypes.FQL, e);
			}

			ArrayList<FBFriend> fbFriends = new ArrayList<FBFriend>();
			Hashtable<String, Object> additionalDataFields;
			// Any row that fails to parse aborts the whole load with an FQL error, and the rows
			// parsed so far are dropped.
			for (int i = 0, size = jsonFriends.length(); i < size; i++) {
				JSONObject friend;
				
				try {
					friend = jsonFriends.getJSONObject(i);
				}
				catch(Exception e) {
					DBLogger.e(Session.GetLogTag(), _callID + " Parse FQL result failed (error in result)", e);
					return new FacebookAdapterError(FacebookErrorTypes.FQL, e);
				}
				
				String uid;
				try {
					uid = friend.getString("uid");
				}
				catch(Exception e) {
					DBLogger.e(Session.GetLogTag(), _callID + " Parse FQL result failed (error getting uid)", e);
					return new FacebookAdapterError(FacebookErrorTypes.FQL, e);
				}

				String name;
				try {
					name = friend.getString("name");
				}
				catch(Exception e) {
					DBLogger.e(Session.GetLogTag(), _callID + " Parse FQL result failed (error getting name)", e);
					return new FacebookAdapterError(FacebookErrorTypes.FQL, e);
				}

				String pic_square_url;
				try {
					pic_square_url = friend.getString("pic_square");
				}
				catch(Exception e) {
					DBLogger.e(Session.GetLogTag(), _callID + " Parse FQL result failed (error getting pic_square url)", e);
					return new FacebookAdapterError(FacebookErrorTypes.FQL, e);
				}
				
				// This is a hook for subclasses; the base version returns null, and the base
				// CreateFriend ignores it.
				try {
					additionalDataFields = ParseAdditionalDataFields(friend, uid);
				}
				catch(Exception e) {
					DBLogger.e(Session.GetLogTag(), _callID + " Parse FQL result failed (error getting additiona data fields)", e);
					return new FacebookAdapterError(FacebookErrorTypes.FQL, e);
				}

				FBFriend fbFriend = CreateFriend(name, uid, pic_square_url, additionalDataFields);

				// Hands each friend to onProgressUpdate on the UI thread; that override only calls
				// super, so callers receive the list only at the end.
				publishProgress(fbFriend);

				fbFriends.add(fbFriend);
			}

			return fbFriends;
		}

		protected FBFriend CreateFriend(String name, String uid, String pic_square_url, Hashtable<String, Object> additionalDataFields) {
			return new FBFriend(name, uid, pic_square_url);
		}

		protected Hashtable<String, Object> ParseAdditionalDataFields(JSONObject friendJSONObject, String uid) throws JSONException {
			return null;
		}
		
		@Override
		protected void onProgressUpdate(FBFriend... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Runs on every completion of GetFriends' task, whether success, error or logged out.
			if (_clearsPendingUpdateRequest)
				_hasPendingUpdateRequest = false;
			
			DBLogger.d(Session.GetLogTag(), "FriendsManager - doInBackground - calling OnAsyncResult");

			// Success is true only for a list. The dispatcher receives the call ID, that flag and
			// the raw result on the UI thread.
			_callbackDispatcher.OnAsyncResult(_callID, result instanceof ArrayList, result);
		}
	}
	
	/**
	 * Overrides both hooks, so each row's online_presence is parsed into the additional-fields
	 * table and then read back when the ChatFBFriend is built.
	 */
	private class GetChatFBFriendsAsyncTask extends GetFBFriendsAsyncTask {

		public GetChatFBFriendsAsyncTask(IFBAsyncResultCallbackDispatcher callbackDispatcher, String callID) {
			super(callbackDispatcher, callID);
		}

		/**
		 * A row without online_presence throws JSONException, which doInBackground turns into an
		 * FQL error.
		 */
		protected Hashtable<String, Object> ParseAdditionalDataFields(JSONObject friendJSONObject, String uid) throws JSONException {
			String strOnlinePresence = friendJSONObject.getString("online_presence");

			Hashtable<String, Object> additionalDataFields = new Hashtable<String, Object>();
							
			additionalDataFields.put("online_presence", ParseOnlinePresence(strOnlinePresence));
			
			return additionalDataFields;
		}

		protected FBFriend CreateFriend(String name, String uid, String pic_square_url, Hashtable<String, Object> additionalDataFields) {
			return new ChatFBFriend(name, uid, pic_square_url, (OnlinePresence)additionalDataFields.get("online_presence"));			
		}

		/**
		 * The match ignores case, so "Active" and "IDLE" map to Active and Idle, and any other
		 * value, such as "offline" or an empty string, maps to Offline.
		 */
		private OnlinePresence ParseOnlinePresence(String strOnlinePresence) {
			return strOnlinePresence.toLowerCase().equals("active") ? OnlinePresence.Active: strOnlinePresence.toLowerCase().equals("idle") ? OnlinePresence.Idle : OnlinePresence.Offline;			
		}
	}
}
