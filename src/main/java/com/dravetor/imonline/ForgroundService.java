package com.dravetor.imonline;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.friends.FriendsManager;
import com.dravetor.facebook.friends.OnlinePresence;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.utils.DBLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background poller. Once a minute it asks FriendsManager for online friends, then OnAsyncResult
 * marks each saved friend Active or Offline and records each change of state in the history
 * database.
 */
public class ForgroundService extends Service implements IFBAsyncResultCallbackDispatcher {
	private Timer _timer;
	private NotificationManager mManager;
	private boolean isDestroyed = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		DBLogger.d(Session.GetLogTag(), "ForgroundService onCreate");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DBLogger.d(Session.GetLogTag(), "ForgroundService onStartCommand");
		
		// Cleared on every start, because OnAsyncResult ignores any result that arrives while this
		// is true.
		isDestroyed = false;
		
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Every notification this app has posted is cleared each time the service is started.
		mManager.cancelAll();
		
		// A repeated start replaces the running timer instead of adding a second one.
		if (_timer != null)
			_timer.cancel();
		_timer = new Timer();
		// The first tick runs at once (delay 0), then every 60000 ms (1000*60, one minute). Ticks
		// run on the Timer's own thread, not the main thread.
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				DBLogger.d( Session.GetLogTag(),"ForegroundService Timer Tick");
				if (isNetworkAvailable())
				{
					FriendsManager.GetOnlineFriends(ForgroundService.this);	
				}
				else 
				{
					DBLogger.d( Session.GetLogTag(),"ForgroundService No internet");
				}
			}
		}, 0, 1000*60);
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * True when any network whose type name is WIFI or MOBILE reports connected. Other network
	 * types are not counted.
	 */
	private boolean isNetworkAvailable() {
		boolean HaveConnectedWifi = false;
	    boolean HaveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                HaveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                HaveConnectedMobile = true;
	    }
	    return HaveConnectedWifi || HaveConnectedMobile;
	}

	@Override
	public void onDestroy() {
		DBLogger.d(Session.GetLogTag(), "ForgroundService onDestroy");
		if (_timer != null)
			_timer.cancel();
		
		// Set after the timer is cancelled, so a result already in flight is dropped.
		isDestroyed = true;
		
		super.onDestroy();
	}
	
	@Override
	public void OnAsyncResult(String callID, Boolean succeeded, Object result) {
		DBLogger.d(Session.GetLogTag(), "ForgroundService OnAsyncResult: " + succeeded);
		
		if (callID == "GetFriends") {
			// Results that arrive after onDestroy are dropped, so a stopped service writes nothing
			// to the database.
			if (succeeded == true && isDestroyed == false) {
				
				DBLogger.d(Session.GetLogTag(), "ForgroundService OnAsyncResult");
				
				ArrayList<FBFriend> friends = (ArrayList<FBFriend>) result;
				// ListSaver.get returns the cached list whenever one is loaded, so the uid passed
				// here only matters on the first load. The loop walks a copy, because refreshing the
				// UI sorts that list.
				ArrayList<FBFriend> selectedFriends = new ArrayList<FBFriend>(ListSaver.get(ContextHelper.GetSafeContext(this), ListSaver.getCurrentUser()));

				// Find online friends
				for (FBFriend fbfriend : selectedFriends) {
					ChatFBFriend selectedFriend = (ChatFBFriend) fbfriend;
					boolean isOnline = false;
					
					for (FBFriend onlineFriend : friends) {
						ChatFBFriend friend = (ChatFBFriend) onlineFriend;
						if (selectedFriend.GetUid().equals(friend.GetUid())) {
							isOnline = true;
							
							// Update the status in the UI
							selectedFriend.SetOnlinePresence(OnlinePresence.Active);
							ListSaver.getElena().SetChangedListAdapter();
							
							// if current user is not on friendsThatNotify list yet,
							// add him and record that he went online in the database.
							if (! ListSaver.getFriendsThatNotify().contains(selectedFriend)){
								
								ListSaver.addFriendThatNotify(selectedFriend);
								DataBaseManagerNew.GetInstance(ContextHelper.GetSafeContext(this)).writeToDataBase(selectedFriend.GetUid(), true);
							}
						}	
					}
					
					// A saved friend missing from the online list counts as offline. A row is
					// written only when the friend leaves friendsThatNotify, so repeated offline
					// ticks write nothing.
					if (! isOnline) {
						selectedFriend.SetOnlinePresence(OnlinePresence.Offline);
						ListSaver.getElena().SetChangedListAdapter();
						
						// if current user is still on friendsThatNotify,
						// it means that I have to remove him from this list and database.
						if (ListSaver.getFriendsThatNotify().contains(selectedFriend)) {
							ListSaver.removeFriendThatNotify(selectedFriend);
							DataBaseManagerNew.GetInstance(ContextHelper.GetSafeContext(this)).writeToDataBase(selectedFriend.GetUid(), false);
						}
					}
				}
			}
		}
	}
}
