/*
 * Checks the splash screen's timed hand-off to MainActivity and the main screen's first start with
 * nobody signed in.
 */
package com.dravetor.imonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;

import java.time.Duration;

import com.dravetor.AppTests;
import com.dravetor.stubs.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainActivityAfterFourSecondsAndFinishes() {
		LogIn splash = Robolectric.buildActivity(LogIn.class).setup().get();
		// At 3 seconds the splash is still open; 1.5 more seconds pass the 4-second mark, by which
		// it has opened MainActivity and is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(splash.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstStartShowsTheLoginButtonAndDisablesFriendItems() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Idling the main looper runs the work queued during setup before the layout is read.
		shadowOf(Looper.getMainLooper()).idle();

		LinearLayout layout = main.findViewById(R.id.linearLayout);
		Button login = (Button) layout.getChildAt(0);
		assertEquals(main.getString(R.string.mainLogIntoFacebook), login.getText().toString());

		Menu menu = AppTests.menuOf(main);
		// With no session the friend items are disabled, while turnOff stays enabled.
		assertFalse(menu.findItem(R.id.addAFriend).isEnabled());
		assertFalse(menu.findItem(R.id.logOut).isEnabled());
		assertTrue(menu.findItem(R.id.turnOff).isEnabled());
	}
}
