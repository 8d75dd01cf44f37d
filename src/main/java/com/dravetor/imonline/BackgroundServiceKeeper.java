/*
 * Keeps the background service fresh with a repeating wake-up alarm. Keep, called from the
 * service's onCreate, stores the service and an application context and arms a half-hourly
 * broadcast to BGReciever, whose Ping stops and restarts the service when one is running. Unkeep
 * cancels that alarm. All state is static and shared across calls, so Ping needs Keep to have set
 * the context first.
 */
package com.dravetor.imonline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

import java.util.Calendar;

public class BackgroundServiceKeeper
{		
	/**
	 * Last service given to Keep; used only to derive a context in Unkeep.
	 */
	private static BackgroundService _bgService;
	private static Intent _updateintent;
    private static PendingIntent _senderIntent;
    /**
     * Set once and reused, so later Keep calls keep the first context.
     */
    private static Context _appContext;
    
    public static void Keep(BackgroundService bgService)
    {
    	_bgService = bgService;
    	
    	if(_appContext == null)
    	{
    		_appContext = ContextHelper.GetSafeContext(_bgService);
    	}
    	
    	_updateintent = new Intent(_appContext, BGReciever.class);
    	// Request code 0 and flags 0 give the same PendingIntent on each Keep, so the alarm set
    	// below replaces the earlier one instead of adding another.
    	_senderIntent = PendingIntent.getBroadcast(_appContext, 0, _updateintent, 0);
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, 30);
        
        AlarmManager am = (AlarmManager) _appContext.getSystemService(Context.ALARM_SERVICE);
        // First fire is half an hour from now, so the restart a ping causes does not ping again at
        // once. The alarm wakes the device, and the half-hour interval is inexact.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, _senderIntent);
    }
    
    /**
     * Cancels the alarm once a context is found; returns without action when neither a context nor
     * a service was ever stored.
     */
    public static void Unkeep()
    {    
    	if(_appContext == null)
    	{
    		if(_bgService == null)
    		{
    			return;
    		}
    		
    		_appContext = ContextHelper.GetSafeContext(_bgService);
    	}
    	
    	if(_appContext != null)
    	{
    		AlarmManager am = (AlarmManager) _appContext.getSystemService(Context.ALARM_SERVICE);
    		am.cancel(_senderIntent);    	
    	}
    }

	/**
	 * Restarts rather than just starts, so onCreate runs again: preferences are reread and Keep
	 * sets the alarm anew. With no running instance it only logs.
	 */
	public static void Ping()
	{
		DBLogger.d(Session.GetLogTag() + " pinger" , "BackgroundServiceKeeper ping");

		if (BackgroundService.GetRunningInstance() != null) 
		{
			_appContext.stopService(new Intent(_appContext, BackgroundService.class));
			_appContext.startService(new Intent(_appContext, BackgroundService.class));		
		}
		else
		{
			DBLogger.d(Session.GetLogTag() + " pinger" , "BackgroundService.GetRunningInstance() is null");
		}
	}
}
