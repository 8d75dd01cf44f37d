/*
 * Checks that the Preferences screen shows the stored language and sound, restarts itself when the
 * language changes, and writes the interval, enable and vibration settings to the default
 * preferences under the keys the services read.
 */
package com.dravetor.imonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dravetor.stubs.AppRunner;
import com.dravetor.AppTests;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class PreferencesTest {

	@Test
	public void settingsShowTheLanguageAndSoundAndStoreUnderTheKeysTheServicesRead() throws Exception {
		AppTests.resetStatics();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Stored before the screen opens so its creation applies that language.
		settings.edit().putString("language", "iw").commit();

		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		ListPreference language = (ListPreference) screen.findPreference("language");
		// The summary shows the entry name for the stored value, and the screen's locale follows
		// it.
		assertEquals("עברית", language.getSummary().toString());
		assertEquals(new Locale("iw").getLanguage(), screen.getResources().getConfiguration().locale.getLanguage());

		// Accepting a new language updates the base context's locale, starts a fresh Preferences
		// and finishes this one.
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "in"));
		assertEquals(new Locale("in").getLanguage(), screen.getBaseContext().getResources().getConfiguration().locale.getLanguage());
		assertEquals(Preferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		Preference sound = screen.findPreference("app_ringtone");
		assertEquals("content://settings/system/notification_sound", settings.getString("app_ringtone", null));
		// An empty ringtone value means silent, and the summary says so.
		assertTrue(sound.getOnPreferenceChangeListener().onPreferenceChange(sound, ""));
		assertEquals(screen.getString(R.string.silent), sound.getSummary().toString());

		ListPreference interval = (ListPreference) screen.findPreference("listPref");
		// Values are milliseconds: 30000 is 30 seconds and 600000 is 10 minutes.
		assertArrayEquals(new CharSequence[] { "30000", "60000", "120000", "300000", "600000" }, interval.getEntryValues());
		interval.setValue("300000");
		((CheckBoxPreference) screen.findPreference("checkboxEnable")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("vibration")).setChecked(false);
		// Each preference writes straight to the default preferences under its key.
		assertEquals("300000", settings.getString("listPref", null));
		assertFalse(settings.getBoolean("checkboxEnable", true));
		assertFalse(settings.getBoolean("vibration", true));
	}
}
