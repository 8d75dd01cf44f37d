/*
 * Main screen that shows the signed-in user's saved friends in a two-group expandable list and
 * keeps the app's services in step with the screen's lifecycle. onCreate either adds a login
 * button or calls OnLogin. OnLogin loads the list through getLoginUserFriends and then
 * showNoOnlineFriendsMessage. A successful login reported through OnAsyncResult starts the
 * foreground service and runs OnLogin. onResume applies the chosen language and checks the license
 * on a background thread, and OnPostOnResumeAsync then refreshes the list and starts the
 * foreground service. onPause stops that service and may start background work; the flags
 * _isPaused, _isForgroundServiceRunning, isLocalActivityStarted and turnOff carry state between
 * these callbacks.
 */
package com.dravetor.imonline;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.facebook.login.LoginManager;
import com.dravetor.licensing.LicenseInfo;
import com.dravetor.licensing.LicenseManager;
import com.dravetor.utils.DBLogger;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements the async result callback so that LoginManager.Login, which is given this activity as
 * its dispatcher, can report back through OnAsyncResult.
 */
public class MainActivity extends ExpandableListActivity implements
		IFBAsyncResultCallbackDispatcher {
	
	static final int DIALOG_PAUSED_ID = 0;
	static final int DIALOG_GAMEOVER_ID = 1;
	
	/**
	 * Built lazily by GetConnectToFacebookButton and set back to null once login succeeds, so the
	 * next call builds and inserts a new button.
	 */
	private Button btnLogIn;
	private BroadcastReceiver mReceiver;

	/**
	 * An array of friendS
	 */
	private ArrayList<FBFriend> _friends = new ArrayList<FBFriend>();
	/**
	 * The options menu
	 */
	private Menu _menu;

	/**
	 * Flag to indicate whether to shutdown the back ground service or not
	 */
	private boolean turnOff = false;

	
	/**
	 * Keeps startService from being called twice while the screen stays in front; onPause stops
	 * the service and clears this flag.
	 */
	private boolean _isForgroundServiceRunning = false;

	/**
	 * Set from onPause to onResume, so a license answer that comes back after the user left does not
	 * undo what onPause started.
	 */
	private boolean _isPaused = false;
	/**
	 * Start forground service
	 */
	private Intent _forgroundService;
	
	/**
	 * Start background service
	 */
	private Intent _backgroundService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		Session.SetLogTag("Acme FBOnlineFriends");
		Session.SetAppName("I'm Online");

		DBLogger.Initialize(ContextHelper.GetSafeContext(this));		
		// Any background work scheduled by an earlier onPause is stopped because the screen is
		// visible again.
		BackgroundWorker.StopBackgroundWork(ContextHelper.GetSafeContext(this));
		_backgroundService = new Intent(this, BackgroundService.class);
		_forgroundService = new Intent(this, ForgroundService.class);

		setContentView(R.layout.main);

		ListSaver.setElena(this);

		// This view and addAFriendIntent must exist before the login branch below, because OnLogin
		// reaches showNoOnlineFriendsMessage straight away when no login is required.
		noFriendsMessage = new TextView(this);

		addAFriendIntent = new Intent(ContextHelper.GetSafeContext(this), MainFB.class);

		// When a login is needed, only the button is shown; the list is loaded later by
		// OnAsyncResult.
		if (LoginManager.IsLogInRequired(this,
				ListSaver.GetApplicationMetadata())) {
			GetConnectToFacebookButton();
		} else {
			OnLogin();
		}
		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the existing button if there is one. Otherwise it builds one that starts the login
	 * and inserts it at index 0 of linearLayout, above the other children.
	 */
	private Button GetConnectToFacebookButton() {
		if (btnLogIn != null) {
			return btnLogIn;
		}
		btnLogIn = new Button(ContextHelper.GetSafeContext(this));
		btnLogIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// User wants to log in
				LoginManager.Login(MainActivity.this, MainActivity.this,
						ListSaver.GetApplicationMetadata(), true);
			}
		});

		btnLogIn.setText(R.string.mainLogIntoFacebook);
		btnLogIn.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT

		);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.topMargin = 10;
		btnLogIn.setLayoutParams(params);

		((LinearLayout) findViewById(R.id.linearLayout)).addView(btnLogIn, 0);

		return btnLogIn;
	}

	private void OnLogin() {
		OnLogin(true);

		
	}

	/**
	 * On failure the button is shown again, and is created if it was missing. On success it is
	 * removed and the friend list is loaded, but only when a current session exists.
	 */
	private void OnLogin(Boolean succeeded) {

		if (!succeeded) {
			// Log in failed.
			// Let's just show the button again
			GetConnectToFacebookButton().setVisibility(View.VISIBLE);
		} else {
			// User logged in successfully
			// remove the facebook button from the view

			((LinearLayout) findViewById(R.id.linearLayout))
					.removeView(GetConnectToFacebookButton());
			// Without this reset, a later logout would get back the removed button and never
			// re-add it to the layout.
			btnLogIn = null;

			Session session = Session.GetCurrentSession();
			if (session != null) {
				// Must run before showNoOnlineFriendsMessage, which reads currentUser and lv, both
				// set here.
				getLoginUserFriends(session.GetUid());
				showNoOnlineFriendsMessage();
			}
		}

		

	}

	private ExpandableListView lv;
	private FBFriendsExpandableListAdapter listAdapter;
	private String currentUser;
	private Intent addAFriendIntent;
	private TextView noFriendsMessage;
	private boolean isMessageShown = false; // flag for if message about no
											// online friends shown

	public void showNoOnlineFriendsMessage() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
		if ((ListSaver.get(ContextHelper.GetSafeContext(this), currentUser).size() <= 0)
				&& LoginManager.IsLoggedIn()) {// if the list is empty

			if (!isMessageShown) {
				noFriendsMessage.setText(R.string.no_selected_friends);
				layout.addView(noFriendsMessage, 0);
				isMessageShown = true;
				lv.setVisibility(View.INVISIBLE);
			}
		} else { // list is not empty
			layout.removeView(noFriendsMessage);
			isMessageShown = false;
			lv.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Get all the user friends
	 */
	public void getLoginUserFriends(String uid) {
		// currentUser is later read by showNoOnlineFriendsMessage, StartBackgroundService and
		// OnPostOnResumeAsync.
		currentUser = uid;

		lv = getExpandableListView();
		lv.setTextFilterEnabled(true);

		registerForContextMenu(lv);

		_friends = ListSaver.get(ContextHelper.GetSafeContext(this), uid);

		listAdapter = new FBFriendsExpandableListAdapter(this,
				R.layout.friend_list_item, _friends);
		
		// Group 0 maps to _isOnlinesExpanded and every other position maps to _isOfflinesExpanded.
		// The flags are static on ListSaver, so they outlive this activity instance.
		lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				if (groupPosition==0) {
					ListSaver._isOnlinesExpanded=false;
				}else {
					ListSaver._isOfflinesExpanded=false;
				}
				
			}
		});
		
		lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition==0) {
					ListSaver._isOnlinesExpanded=true;
				}else {
					ListSaver._isOfflinesExpanded=true;
				}
				
			}
		});
		
		// Returning true consumes the click, so a group with zero children never opens.
		lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// consume clicks on empty groups so they don't expand
				return lv.getExpandableListAdapter().getChildrenCount(groupPosition) == 0;
			}
		});
		lv.setAdapter(listAdapter);
		
		// Called after setAdapter because expandGroup needs the adapter's groups to exist.
		ExpandAndCollapse(); // restore the saved expand state of the groups
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
					long id) {

				return onLongListItemClick(v, pos, id);

			}
		});
	}
	
	/**
	 * Assumes exactly two groups, 0 and 1, and forces each to match its saved flag.
	 */
	private void ExpandAndCollapse() {
		if (ListSaver._isOnlinesExpanded) {
			lv.expandGroup(0);
		}else {
			lv.collapseGroup(0);
		}
		
		if (ListSaver._isOfflinesExpanded) {
			lv.expandGroup(1);
		}else {
			lv.collapseGroup(1);
		}
	}
	
	/**
	 * Stores the pressed friend for the context menu. Returning false leaves the long press
	 * unhandled, so the context menu registered on lv can open. A row that is not an FBFriendView,
	 * such as a group header, clears the selection and returns true to consume the press.
	 */
	protected boolean onLongListItemClick(View v, int pos, long id) {

		try {
			// Get selected row
			// this variable is of type FBFriend class
			selectedFriendRow = ((FBFriendView) v).getFbFriend();
		} catch (Exception e) {
			selectedFriendRow = null;
			return true;
		}

		return false;

	}

	/**
	 * Get the selected friend from the list
	 * 
	 * @param parent
	 *            The list view
	 * @param v
	 *            The selected friend
	 * @param position
	 *            The position
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) {
		try {
			// Get selected row
			// this variable is of type FBFriend class

			selectedFriendRow = ((FBFriendView) v).getFbFriend();
			
		} catch (Exception e) {
			selectedFriendRow = null;
			return;
		}
	}

	/**
	 * The selected friend.
	 */
	FBFriend selectedFriendRow;

	
	/**
	 * Whether the application runs as a trial
	 */
	private boolean _isTrial=true;

	/**
	 * Enable/disable menu according to user action
	 */
	private void enableMenu() {
		// Titles are read again from resources on every call, so a language change applied in
		// onResume shows the next time the menu is prepared.
		_menu.findItem(R.id.addAFriend).setTitle(R.string.btnAddAFriend);
		_menu.findItem(R.id.logOut).setTitle(R.string.btnLogOut);
		_menu.findItem(R.id.turnOff).setTitle(R.string.btnTurnOff);
		_menu.findItem(R.id.settings).setTitle(R.string.btnSettings);
		_menu.findItem(R.id.rate).setTitle(R.string.rate);
		_menu.findItem(R.id.unlock).setTitle(R.string.unlocker);

		// Adding friends and logging out are only enabled when no login is required. Turning the
		// app off is always allowed.
		if (LoginManager.IsLogInRequired(this,
				ListSaver.GetApplicationMetadata())) {
			_menu.findItem(R.id.addAFriend).setEnabled(false);
			_menu.findItem(R.id.logOut).setEnabled(false);
			_menu.findItem(R.id.turnOff).setEnabled(true);
		} else {
			_menu.findItem(R.id.addAFriend).setEnabled(true);
			_menu.findItem(R.id.logOut).setEnabled(true);
			_menu.findItem(R.id.turnOff).setEnabled(true);
		}
		
		// _isTrial starts true and is set by OnPostOnResumeAsync after each license check.
		if (!_isTrial){
			_menu.findItem(R.id.unlock).setVisible(false);
		}

	}

	/**
	 * Runs before each display of the menu, so the enabled state follows the current login state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean ret = super.onPrepareOptionsMenu(menu);
		_menu = menu;
		enableMenu();
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		_menu = menu;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.layout.menu, menu);

		enableMenu();
		return true;
	}
	
	/**
	 * Set when this screen opens another of the app's own screens, so onPause skips starting
	 * background work. It is cleared again in OnPostOnResumeAsync.
	 */
	private boolean isLocalActivityStarted=false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.settings:
			// go to the settings
			Intent settingsActivity = new Intent(
					ContextHelper.GetSafeContext(this), Preferences.class);
			startActivity(settingsActivity);
			isLocalActivityStarted=true;
			break;

		case R.id.addAFriend:
			startActivity(addAFriendIntent);
			isLocalActivityStarted=true;
			break;

		// Clears and re-sorts the list, brings back the login button, and re-applies menu state
		// before ListSaver drops the user.
		case R.id.logOut:
			// log out from facebook
			LoginManager.LogOut(this, this);
			listAdapter.clear();

			SetChangedListAdapter();

			GetConnectToFacebookButton();
			showNoOnlineFriendsMessage();
			enableMenu();
			ListSaver.disconnectUser();
			break;
		// finish triggers onPause before onDestroy. StartBackgroundService checks turnOff, so no
		// background work is scheduled on the way out, and onDestroy then stops the services.
		case R.id.turnOff:
			// shut down the application
			turnOff = true;
			
			DBLogger.d(Session.GetLogTag(), "Mira - Shutdown requested");
			
			finish();
			
			break;
		case R.id.unlock:
			DBLogger.d(Session.GetLogTag(), "Mira - Open aplication on market");
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.dravetor.unlockers.imonline"));
			startActivity(intent);
			break;
		case R.id.rate:
			DBLogger.d(Session.GetLogTag(), "Mira - Open aplication on market");
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.dravetor.imonline"));
			startActivity(intent);
			break;
		}
		return true;
	}

	/*
	 * create a new menu when the user long press on the item
	 * 
	 * @see
	 * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.layout.items_select_menu, menu);

		// The header uses the friend stored by the long-press handler just before the menu opened.
		menu.setHeaderTitle(selectedFriendRow.GetName());
	}

	/*
	 * this function get selected action from the long press menu
	 * 
	 * @see
	 * android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Removes the friend from the saved list and from the notify set, then re-sorts and
		// updates the empty-list message.
		case R.id.Delete:
			// delete the selected friend from the list
			ListSaver.removeFriend(selectedFriendRow, ContextHelper
					.GetSafeContext(this));
			ListSaver.removeFriendThatNotify(selectedFriendRow);
			SetChangedListAdapter();
			showNoOnlineFriendsMessage();
			break;
		case R.id.GoToFacebook:
			OpenFacebookApp("facebook:/chat");
			break;
		case R.id.help:
			// Opens the selected friend's profile in the Facebook app using their uid.
			OpenFacebookApp("fb://profile/" + selectedFriendRow.GetUid());
			break;

		case R.id.History:
			// open new activity with the history information
			isLocalActivityStarted = true;
			Intent historyActivityIntent = new Intent(ContextHelper.GetSafeContext(this), HistoryNew.class);
			historyActivityIntent.putExtra("FriendUID", selectedFriendRow.GetUid());
			historyActivityIntent.putExtra("FriendName", selectedFriendRow.GetName());
			startActivity(historyActivityIntent);
			break;
		}
		return true;
	}

	/**
	 * Open the given URI in the Facebook application, logging an error if no
	 * application handles it.
	 * 
	 * @param uri
	 *            The URI to open
	 */
	private void OpenFacebookApp(String uri) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			startActivity(myIntent);

		} catch (ActivityNotFoundException e) {
			// no application ...
			DBLogger.e(Session.GetLogTag(), "Facebook application not found");
		}
	}

	/**
	 * Sorts with String.compareTo, which is case-sensitive: "Zoe" sorts before "adam" because
	 * uppercase letters come first. Nothing happens while no adapter exists.
	 */
	public void SetChangedListAdapter() {
		if (listAdapter != null) {
			// sort the list
			listAdapter.sort(new Comparator<FBFriend>() {

				@Override
				public int compare(FBFriend object1, FBFriend object2) {
					return object1.GetName().compareTo(object2.GetName());
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// _isPaused is cleared first, so a license answer arriving while the screen is shown can
		// go on to start services.
		try {
			super.onResume();
			_isPaused = false;

			try {	
				// Applies the "language" preference, defaulting to an empty string. The button and
				// message are built in code, so their text is set again by hand.
				Preferences.ChangeLocale(
							getBaseContext(),
							PreferenceManager.getDefaultSharedPreferences(
									getBaseContext())
									.getString("language", ""));
				if (btnLogIn != null) {
					btnLogIn.setText(getString(R.string.mainLogIntoFacebook));
				}

				if (noFriendsMessage != null) {
					noFriendsMessage
							.setText(getString(R.string.no_selected_friends));
				}
			} catch (Exception ex) {
				DBLogger.e(Session.GetLogTag(), "Error changing language", ex);
			
			}

			// check the license in the background

			new AsyncTask<String, Integer, LicenseInfo>()

			{

				// The license lookup runs off the UI thread. onPostExecute then runs on the UI
				// thread, where OnPostOnResumeAsync can touch views.
				@Override
				protected LicenseInfo doInBackground(String... params) {

					LicenseInfo res = LicenseManager.GetLicenseInfo("1",
							MainActivity.this, true);
					return res;
				}

				@Override
				protected void onPostExecute(LicenseInfo result) {
					OnPostOnResumeAsync(result);
				}

			}.execute("");

		} catch (Exception ex) {
			DBLogger.e(Session.GetLogTag(), ex);
		}

	}

	private void ShowFacebookErrorFirstTimeDialog() {
		SharedPreferences prefs = getSharedPreferences(
				"main_activity", MODE_PRIVATE);
		boolean isFirstTime = prefs.getBoolean(
				"IsErrorNotificationFirstTime1", true);

		if (isFirstTime) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.ErrorNotificationFirstTimeDialogMessageTitle);
			alertDialog
					.setMessage(getString(R.string.ErrorNotificationFirstTimeDialogMessage));
			alertDialog.setIcon(R.drawable.imonline);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			alertDialog.show();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsErrorNotificationFirstTime1", false);
			editor.commit();
		}
	}

	/**
	 * Shown after each resume while the app is expired, until the unlock button is pressed once.
	 * That choice is kept under "WasUnlockerPressed" in the "main_activity" preferences, and OK
	 * only closes the dialog.
	 */
	private void ShowTrialExpiredDialog(){
		SharedPreferences prefs = getSharedPreferences("main_activity", MODE_PRIVATE);
		
		boolean wasUnlockerPressed=prefs.getBoolean("WasUnlockerPressed", false);
		
		if (!wasUnlockerPressed){
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.app_name);
			alertDialog.setMessage(getString(R.string.expired));
			alertDialog.setIcon(R.drawable.imonline);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
					"OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
					getString(R.string.unlocker), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// open the market
					DBLogger.d(Session.GetLogTag(), "Mira - Open aplication on market");
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.dravetor.unlockers.imonline"));
					startActivity(intent);
					
					alertDialog.dismiss();
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("WasUnlockerPressed", true);
					editor.commit();

				}
			});
			
			alertDialog.show();
			
		}
	}

	protected void OnPostOnResumeAsync(LicenseInfo info) {

		try {

			// Reset to true on every check. It becomes false only for a non-trial license when
			// IsAppFullyLicensed also succeeds, including when info is null.
			_isTrial = true;

			if (info != null && info.GetLicenseType().equals("Trial")) // trial license
			{
				// The "#" in the trial text is replaced by the remaining days; with 5 days left,
				// "#" becomes "5".
				Toast.makeText(
						ContextHelper.GetSafeContext(this),
						getString(R.string.trial_toast)
								.replace(
										"#",
										String.valueOf(info
												.GetRemainingDays())),
						Toast.LENGTH_LONG).show();

			} else {
				if (LicenseManager.IsAppFullyLicensed("1", this,
						"com.dravetor.unlockers.imonline"))

					_isTrial = false;
			}

			if (LicenseManager.IsAppExpired("1", this,
					"com.dravetor.unlockers.imonline")) {			
				
				ShowTrialExpiredDialog();
			}		
			
			
			ListSaver.activeActivity(true);

			if (!isNetworkAvailable()) {
				Toast.makeText(ContextHelper.GetSafeContext(this),
						R.string.no_internet_conection,
						Toast.LENGTH_SHORT).show();
			}
			isLocalActivityStarted = false;
			// Services and list refresh run only when a current user is set and the screen is still
			// shown.
			if (ListSaver.getCurrentUser() != null && !_isPaused) {
				try {
					BackgroundWorker
							.StopBackgroundWork(ContextHelper.GetSafeContext(this));

					// The foreground service starts only when no login is needed and it is not
					// already running since the last onPause.
					if (!LoginManager.IsLogInRequired(this,
							ListSaver.GetApplicationMetadata())) {
						if (!_isForgroundServiceRunning) {
							startService(_forgroundService);
							_isForgroundServiceRunning = true;
						}
					}

				} catch (Exception e) {
					DBLogger.e(Session.GetLogTag(),
							"ui creation problem", e);
				}

				// Reloads the saved friends for currentUser into the adapter and re-sorts them by
				// name.
				if (ListSaver.get(this, currentUser) != null
						&& listAdapter != null) {
					listAdapter.SetFriends(ListSaver.get(this, currentUser));
					SetChangedListAdapter();
				}
				// refreshCount counts completed passes. On the first pass the adapter is already
				// attached by getLoginUserFriends, and later passes attach it again.
				if (refreshCount != 0) {
					setListAdapter(listAdapter);
				}
				
				ExpandAndCollapse();

				showNoOnlineFriendsMessage();
				
				refreshCount++;
			}
		} catch (Exception ex) {
			DBLogger.e(Session.GetLogTag(), ex);
		}

	}

	/**
	 * Counts finished refresh passes in OnPostOnResumeAsync and decides whether the adapter is
	 * attached again.
	 */
	int refreshCount = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// The foreground service is always stopped here. Background work starts only when the
		// screen is on and the user did not go to another of the app's screens. For example,
		// pressing Home with the screen on starts it, while the screen turning off does not.
		super.onPause();
		_isPaused = true;
		
		stopService(_forgroundService);
		_isForgroundServiceRunning = false;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		if (!isLocalActivityStarted && isScreenOn) {
			StartBackgroundService();
		}
	}

	/**
	 * Background work needs a non-empty saved list for currentUser, a logged-in user and no
	 * shutdown request. Exceptions are logged, not thrown.
	 */
	private void StartBackgroundService() {
		try {
			if (ListSaver.get(
					ContextHelper.GetSafeContext(this), currentUser)
					.size() > 0
					&& LoginManager.IsLoggedIn()) {
				if (!turnOff) {
					BackgroundWorker
							.DoBackgroundWork(ContextHelper
									.GetSafeContext(this));
				}
			}

		} catch (Exception e) {
			DBLogger.e(Session.GetLogTag(), "ui creation problem",
					e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher#OnAsyncResult
	 * (java.lang.String, java.lang.Boolean, java.lang.Object)
	 */
	@Override
	public void OnAsyncResult(String callID, Boolean succeeded, Object result) {
		// Only the "Login" call is handled, and only when it succeeds; failures and other call IDs
		// leave the screen unchanged.
		if ("Login".equals(callID)) {
			if (succeeded) {
				try {
					// Any background service is stopped before the foreground service takes over
					// for the visible screen.
					stopService(_backgroundService);
					if (!_isForgroundServiceRunning) {
						startService(_forgroundService);
						_isForgroundServiceRunning = true;
					}

					enableMenu();

				} catch (Exception e) {
					DBLogger.e(Session.GetLogTag(), "ui creation problem",e);
				}

				// Passes true into OnLogin(Boolean), which removes the button and loads the friend
				// list.
				OnLogin();

			}
		}

	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The sign-in's answer comes back here, so it is handed on to LoginManager.
		LoginManager.AuthorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		DBLogger.d(Session.GetLogTag(), "Mira - OnDestroy");
		// Services are stopped only after an explicit turn-off. Any other destroy leaves the
		// foreground service and background work as they were.
		if (turnOff) {
			stopService(_forgroundService);
			BackgroundWorker
					.StopBackgroundWork(ContextHelper.GetSafeContext(this));
		}

		super.onDestroy();
	}

	/**
	 * Returns true when any network whose type name is WIFI or MOBILE, compared ignoring case, is
	 * connected. Other network types are not counted.
	 */
	private boolean isNetworkAvailable() {
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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

	

}
