/*
 * Checks that each failure path of AppLoginListener, cancel, dialog error and server error,
 * reports a failed "Login" result named after that path and clears the session's wait for the auth
 * callback. The results arrive through the main looper, so the test waits for all three before
 * checking their order.
 */
package com.dravetor.facebook.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;
import com.dravetor.facebook.Session;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class AppLoginListenerTest {

	@Test
	public void eachFailedOutcomeReportsItsResultAndEndsTheWait() throws Exception {
		AppTests.resetStatics();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> results = new ArrayList<String>();
		AppLoginListener listener = new AppLoginListener((id, ok, extra) -> results.add(id + " " + ok + " " + extra),
				new Facebook("app"), activity, new String[] { "xmpp_login" });

		// Each case first marks the session as waiting, so the assertion after it shows that this
		// one callback cleared the wait.
		Session.WaitForAuthCallback(new Facebook("app"));
		listener.onCancel();
		assertFalse(Session.IsWaitingForAuthCallback());
		Session.WaitForAuthCallback(new Facebook("app"));
		listener.onError(new DialogError("dialog failed", -2, "https://m.facebook.com/dialog/oauth"));
		assertFalse(Session.IsWaitingForAuthCallback());
		Session.WaitForAuthCallback(new Facebook("app"));
		listener.onFacebookError(new FacebookError("access_denied"));
		assertFalse(Session.IsWaitingForAuthCallback());

		// Each report is the id, ok flag and extra joined by spaces.
		AppTests.await(() -> results.size() == 3);
		assertEquals("Login false Canceled", results.get(0));
		assertEquals("Login false Error", results.get(1));
		assertEquals("Login false FacebookError", results.get(2));
	}
}
