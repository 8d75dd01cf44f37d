package com.dravetor.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.dravetor.facebook.FacebookApplicationMetadata;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;

/**
 * Static entry points for login state; every result reaches the dispatcher on the activity's UI
 * thread.
 */
public class LoginManager
{
	/**
	 * Checks if a user is currently logged-in to Facebook (in this application)
	 * @return true if a user is currently logged-in <br/>
	 *  false if user is not logged-in
	 */
	public static boolean IsLoggedIn()
	{
		// Counts only a session already current in memory; a saved session that has not been
		// restored does not count.
		return Session.GetCurrentSession() != null;
	}
	
	/**
	 * Checks if the user needs to log-in to Facebook in order to use the app. <br/>
	 * this call is faster than performing a {@link #Login(IFBAsyncResultCallbackDispatcher, Activity, FacebookApplicationMetadata)} operation
	 * because it doesn't actually perform the login for the user
	 * @param context the activity that will be used to open the login screen in case login is needed  
	 * @param appMetadata the Facebook application's metadata
	 * @return true is user needs to log-in <br/>
	 * 	 	   false is user is already logged-in
	 */
	public static boolean IsLogInRequired(Activity context, FacebookApplicationMetadata appMetadata)
	{
		// With no current session, a saved session restored with the app's permissions still means
		// no login is needed.
		if(!LoginManager.IsLoggedIn())
		{
			// try to restore session
			Context appContext = context.getApplicationContext();
			if(appContext == null)
				appContext = context;
			// Checks if there is a previously saved session
			Session session = Session.Restore(appContext, appMetadata.GetPermissions());
			// Checks if session was loaded
			if(session == null)
				return true;	
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Logs in user to the application
	 * @param callbacksDispatcher will be notified when login is done
	 * @param context will be used to get application context, and to open login screen (if needed)
	 * @param appMetadata the Metadata for the Facebook application
	 */
	public static void Login(final IFBAsyncResultCallbackDispatcher callbacksDispatcher, final Activity context, FacebookApplicationMetadata appMetadata)
	{
		// Defaults to honouring a pending authorization, so a second call while a dialog is open
		// gets WaitingForAuthorization.
		Login(callbacksDispatcher, context, appMetadata,false);
	}
	
	/**
	 * Logs in user to the application
	 * @param callbacksDispatcher will be notified when login is done
	 * @param context will be used to get application context, and to open login screen (if needed)
	 * @param appMetadata the Metadata for the Facebook application
	 * @param ignorePendingLogin if true, a pending authorization does not block this login
	 */
	public static void Login(final IFBAsyncResultCallbackDispatcher callbacksDispatcher, final Activity context, FacebookApplicationMetadata appMetadata, boolean ignorePendingLogin)
	{	
		// Clearing the flag lets a new authorize start even if an earlier dialog never reported
		// back.
		if(ignorePendingLogin)
		{
			// No need to actually wake up the login, the only thing to do is to reset the _waitingForAuth flag
			Session.WakeupForAuthCallback();
		}
		else
		{
			// Verify that authorization is not pending already:
			if(Session.IsWaitingForAuthCallback())
			{
				// fire the callback and exit. call will be marked as unsuccessful
				context.runOnUiThread(new Runnable()
				{
					public void run()
					{
						callbacksDispatcher.OnAsyncResult("Login",false,FacebookLoginResult.WaitingForAuthorization);
					}
				});
				return;
			}
		}
		Context appContext = context.getApplicationContext();
		if(appContext == null)
			appContext = context;
		// Checks if there is a previously saved session
		final Session session = Session.Restore(appContext, appMetadata.GetPermissions());
		// Checks if session was loaded
		if(session != null)
		{
			// fire the callback and exit. call will be marked as successful
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// no further actions needed
					callbacksDispatcher.OnAsyncResult("Login",true,FacebookLoginResult.Succeeded);
				}
			});
			return;
		}	
		// Final copies are needed because the Runnable below captures them.
		final Activity ctx = context;
		final String[] perms = appMetadata.GetPermissions();
		final Facebook fb = new Facebook(appMetadata.GetAppId());
		final AppLoginListener listener = new AppLoginListener(callbacksDispatcher,fb,ctx,perms);
		// The flag is set on the UI thread right before authorize; each AppLoginListener outcome
		// clears it again.
		context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Session.WaitForAuthCallback(fb);
				fb.authorize(ctx, perms, listener);
			}
		});
	}
	
	/**
	 * Logs out the user from the application<br/>
	 * does nothing when the user is not logged-in
	 * @param context the Android context
	 */
	public static void LogOut(final IFBAsyncResultCallbackDispatcher callbacksDispatcher, final Activity context)
	{
		// When nobody is logged in, nothing is cleared and no callback fires at all.
		if(LoginManager.IsLoggedIn())
		{
			Context appContext = context.getApplicationContext();
			if(appContext == null)
				appContext = context;
			// Removes the saved session
			Session.ClearSavedSession(appContext);
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// no further actions needed
					callbacksDispatcher.OnAsyncResult("LogOut",true,FacebookLoginResult.Succeeded);
				}
			});
		}
	}
	
	/**
	 * Handles the authorize callback if a user in need of <br/>
	 * authorization to your application.
	 * @param requestCode The request code
	 * @param resultCode 	The result code
	 * @param data  	The result data
	 */
	public static void AuthorizeCallback(int requestCode, int resultCode, Intent data)
	{
		// The result goes to the Facebook object of the login that waits for it; without one, to
		// the current session's. Otherwise it is ignored.
		Facebook fb = Session.WakeupForAuthCallback();
		Session currentSession = Session.GetCurrentSession();
		if(fb == null && currentSession != null)
			fb = currentSession.GetFb();
		if(fb != null)
			fb.authorizeCallback(requestCode, resultCode, data);
	}
}
