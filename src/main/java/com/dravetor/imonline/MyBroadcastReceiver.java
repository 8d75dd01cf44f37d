/*
 * Reacts to the boot-completed broadcast by installing the app error handler and running
 * BackgroundWorker's work, logging when it starts and ends. DBLogger and the Session tag and name
 * are set up for every broadcast received, before the action is checked. Any other action, or a
 * null intent or context, does nothing further.
 */
package com.dravetor.imonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

public class MyBroadcastReceiver extends BroadcastReceiver {
 
    public void onReceive(Context context, Intent intent) {

		DBLogger.Initialize(context);
    	Session.SetLogTag("Dravetor FBOnlineFriends");
        Session.SetAppName("I'm Online");
    	
         if (intent != null && context != null &&
        			intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ) {
        	 
        	 	AppErrorHandler.SetErrorHandler();
        		 
	       		 DBLogger.e(Session.GetLogTag(), "MyBroadcastReceiver start onRecieve");
	       		 BackgroundWorker.DoBackgroundWork(context);
	       		 DBLogger.e(Session.GetLogTag(), "MyBroadcastReceiver end onRecieve");
        	 	
          } 


    }
 
}
