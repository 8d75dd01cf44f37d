/*
 * Robolectric tests of signing in and out against the FacebookServer and FacebookApp, with the
 * session kept in the "facebook-session" preferences. Signing in stores the uid and name and
 * starts ForgroundService. A saved session is restored on the next start unless it was granted
 * other permissions or has expired, and logging out clears it. The first child of the main layout
 * is the login Button whenever nobody is signed in.
 */
package com.dravetor.imonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.login.FacebookLoginResult;
import com.dravetor.facebook.login.LoginManager;
import com.dravetor.stubs.DeviceNetwork;
import com.dravetor.stubs.FacebookApp;
import com.dravetor.stubs.FacebookServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class LoginTest {
	private FacebookServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTests.setUpApp();
	}

	/**
	 * The first row of the main layout is the login Button when signed out, and something else
	 * once signed in.
	 */
	private static View firstRow(MainActivity main) {
		return AppTests.firstRow(main);
	}

	private static MainActivity logIn() throws Exception {
		return AppTests.logIn().get();
	}

	@Test
	public void loginButtonSignsInSavesTheSessionAndStartsTracking() throws Exception {
		MainActivity main = logIn();
		SharedPreferences saved = main.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		assertEquals("100", saved.getString("uid", null));
		assertEquals("Dana Levi", saved.getString("name", null));
		assertEquals(main.getString(R.string.no_selected_friends), ((TextView) firstRow(main)).getText().toString());
		// Signing in starts ForgroundService, and both friend items in the menu become enabled.
		assertEquals(ForgroundService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		Menu menu = AppTests.menuOf(main);
		assertTrue(menu.findItem(R.id.addAFriend).isEnabled());
		assertTrue(menu.findItem(R.id.logOut).isEnabled());
	}

	@Test
	public void cancelledSignInKeepsTheButtonAndASecondLoginWhileOneWaitsIsRefused() throws Exception {
		// No login here: the button click starts a sign-in that stays waiting for authorization.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Button) firstRow(main)).performClick();
		AppTests.await(() -> true);

		List<Object> results = new ArrayList<Object>();
		// A second Login while one waits reports WaitingForAuthorization through its callback
		// instead of starting again.
		LoginManager.Login((id, ok, extra) -> results.add(extra), main, ListSaver.GetApplicationMetadata());
		AppTests.await(() -> results.size() == 1);
		assertEquals(FacebookLoginResult.WaitingForAuthorization, results.get(0));

		// Answering with false ends the waiting sign-in unsuccessfully, so the button stays and no
		// callback is left pending.
		assertTrue(FacebookApp.answer(main, false));
		AppTests.await(() -> true);
		assertFalse(LoginManager.IsLoggedIn());
		assertTrue(firstRow(main) instanceof Button);
		assertFalse(Session.IsWaitingForAuthCallback());
	}

	@Test
	public void nextStartRestoresTheSavedSessionAndTracksAgain() throws Exception {
		logIn();
		// Clearing statics and recorded services acts as a new process, so only the restored
		// session's own service start is seen.
		AppTests.resetStatics();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Offline, as the licence server is unreachable too: the licence check answers nothing.
		DeviceNetwork.set(RuntimeEnvironment.getApplication(), false, false);

		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The saved session is restored without the button showing.
		assertFalse(firstRow(next) instanceof Button);
		assertEquals("Dana Levi", Session.GetCurrentSession().GetName());
		// The service start may be queued, so the test waits for it before reading it.
		AppTests.await(() -> shadowOf(next).peekNextStartedService() != null);
		assertEquals(ForgroundService.class.getName(), shadowOf(next).getNextStartedService().getComponent().getClassName());
		// With the network off, the no-connection toast is shown.
		assertEquals(next.getString(R.string.no_internet_conection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedSessionForOtherPermissionsOrExpiredIsDroppedAndTheButtonShows() throws Exception {
		MainActivity main = logIn();
		SharedPreferences saved = main.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		// A saved permission set that differs from the app's makes the next start drop the
		// session, clearing the saved uid too.
		saved.edit().putString("permissions", "READ_STREAM").commit();
		AppTests.resetStatics();
		assertTrue(firstRow(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof Button);
		assertNull(saved.getString("uid", null));

		logIn();
		// expires_in is in epoch milliseconds; one second in the past counts as expired.
		saved.edit().putLong("expires_in", System.currentTimeMillis() - 1000).commit();
		AppTests.resetStatics();
		assertTrue(firstRow(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof Button);
	}

	@Test
	public void logOutClearsTheSessionExpiresItsTokenAndBringsTheButtonBack() throws Exception {
		MainActivity main = logIn();
		SharedPreferences saved = main.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		// The token is kept so the server can confirm logout expired it.
		String token = saved.getString("access_token", null);

		Menu menu = AppTests.menuOf(main);
		main.onOptionsItemSelected(menu.findItem(R.id.logOut));
		AppTests.await(() -> true);

		// Logout removes the token locally, expires it on the server, brings the button back and
		// disables the friend menu items.
		assertNull(saved.getString("access_token", null));
		assertFalse(LoginManager.IsLoggedIn());
		assertTrue(server.isExpired(token));
		assertTrue(firstRow(main) instanceof Button);
		assertFalse(menu.findItem(R.id.addAFriend).isEnabled());
		assertFalse(menu.findItem(R.id.logOut).isEnabled());
	}
}
