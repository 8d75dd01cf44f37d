/*
 * Settings screen built from the preferences resource, covering language and notification sound.
 * On creation it applies the stored language to the app resources and shows the chosen language's
 * label as its summary. A language change restarts the screen so its texts reload. If app_ringtone
 * is unset it is seeded with the system notification sound URI, and the ringtone summary shows the
 * sound's title, or the silent string when no ringtone resolves.
 */
package com.dravetor.imonline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

import java.util.Locale;

public class Preferences extends PreferenceActivity
{

	  @Override 
	  protected void onCreate(Bundle savedInstanceState) 	
	  {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences); 
		
        ListPreference languagePreference = (ListPreference)findPreference("language");
        try{
        	// Runs on every creation; a missing language value arrives as "" and selects the
        	// default locale.
        	ChangeLocale(getBaseContext(), PreferenceManager.getDefaultSharedPreferences(getBaseContext()) .getString("language", ""));
        	// Set summary to be the user-description for the selected value
            CharSequence txt = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("language", "");
            // findIndexOfValue returns -1 when the stored value is not among the entry values, for
            // example "". Indexing with -1 then throws, the catch logs it, and the summary is left
            // unchanged.
            txt = languagePreference.getEntries()[languagePreference.findIndexOfValue(txt.toString())];
            languagePreference.setSummary(txt);
        }catch (Exception ex){
        	 DBLogger.e(Session.GetLogTag(), "Error changing language", ex);
        }
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Get the new value saved in the preferences
                    String newLanguage = newValue.toString();
                    ChangeLocale(getBaseContext(), newLanguage);
                    // Starting a fresh instance and finishing this one rebuilds the screen's
                    // strings under the new locale. Returning true lets the new value be saved.
                    Intent refresh = new Intent(Preferences.this, Preferences.class);
                    startActivity(refresh);
    				finish();
                    return true;
            }
        });
		
    		// The "not_set" default is returned only when no app_ringtone value is stored.
    		if(PreferenceManager.getDefaultSharedPreferences(ContextHelper.GetSafeContext(this)).getString("app_ringtone", "not_set").equals("not_set")){
    			
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ContextHelper.GetSafeContext(this)).edit();
    			
    			editor.putString("app_ringtone","content://settings/system/notification_sound");

    			// commit writes synchronously, so the read in GetRingtoneName below sees the
    			// seeded value.
    			editor.commit();
    		}
    		
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        

        
        final RingtonePreference ringtoneRingtonePreference = (RingtonePreference)findPreference("app_ringtone");
        
        ringtoneRingtonePreference.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI);
		String ringtoneName = GetRingtoneName();

		// If the resolved title equals "defaultRingtone", the XML defaults are applied and the
		// name is read again. With readAgain false, setDefaultValues writes defaults only if they
		// were never applied before, and never overwrites stored values.
		if (ringtoneName.equals("defaultRingtone")){
			 PreferenceManager.setDefaultValues(this, R.layout.preferences, false);
			 ringtoneName = GetRingtoneName();
		}
	        ringtoneRingtonePreference.setSummary(ringtoneName);
        
    			
		ringtoneRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                       // Uses newValue because the preference has not been stored yet while this
                       // listener runs, so reading it back would give the old sound.
                       String ringtoneName = GetRingtoneName(newValue.toString());
                       
            		   RingtonePreference ringtonePreference =  (RingtonePreference)findPreference("app_ringtone");
	        		   ringtonePreference.setSummary(ringtoneName);
                       
                    return true;
            }
        });
		
	}
	
	/**
	 * Gives the context's resources a new Configuration whose only field set here is the locale.
	 * An empty lang uses Locale.getDefault(); otherwise a language-only Locale is built, so "fr"
	 * becomes new Locale("fr").
	 */
	public static void ChangeLocale(Context c, String lang){
		
		
		Locale locale;
		if (lang.equals("")){
			 locale = Locale.getDefault();
		}
		else{
 		locale = new Locale(lang); 
		}
		Configuration config = new Configuration();
		config.locale = locale;
		c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
		
	}
	
	
	
	private String GetRingtoneName(){
		
		String ringtoneName = "";
					final Ringtone SelectedRingtone = RingtoneManager.getRingtone(ContextHelper.GetSafeContext(this), GetRingtoneUri());
					// getRingtone gives null when the URI resolves to no ringtone; the silent
					// string is shown instead.
					if (SelectedRingtone != null){
						ringtoneName = SelectedRingtone.getTitle(ContextHelper.GetSafeContext(this));
					}
					else{
						ringtoneName = this.getString(R.string.silent);
					}
				
					return ringtoneName;
	}
	
	private String GetRingtoneName(String newValueStr){
		
		String ringtoneName = "";
					final Ringtone SelectedRingtone = RingtoneManager.getRingtone(ContextHelper.GetSafeContext(this), GetRingtoneUri(newValueStr));
					if (SelectedRingtone != null){
						ringtoneName = SelectedRingtone.getTitle(ContextHelper.GetSafeContext(this));
					}
					else{
						ringtoneName = this.getString(R.string.silent);
					}
				
					return ringtoneName;
	}
	
	private Uri GetRingtoneUri(){
		
		// Falls back to the system notification sound URI when app_ringtone has no stored value.
		String strRingtonePreference = PreferenceManager.getDefaultSharedPreferences(ContextHelper.GetSafeContext(this)).getString("app_ringtone", "content://settings/system/notification_sound");
		return GetRingtoneUri(strRingtonePreference);
	
	}
	
	private Uri GetRingtoneUri(String newValue){
        return Uri.parse(newValue);
	}
	
	 @Override
	 protected Dialog onCreateDialog(int id) {
	       return super.onCreateDialog(id);
	             
	 }
	 
	 @Override
	    protected void onPause() {
	        super.onPause();
	        ListSaver.activeActivity(false);
	        
	    }
	 
	 @Override
	    protected void onResume() {
	        super.onResume();
			ListSaver.activeActivity(true);

	    }
	 
	@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return super.onKeyDown(keyCode, event);
	    }    
	
	@Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }

}
