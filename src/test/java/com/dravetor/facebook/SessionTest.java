/*
 * Tests of the session layer: restoring a saved session from shared preferences, how the async
 * request listener filters error replies, the application secret lookup and FQL queries. Each test
 * first clears the app's static state, so no session from an earlier test is still current; tests
 * that call the server also start it and set the network through AppTests.setUpApp.
 */
package com.dravetor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.stubs.FacebookServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class SessionTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Restore and GetCurrentSession read a static session, so it is cleared before every test.
		AppTests.resetStatics();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Writes a saved session under "facebook-session" with the given permission string and an
	 * expiry in milliseconds since the epoch, and returns the preferences so a test can check
	 * whether Restore erased them.
	 */
	private SharedPreferences save(String permissions, long expires) {
		SharedPreferences saved = app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		saved.edit().putString("app_id", "app").putString("access_token", "token-100").putLong("expires_in", expires)
				.putString("uid", "100").putString("name", "Dana Levi").putString("permissions", permissions).commit();
		return saved;
	}

	@Test
	public void restoreTakesTheSamePermissionsInAnyOrderAndDropsAnotherGrant() throws Exception {
		// The saved permissions are upper case and in another order than the ones asked for; the
		// test expects the match to ignore both.
		save("FRIENDS_PHOTOS|XMPP_LOGIN", System.currentTimeMillis() + 3600000);
		assertEquals("100", Session.Restore(app, new String[] { "xmpp_login", "friends_photos" }).GetUid());

		// The first Restore set the static session, so it is cleared before the second case.
		AppTests.resetStatics();
		SharedPreferences saved = save("FRIENDS_PHOTOS|XMPP_LOGIN", System.currentTimeMillis() + 3600000);
		// Asking for fewer permissions than were saved counts as a mismatch: Restore returns null
		// and, as the next assertion checks, removes the saved uid.
		assertNull(Session.Restore(app, new String[] { "xmpp_login" }));
		assertNull(saved.getString("uid", null));
	}

	@Test
	public void restoreRefusesAnExpiredToken() {
		// The expiry is one second in the past.
		SharedPreferences saved = save("XMPP_LOGIN", System.currentTimeMillis() - 1000);
		assertNull(Session.Restore(app, new String[] { "xmpp_login" }));
		assertNull(Session.GetCurrentSession());
		// Unlike a permission mismatch, an expired token leaves the saved data in place.
		assertNotNull(saved.getString("uid", null));
	}

	@Test
	public void aReplyWithAnErrorCallsNoOne() {
		List<JSONObject> replies = new ArrayList<JSONObject>();
		AsyncRequestListener listener = new AsyncRequestListener() {
			@Override
			public void onComplete(JSONObject response, Object state) {
				replies.add(response);
			}
		};
		// Both error shapes are rejected, the nested "error" object and the flat "error_code"
		// form, and so is a body that is not JSON.
		listener.onComplete("{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}", null);
		listener.onComplete("{\"error_code\":190,\"error_msg\":\"Invalid OAuth 2.0 Access Token\"}", null);
		listener.onComplete("<html>", null);
		assertEquals(0, replies.size());

		// Only a plain JSON object reaches the typed onComplete, already parsed.
		listener.onComplete("{\"id\":\"100\"}", null);
		assertEquals("100", replies.get(0).optString("id"));
	}

	@Test
	public void theApplicationSecretIsTheSessionsOrEmptyWhenFacebookCannotBeReached() throws Exception {
		AppTests.setUpApp();
		// The helper saves and opens the session, and the secret comes from the server's data for
		// this token.
		assertEquals("secret-101", AppTests.session("token-101", "101", "Avi Cohen").GetApplicationSecret());
		// With the server down the lookup gives an empty string rather than null or an exception;
		// the restart in finally keeps later tests from running without a server.
		FacebookServer.stop();
		try {
			assertEquals("", Session.GetCurrentSession().GetApplicationSecret());
		} finally {
			FacebookServer.start();
		}
	}

	@Test
	public void fqlWrapsTheRepliedRowsUnderDataAndNeedsASession() throws Exception {
		AppTests.setUpApp();
		// No session is saved yet, so ExecuteFQL returns null.
		assertNull(FQL.ExecuteFQL("SELECT name FROM user WHERE uid=me()"));
		AppTests.session("token-100", "100", "Dana Levi");
		JSONObject reply = FQL.ExecuteFQL("SELECT name FROM user WHERE uid=me()");
		// The rows of the reply come back wrapped in a "data" array.
		assertEquals("Dana Levi", reply.getJSONArray("data").getJSONObject(0).getString("name"));
	}
}
