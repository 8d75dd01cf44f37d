/*
 * Runs as a sticky Android service that polls which of the user's selected friends are online and
 * shows them in one ongoing notification with id 1. Each start redraws the base notification and
 * calls Update, which checks connectivity, restores a saved session when not logged in, and asks
 * FriendsManager for online friends; the answer comes back through OnAsyncResult. That callback
 * compares the online list with the saved selection from ListSaver, adds or removes friends in
 * ListSaver's notify set, records each change through DataBaseManagerNew, and redraws the
 * notification with up to five friend pictures. Ringtone, vibration, enable flag and polling
 * interval are read once in onCreate.
 */
package com.dravetor.imonline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.definitions.FacebookAdapterError;
import com.dravetor.facebook.definitions.FacebookErrorTypes;
import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.friends.FriendsManager;
import com.dravetor.facebook.friends.OnlinePresence;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.facebook.login.LoginManager;
import com.dravetor.licensing.LicenseManager;
import com.dravetor.utils.DBLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class BackgroundService extends Service implements
		IFBAsyncResultCallbackDispatcher {
	/**
	 * The notification being built and posted as id 1; each show method replaces it, and
	 * showFriendImage fills in its content view.
	 */
	private Notification notification;
	/**
	 * Set in onCreate and cleared in onDestroy; null means no service is running, which Ping
	 * checks before restarting.
	 */
	private static BackgroundService _instance = null;
	/**
	 * Raw polling-interval preference: milliseconds, held as text.
	 */
	private String strUpdateTime = "60000";
	private NotificationManager mManager;
	/**
	 * Polling interval in milliseconds; stays 60000 unless the preference is one of the four other
	 * values onCreate recognises.
	 */
	private int updateTime = 60000;
	private boolean vibrate;
	private String ringtone;
	/**
	 * Friends added when they come online and removed when they go offline; the pictures drawn
	 * come from ListSaver's notify set, not from this list.
	 */
	private ArrayList<FBFriend> friendsInNotification = new ArrayList<FBFriend>();
	/**
	 * Wall-clock millis of the last Update call.
	 */
	private long _lastUpdateTime;
	/**
	 * Badge count for new friend notifications; set to the size of the latest online list and
	 * increased once per notify friend in showFirstNotification.
	 */
	private int onlineFriendsNumber = 0;
	/**
	 * True when the checkboxEnable preference is off; the friend notifications are then skipped
	 * and showFirstNotification cancels all notifications.
	 */
	private boolean notificationsDisabled;
	/**
	 * Set by showErorNotification; the next successful result redraws the base notification and
	 * clears it.
	 */
	private boolean isErrorShowed = false;

	public static BackgroundService GetRunningInstance() {
		return _instance;
	}

	public long GetLastUpdateTime() {
		return _lastUpdateTime;
	}

	public int GetUpdateTime() {
		return updateTime;
	}

	/**
	 * Starts one poll; this service is passed as the callback dispatcher, so the result arrives
	 * later in OnAsyncResult.
	 */
	public void Update() {
		DBLogger.d(Session.GetLogTag(), "BackgroundService.Update called");
		// Taken before the network check, so it marks the attempt even when no poll is sent.
		_lastUpdateTime = System.currentTimeMillis();

		if (isNetworkAvailable()) {
			if (LoginManager.IsLoggedIn() == false) {
				DBLogger.d(Session.GetLogTag(),
						"BackgroundService - Before restore session");

				// Restores with the app context and the permissions from the application metadata;
				// when that yields null the poll is abandoned for this start.
				Session session = Session.Restore(
						ContextHelper.GetSafeContext(this), 
						ListSaver.GetApplicationMetadata().GetPermissions());				
				
				DBLogger.d(Session.GetLogTag(),
						"BackgroundService - After restore session");

				if(session == null)
					return;
			}

			// Needs a current session here, either from the earlier login or from the restore
			// above, and sends the saved selection for its uid as an array.
			FriendsManager.GetOnlineFriends(
					this,
					ListSaver.get(ContextHelper.GetSafeContext(this),
							Session.GetCurrentSession().GetUid()).toArray(
							new FBFriend[0]));
		} else {
			// Without connectivity only an error is logged; nothing here schedules a retry, so the
			// next poll waits for the next start.
			DBLogger.e(Session.GetLogTag(),
					"BackgroundService Timer: No Internet connection available");
		}
	}

	/**
	 * Binding is not supported; the service is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The running service is the one the keeper's pings restart.
		_instance = this;
		// Keep arms the half-hourly wake-up alarm, and calling it on every create sets that alarm
		// again from this moment.
		BackgroundServiceKeeper.Keep(this);

		mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ContextHelper
						.GetSafeContext(this));

		// Falls back to the system default notification sound when no ringtone was chosen.
		ringtone = settings.getString("app_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		vibrate = settings.getBoolean("vibration", true);
		// The stored flag means enabled and defaults to on, hence the negation.
		notificationsDisabled = !settings.getBoolean("checkboxEnable", true);
		strUpdateTime = settings.getString("listPref", "60000");

		// Only 30000, 120000, 300000 and 600000 change the interval; any other string, including
		// the default 60000, leaves 60000.
		if (strUpdateTime.equals("30000")) {
			updateTime = 30000;
		} else if (strUpdateTime.equals("120000")) {
			updateTime = 120000;
		} else if (strUpdateTime.equals("300000")) {
			updateTime = 300000;
		} else if (strUpdateTime.equals("600000")) {
			updateTime = 600000;
		}

		// Withdraws any notification left from an earlier run once the user has turned
		// notifications off.
		if (notificationsDisabled) {
			mManager.cancelAll();
		}

		DBLogger.d(Session.GetLogTag(),
				"BackgroundService.onCreate");
	}

	/**
	 * Each start, from the worker's alarm or a keeper restart, redraws the base notification and
	 * then polls; START_STICKY asks the system to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showFirstNotification();

		Update();

		return START_STICKY;
	}

	/**
	 * Builds the base ongoing notification: when licensed it shows the friends already in the
	 * notify set, otherwise the expired text and grey icon.
	 */
	private void showFirstNotification() {
		notification = new Notification(R.drawable.imonline,
				getString(R.string.running_in_background),
				System.currentTimeMillis());

		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.custom_notification_layout);

		// Both branches still post a notification unless notifications are disabled.
		if (LicenseManager.IsAppLicensed("1", this,
				"com.dravetor.unlockers.imonline")) {

			boolean isOnlineFriends = false;
			// Each notify friend calls showFriendImage, which rebuilds the picture view and posts
			// it, so with three friends there are three posts before the final one below.
			for (FBFriend friendThatNotify : ListSaver.getFriendsThatNotify()) {
				ChatFBFriend _friendThatNotify = (ChatFBFriend) friendThatNotify;
				showFriendImage(_friendThatNotify);
				isOnlineFriends = true;
				onlineFriendsNumber++;
			}
			
			 // The badge is the notify-set size, so three friends show 3, whatever
			 // onlineFriendsNumber holds.
			 notification.number = ListSaver.getFriendsThatNotify().size();
			
			if(!isOnlineFriends) {
				contentView.setTextViewText(R.id.text, getString(R.string.no_online_friends));
			} else {
				contentView.setTextViewText(R.id.text, getString(R.string.online_friends));
			}

		} else {
			contentView.setTextViewText(R.id.text, getString(R.string.expired));
			
			contentView.setImageViewResource(R.id.image, R.drawable.logo_greyl); 
			notification.icon = R.drawable.logo_greyl;
		}

		// With friends to show, showFriendImage has already set the view with their pictures, and it
		// stays.
		if (notification.contentView == null)
			notification.contentView = contentView;

		// Tapping opens MainActivity; request code 0 and flags 0 reuse any matching PendingIntent.
		Intent notificationIntent = new Intent(ContextHelper.GetSafeContext(this), MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		// With notifications off the base notification is withdrawn instead of posted.
		if (notificationsDisabled) {
			mManager.cancelAll();
		} else {
			mManager.notify(1, notification);
		}
	}

	/**
	 * True when any network named WIFI or MOBILE is connected; other network types do not count.
	 */
	private boolean isNetworkAvailable() {
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// getAllNetworkInfo lists network types whether connected or not, so each is checked by
		// name and state.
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
		DBLogger.d(Session.GetLogTag(),
				"BackgroundService.onDestroy");
		// Clearing the instance makes Ping skip restarts until the service is created again.
		_instance = null;
		super.onDestroy();
	}

	/**
	 * Handles two call IDs: a successful Login starts a poll, and GetFriends carries a poll
	 * result, a list of online friends on success or an error object on failure.
	 */
	@Override
	public void OnAsyncResult(String callID, Boolean succeeded, Object result) {
		DBLogger.d(Session.GetLogTag(),
				"BackgroundService.OnAsyncResult: (" + callID + ") "
						+ succeeded);
		// Takes the user from ListSaver.getCurrentUser, where Update uses the current session's
		// uid.
		if (callID.equals("Login") && succeeded) {
			FriendsManager.GetOnlineFriends(
					this,
					ListSaver.get(ContextHelper.GetSafeContext(this),
							ListSaver.getCurrentUser()).toArray(
							new FBFriend[0]));
		} else if ("GetFriends".equals(callID)) {
			// Unlicensed, every poll result just redraws the base notification, which then shows
			// the expired state.
			if (!LicenseManager.IsAppLicensed("1", this,
					"com.dravetor.unlockers.imonline")) {
				showFirstNotification();
			} else {				
				if (succeeded) {
					// The first success after an error notification puts the base notification
					// back before friends are compared.
					if(isErrorShowed){
						showFirstNotification();
						isErrorShowed = false;							
					}
					
					// The list holds ChatFBFriend instances; its size is stored before any friend
					// is alerted, so each new alert shows the current online count.
					ArrayList<FBFriend> friends = (ArrayList<FBFriend>) result;
					onlineFriendsNumber = friends.size();

					// For each saved friend, a linear search of the online list by uid, so the
					// cost is saved times online.
					for (FBFriend selectedFriend : ListSaver
							.get(ContextHelper.GetSafeContext(this),
									ListSaver.getCurrentUser())) {
						ChatFBFriend selectedChatFBFriend = (ChatFBFriend) selectedFriend;

						boolean isFriendOnline = false;

						for (FBFriend onlineFriend : friends) {
							ChatFBFriend chatFbFriend = (ChatFBFriend) onlineFriend;
							if (selectedChatFBFriend.GetUid().equals(
									chatFbFriend.GetUid())) {
								isFriendOnline = true;
								selectedChatFBFriend
										.SetOnlinePresence(OnlinePresence.Active);

								// Only a friend not yet in the notify set counts as newly online:
								// a friend online in polls 1 and 2 is alerted, with sound, only in
								// poll 1.
								if (!ListSaver.getFriendsThatNotify().contains(
										selectedChatFBFriend)) {
								    // friend came online
									ListSaver
											.addFriendThatNotify(selectedChatFBFriend);

									NotifyOnlineFriend(selectedChatFBFriend,
											true);

									// Records the online change under the friend's uid.
									DataBaseManagerNew
											.GetInstance(
													ContextHelper
															.GetSafeContext(this))
											.writeToDataBase(
													selectedChatFBFriend
															.GetUid(), true);

								}
							}
						}
						// Offline handling runs only while the notify set is non-empty; an empty
						// set has nothing to remove.
						if (!isFriendOnline) {
							if (ListSaver.getFriendsThatNotify().size() > 0) {
								selectedChatFBFriend
										.SetOnlinePresence(OnlinePresence.Offline);

								if (ListSaver.getFriendsThatNotify().contains(
										selectedChatFBFriend)) {
									ListSaver
											.removeFriendThatNotify(selectedChatFBFriend);
									// Redraws the notification from the notify set, which no
									// longer holds this friend.
									RemoveNotificationOfFriend(selectedChatFBFriend);
									
									DataBaseManagerNew
									.GetInstance(
											ContextHelper
													.GetSafeContext(this))
									.writeToDataBase(
											selectedChatFBFriend
													.GetUid(), false);
								}
							}
						}
					}
				} else {
					// A failure because a request is already being processed is only logged; other
					// failures change nothing here.
					if (result != null && result instanceof FacebookAdapterError
							&& ((FacebookAdapterError) result).GetErrorType() == FacebookErrorTypes.ProcessingPendingRequest)
					{
						DBLogger.d(Session.GetLogTag(), "BackgroundService.OnAsyncResult skipped, ProcessingPendingRequest");
					}				
				}
			}
		}
	}

	/**
	 * Replaces notification 1 with an error notification whose ticker names the error type; result
	 * must be a FacebookAdapterError or null, and a type with no case leaves the text empty.
	 */
	private void showErorNotification(Object result) {
		isErrorShowed = true;
		String massage = "";
		if (result != null) {
			switch (((FacebookAdapterError) result).GetErrorType()) {
			case Connectivity:
				massage = "Connectivity";
				break;

			case Authentication:
				massage = "Please relogin";
				break;

			case FacebookError:
				massage = "FacebookError";
				break;

			default:
				break;
			}
		}

		notification = new Notification(R.drawable.erorl, massage,
				System.currentTimeMillis());

		Intent notificationIntent = new Intent(
				ContextHelper.GetSafeContext(this), MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				ContextHelper.GetSafeContext(this), 0, notificationIntent, 0);

		notification.setLatestEventInfo(ContextHelper.GetSafeContext(this),
				"error", "", contentIntent);

		// Uses id 1, so it replaces the friends notification until a later success redraws it.
		mManager.notify(1, notification);
	}

	/**
	 * Builds a new ongoing notification whose ticker names the friend, adds sound and optional
	 * vibration, and lets showFriendImage attach the picture view and post it.
	 */
	private void NotifyOnlineFriend(ChatFBFriend chatFBFriend,
			boolean soundNotification) {
		if (!notificationsDisabled) {
			friendsInNotification.add(chatFBFriend);
			notification = new Notification(
					R.drawable.imonline,
					chatFBFriend.GetName() + " " + getString(R.string.is_now_online),
					System.currentTimeMillis());

			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;

			notification.number = onlineFriendsNumber;
			if (soundNotification) {

				// The stored ringtone string is parsed as a URI; sound and vibration are added
				// only when soundNotification is true.
				notification.sound = Uri.parse(ringtone);

				if (vibrate) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}

			showFriendImage(chatFBFriend);
		}

	}

	/**
	 * Rebuilds the ongoing notification with an empty ticker and no sound, so a friend going
	 * offline updates the picture row quietly.
	 */
	private void RemoveNotificationOfFriend(ChatFBFriend chatFBFriend) {
		if (!notificationsDisabled) {
			friendsInNotification.remove(chatFBFriend);
			notification = new Notification(R.drawable.imonline, "",
					System.currentTimeMillis());

			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;

			notification.number = onlineFriendsNumber;
			showFriendImage(chatFBFriend);

		}
	}

	/**
	 * Rebuilds the custom view from ListSaver's notify set, attaches it and a MainActivity intent
	 * to the notification the caller last built, and posts it as id 1.
	 */
	private void showFriendImage(ChatFBFriend chatFBFriend) {
		if (!notificationsDisabled) {
			int count = 0;
			int imageID = -1;
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.custom_notification_layout);
			if (ListSaver.getFriendsThatNotify().size() > 0) {
				contentView.setTextViewText(R.id.text,
						getString(R.string.online_friends));
			} else {
				contentView.setTextViewText(R.id.text,
						getString(R.string.no_online_friends));
			}
			for (FBFriend friendThatNotify : ListSaver.getFriendsThatNotify()) {
				// The cached thumbnail is used first; on a miss the picture is downloaded on the
				// calling thread and cached.
				Bitmap img = FriendsManager.GetThumbnail(friendThatNotify);
				if (img == null) {
					try {
						URL url = new URL(friendThatNotify.GetPicSquareUrl());
						InputStream in = url.openConnection().getInputStream();
						img = BitmapFactory.decodeStream(in);
						in.close();
						FriendsManager.SetThumbnail(friendThatNotify, img);
					} catch (Throwable ex) {
						DBLogger.e(Session.GetLogTag(), ex);
						img = null;
					}
				}

				// count rises only for friends actually drawn, so the five slots fill in order:
				// friends A without an image, then B and C, put B in fimage and C in fimage1.
				switch (count) {
				case 0:
					imageID = R.id.fimage;
					break;

				case 1:
					imageID = R.id.fimage1;
					break;

				case 2:
					imageID = R.id.fimage2;
					break;
				case 3:
					imageID = R.id.fimage3;
					break;
				case 4:
					imageID = R.id.fimage4;
					break;
				default:
					imageID = -1;
					break;
				}

				// Friends past the fifth drawn one, or without an image, are skipped and take no
				// slot.
				if (imageID == -1 || img == null) {
					continue;
				}

				contentView.setImageViewBitmap(imageID, img);
				count++;
			}

			notification.contentView = contentView;

			Intent configIntent = new Intent(
					ContextHelper.GetSafeContext(this), MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					ContextHelper.GetSafeContext(this), 0, configIntent,
					0);

			notification.contentIntent = pendingIntent;

			mManager.notify(1, notification);
		}
	}

}
