/*
 * Tests of the app's background side: the alarm MainActivity sets when it is left, the
 * BackgroundService that alarm starts and the notification it posts, boot handling, the keeper
 * alarm that restarts the service, licence checks, turning the app off, and the service's update
 * interval and network check. Alarms are found through Robolectric's shadow AlarmManager by the
 * component their pending intent targets, and notification text is read by inflating the
 * notification's content view. Some tests call resetStatics midway to act as a new process while
 * saved preferences and alarms remain.
 */
package com.dravetor.imonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.OnlinePresence;
import com.dravetor.licensing.LicenseInfo;
import com.dravetor.licensing.LicenseManager;
import com.dravetor.stubs.DeviceNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppRunner.class)
public class BackgroundTest {
	private Application app;
	/**
	 * Shadow of the app's alarm service, read on each alarmFor call so it sees alarms set or
	 * cancelled since setUp.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		AppTests.setUpApp();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm whose operation starts or broadcasts to the component, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> component) {
		// Compares the target class name of each alarm's saved intent; the first match is
		// returned.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(component.getName()))
				return alarm;
		}
		return null;
	}

	private Notification notification() {
		// The status notification is posted under id 1; null when none is showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private String notificationText(Notification notification) {
		// Inflates the RemoteViews into a throwaway parent so the TextView with id text can be
		// read.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void leavingMainActivitySetsTheAlarmWhoseServiceShowsTheExpiredNotification() throws Exception {
		// Sets the update interval preference to two minutes, stored as a string of milliseconds.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listPref", "120000").commit();
		ActivityController<MainActivity> main = FriendsTest.logInWithChosenFriends();
		main.pause();
		// Clears services started while logging in, so the later check sees only what the licence
		// answer starts.
		shadowOf(app).clearStartedServices();
		// A licence answer that comes in after the pause leaves the alarm, and starts no tracking in front.
		main.get().OnPostOnResumeAsync(null);
		ShadowAlarmManager.ScheduledAlarm work = alarmFor(BackgroundService.class);
		// The alarm repeats at the listPref value, 120000 ms.
		assertEquals(120000, work.getIntervalMs());
		assertNull(shadowOf(app).getNextStartedService());

		Intent start = shadowOf(work.operation).getSavedIntent();
		// Starts the service with the alarm's own intent, as the alarm would.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
		// The grey logo and the expired text show the state the service reports.
		assertEquals(R.drawable.logo_greyl, notification().icon);
		assertEquals(app.getString(R.string.expired), notificationText(notification()));

		// As in a new process: the service restores the saved session and polls; its answer keeps it expired.
		AppTests.resetStatics();
		// Holds the current notification so the wait ends only once Update posts a new one.
		Notification first = notification();
		service.get().Update();
		// Update's answer comes back through the main looper, so the looper runs until the
		// notification object changes.
		AppTests.await(() -> notification() != first);
		assertEquals(R.drawable.logo_greyl, notification().icon);
		assertEquals(app.getString(R.string.expired), notificationText(notification()));
		service.destroy();

		// With checkboxEnable off a started service posts nothing; all notifications are cancelled
		// first so the null below shows that.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkboxEnable", false).commit();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1).destroy();
		assertNull(notification());
	}

	@Test
	public void noAlarmForTheAppsOwnScreensAnEmptyListOrAfterLogOut() throws Exception {
		// Logging in with an empty friend list; leaving the activity then sets no alarm.
		ActivityController<MainActivity> main = AppTests.logIn();
		main.pause();
		assertNull("empty list", alarmFor(BackgroundService.class));

		main.resume();
		// One friend is added so the list is no longer empty, yet opening settings and then
		// pausing still sets no alarm.
		ListSaver.addFriend(new ChatFBFriend("Avi Cohen", "101", "", OnlinePresence.Offline), app);
		main.get().onOptionsItemSelected(AppTests.menuOf(main.get()).findItem(R.id.settings));
		main.pause();
		assertNull("settings", alarmFor(BackgroundService.class));

		main.resume();
		// Lets pending main-looper work finish before logging out.
		AppTests.await(() -> true);
		main.get().onOptionsItemSelected(AppTests.menuOf(main.get()).findItem(R.id.logOut));
		main.pause();
		assertNull("logged out", alarmFor(BackgroundService.class));
	}

	@Test
	public void bootInstallsTheErrorHandlerAndStartsBackgroundWork() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handed = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed[0] = ex);
		try {
			// A broadcast other than boot completed changes neither the handler nor the alarms.
			new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
			assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
			assertNull(alarmFor(BackgroundService.class));

			new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
			// Boot sets the BackgroundService alarm at one minute, with no listPref saved in this
			// test.
			assertEquals(60000, alarmFor(BackgroundService.class).getIntervalMs());

			// The crash is logged, then handed on to the handler it replaced.
			RuntimeException crash = new RuntimeException("crash");
			// Calling the installed handler directly checks that it passes the crash on to the
			// handler set before boot.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handed[0]);
		} finally {
			// The default handler is JVM-wide, so it is put back for other tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void theKeeperRestartsTheRunningServiceHalfHourlyUntilBackgroundWorkStops() throws Exception {
		// DoBackgroundWork sets the keeper alarm, and creating the service makes it the running
		// instance.
		BackgroundWorker.DoBackgroundWork(app);
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
		assertEquals(service.get(), BackgroundService.GetRunningInstance());
		ShadowAlarmManager.ScheduledAlarm keeper = alarmFor(BGReciever.class);
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, keeper.getIntervalMs());
		// The first trigger is about half an hour away; the 29-minute bound leaves slack for time
		// spent in the test.
		assertTrue(keeper.getTriggerAtMs() >= System.currentTimeMillis() + 29 * 60 * 1000);

		// While a service is running, the keeper's broadcast stops it and starts it again.
		new BGReciever().onReceive(app, shadowOf(keeper.operation).getSavedIntent());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		service.destroy();
		assertNull(BackgroundService.GetRunningInstance());
		// With no running instance the broadcast starts nothing.
		new BGReciever().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());

		BackgroundWorker.StopBackgroundWork(app);
		assertNull(alarmFor(BGReciever.class));

		// In a new process, stopping still cancels the alarm that the last one set.
		BackgroundWorker.DoBackgroundWork(app);
		// Clearing the statics drops the intents BackgroundWorker kept, yet StopBackgroundWork
		// still removes the BackgroundService alarm.
		AppTests.resetStatics();
		BackgroundWorker.StopBackgroundWork(app);
		assertNull(alarmFor(BackgroundService.class));
	}

	@Test
	public void notificationViewShowsItsFivePictures() throws Exception {
		ListSaver.addFriendThatNotify(new ChatFBFriend("Avi Cohen", "101", "https://graph.facebook.com/101/picture", OnlinePresence.Active));
		ListSaver.addFriendThatNotify(new ChatFBFriend("Noa Mizrahi", "102", "https://graph.facebook.com/102/picture", OnlinePresence.Active));
		// With two friends set to notify, the view is expected to hold five children.
		assertEquals(5, new NotificationView(app, null).getChildCount());
	}

	@Test
	public void theLicenceServerRefusesSoEveryCheckAnswersUnlicensed() throws Exception {
		String unlocker = "com.dravetor.unlockers.imonline";
		// The licence server refuses, so no licence info comes back and no licence type is stored.
		assertNull(LicenseManager.GetLicenseInfo("1", app, true));
		assertFalse(app.getSharedPreferences("1", 0).contains("LicenseType"));
		assertFalse(LicenseManager.IsAppLicensed("1", app, unlocker));
		assertFalse(LicenseManager.IsAppFullyLicensed("1", app, unlocker));
		assertFalse(LicenseManager.IsAppExpired("1", app, unlocker));
		assertFalse(LicenseManager.SetFullLicense("1", app, unlocker));
		assertTrue(LicenseManager.GetInstalls().isEmpty());

		assertFalse(LicenseManager.HasUnlocker(app, unlocker));
		PackageInfo installed = new PackageInfo();
		installed.packageName = unlocker;
		shadowOf(app.getPackageManager()).installPackage(installed);
		// HasUnlocker turns true once a package with the unlocker's name is installed.
		assertTrue(LicenseManager.HasUnlocker(app, unlocker));

		// A stored licence is used for a day without asking the server, then it is asked again.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// The store date is now, in the "dd/MM/yyyy HH:mm" format, so it is within a day.
		app.getSharedPreferences("1", 0).edit().putString("LicenseInfoStoreDate", format.format(new Date()))
				.putString("LicenseType", "Trial").putInt("LicenseRemainingDays", 0).commit();
		LicenseInfo stored = LicenseManager.GetLicenseInfo("1", app, true);
		assertEquals("Trial", stored.GetLicenseType());
		// A Trial licence with zero remaining days does not count as licensed.
		assertFalse(LicenseManager.IsAppLicensed("1", app, unlocker));
		app.getSharedPreferences("1", 0).edit()
				.putString("LicenseInfoStoreDate", format.format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L))).commit();
		assertNull(LicenseManager.GetLicenseInfo("1", app, true));

		MainActivity main = AppTests.logIn().get();
		// Without a licence the unlock item is visible in the menu.
		assertTrue(AppTests.menuOf(main).findItem(R.id.unlock).isVisible());
	}

	@Test
	public void turnOffFinishesAndStopsTrackingAndBackgroundWork() throws Exception {
		ActivityController<MainActivity> main = FriendsTest.logInWithChosenFriends();
		main.pause();
		// A service is created while paused; after resuming, the test waits until the
		// BackgroundService alarm is gone.
		Robolectric.buildService(BackgroundService.class).create();
		main.resume();
		AppTests.await(() -> alarmFor(BackgroundService.class) == null);
		main.get().onOptionsItemSelected(AppTests.menuOf(main.get()).findItem(R.id.turnOff));
		// Turning off finishes the activity.
		assertTrue(main.get().isFinishing());
		main.pause().stop();
		assertNull(alarmFor(BackgroundService.class));
		// Drains the stops recorded so far, so the set below holds only those made on destroy.
		while (shadowOf(app).getNextStoppedService() != null)
			;
		main.destroy();

		assertNull(alarmFor(BGReciever.class));
		Set<String> stopped = new HashSet<String>();
		// Collects each service stopped on destroy; exactly the foreground and background services
		// are expected.
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;)
			stopped.add(intent.getComponent().getClassName());
		assertEquals(Set.of(ForgroundService.class.getName(), BackgroundService.class.getName()), stopped);
	}

	@Test
	public void backgroundServiceReadsTheIntervalAndCountsOnlyWifiOrMobile() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listPref", "45000").commit();
		// A setting of 45000 ms comes back as 60000, while 300000 is kept as given.
		assertEquals(60000, Robolectric.buildService(BackgroundService.class).create().get().GetUpdateTime());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listPref", "300000").commit();
		assertEquals(300000, Robolectric.buildService(BackgroundService.class).create().get().GetUpdateTime());

		// Sends the session's log output to the tag "network" so the message can be counted.
		Session.SetLogTag("network");
		// Neither Wi-Fi nor mobile is connected, so Update logs that there is no connection.
		DeviceNetwork.set(app, false, false);
		Robolectric.buildService(BackgroundService.class).create().get().Update();
		assertEquals(1, ShadowLog.getLogsForTag("network").stream()
				.filter(log -> log.msg.contains("No Internet connection")).count());
		// Only mobile is connected, which counts as online, so the count stays at one.
		DeviceNetwork.set(app, false, true);
		Robolectric.buildService(BackgroundService.class).create().get().Update();
		assertEquals(1, ShadowLog.getLogsForTag("network").stream()
				.filter(log -> log.msg.contains("No Internet connection")).count());
	}
}
