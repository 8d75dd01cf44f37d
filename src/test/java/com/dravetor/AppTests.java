package com.dravetor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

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
