/*
 * Schedules and cancels the repeating alarm that starts BackgroundService. DoBackgroundWork sets
 * an inexact repeating alarm, first due now, at the polling interval from preferences; each firing
 * sends a start intent that runs the service's onStartCommand. StopBackgroundWork cancels that
 * alarm and the keeper's alarm, and stops the service.
 */
package com.dravetor.imonline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

public class BackgroundWorker 
{
	private static Intent _updateintent;
    private static PendingIntent _serviceIntent;
    /**
     * One fixed request code is shared by both methods so the cancel matches the alarm.
     */
    private static int request_code = 12071976;
    
	public static void DoBackgroundWork(Context context)
	{
		DBLogger.d(Session.GetLogTag(), "BackgroundWorker.DoBackgroundWork called");
    	_updateintent = new Intent(context, BackgroundService.class);    	
    	_serviceIntent = PendingIntent.getService(context, request_code, 
    			_updateintent, 0);
    	
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a firing due during sleep waits until it
        // wakes; setting it with the same PendingIntent replaces any earlier alarm.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
        		SystemClock.elapsedRealtime(), GetInterval(context), 
        		_serviceIntent);
	}	
	
	/**
	 * Reads listPref as milliseconds, default 60000; a non-numeric value makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private static long GetInterval(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ContextHelper.GetSafeContext(context));
		
		String strUpdateTime = settings.getString("listPref", "60000");
		
		return Integer.parseInt(strUpdateTime);
	}
	
	public static void StopBackgroundWork(Context context)
	{
		DBLogger.d(Session.GetLogTag(), "BackgroundWorker.StopBackgroundWork called");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// The same intent and request code as DoBackgroundWork's, so the cancel matches its alarm even
    	// when it was set in an earlier process.
    	_updateintent = new Intent(context, BackgroundService.class);
    	_serviceIntent = PendingIntent.getService(context, request_code, _updateintent, 0);
    	am.cancel(_serviceIntent);  
    	// Also cancels the keeper's half-hourly alarm, so it no longer pings for restarts.
    	BackgroundServiceKeeper.Unkeep();
    	
    	if(_updateintent != null)
    	{
    		context.stopService(_updateintent);
    	}
	}
}
