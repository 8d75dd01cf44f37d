/*
 * Receives the keeper's repeating alarm broadcast and hands it to BackgroundServiceKeeper.Ping,
 * which restarts the background service if one is running.
 */
package com.dravetor.imonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

public class BGReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		DBLogger.d(Session.GetLogTag() + " BGReciever", "BGReciever onReceive");
		BackgroundServiceKeeper.Ping();
	}

}
