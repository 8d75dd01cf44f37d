package com.dravetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.login.LoginManager;
import com.dravetor.imonline.ListSaver;
import com.dravetor.imonline.MainActivity;
import com.dravetor.imonline.R;
import com.dravetor.stubs.DeviceNetwork;
import com.dravetor.stubs.FacebookApp;
import com.dravetor.stubs.FacebookServer;
import com.facebook.android.Facebook;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * Test helpers: the app keeps its state in static fields, which outlive Robolectric's per-test
 * application, so each test starts from a fresh process's state; and waiting for work that other
 * threads hand back to the main looper.
 */
public class AppTests {
	private static final Object[][] STATICS = {
			{ "com.dravetor.facebook.Session", "_singleton", null },
			{ "com.dravetor.facebook.Session", "_fbLoggingIn", null },
			{ "com.dravetor.imonline.ListSaver", "selectedFriends", null },
			{ "com.dravetor.imonline.ListSaver", "currentUser", null },
			{ "com.dravetor.imonline.ListSaver", "friendsThatNotify", new ArrayList<Object>() },
			{ "com.dravetor.imonline.ListSaver", "_isOnlinesExpanded", true },
			{ "com.dravetor.imonline.ListSaver", "_isOfflinesExpanded", true },
			{ "com.dravetor.imonline.ListSaver", "_isTodayExpanded", true },
			{ "com.dravetor.imonline.ListSaver", "_isThisWeekExpanded", true },
			{ "com.dravetor.imonline.DataBaseManager", "_instance", null },
			{ "com.dravetor.imonline.DataBaseManagerNew", "_instance", null },
			{ "com.dravetor.utils.DBLogger", "_instance", null },
			{ "com.dravetor.facebook.friends.FriendsManager", "_hasPendingUpdateRequest", false },
			{ "com.dravetor.facebook.xmpp.XMPPManager", "_instance", null },
			{ "com.dravetor.imonline.BackgroundService", "_instance", null },
			{ "com.dravetor.imonline.BackgroundServiceKeeper", "_appContext", null },
			{ "com.dravetor.imonline.BackgroundServiceKeeper", "_bgService", null },
			{ "com.dravetor.imonline.BackgroundWorker", "_serviceIntent", null },
			{ "com.dravetor.imonline.BackgroundWorker", "_updateintent", null },
	};

	public static void resetStatics() throws Exception {
		for (Object[] s : STATICS) {
			Field field = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
			field.setAccessible(true);
			field.set(null, s[2] instanceof ArrayList ? new ArrayList<Object>() : s[2]);
		}
	}

	/** A fresh process's state, the stand-ins up with their own data, and the device online on Wi-Fi. */
	public static FacebookServer setUpApp() throws Exception {
		resetStatics();
		FacebookServer server = FacebookServer.start();
		server.setData(null);
		FacebookApp.install(RuntimeEnvironment.getApplication());
		DeviceNetwork.set(RuntimeEnvironment.getApplication(), true, false);
		return server;
	}

	/** The view at the top of MainActivity's layout: the login button or the no-friends message. */
	public static View firstRow(MainActivity main) {
		return ((LinearLayout) main.findViewById(R.id.linearLayout)).getChildAt(0);
	}

	/** Starts MainActivity and logs in through its button and the Facebook app stand-in. */
	public static ActivityController<MainActivity> logIn() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		((Button) firstRow(main)).performClick();
		await(() -> true);
		if (!FacebookApp.answer(main, true))
			throw new AssertionError("no sign-in started");
		await(() -> LoginManager.IsLoggedIn() && !(firstRow(main) instanceof Button));
		shadowOf(main).clearNextStartedActivities();
		return controller;
	}

	/** Saves and opens a session with the token, as a login does. */
	public static Session session(String token, String uid, String name) {
		Facebook fb = new Facebook(ListSaver.GetApplicationMetadata().GetAppId());
		fb.setAccessToken(token);
		fb.setAccessExpires(System.currentTimeMillis() + 3600000);
		Session session = new Session(fb, uid, name, ListSaver.GetApplicationMetadata().GetPermissions());
		session.Save(RuntimeEnvironment.getApplication());
		return session;
	}

	/** The options menu the activity creates. */
	public static Menu menuOf(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
