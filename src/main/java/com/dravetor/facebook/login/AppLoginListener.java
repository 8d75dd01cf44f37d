/*
 * Handles the outcome of the Facebook login dialog started by LoginManager.Login and reports it to
 * the dispatcher under the call ID "Login". Every outcome first calls
 * Session.WakeupForAuthCallback, which clears the pending-authorization state set just before
 * authorize, so later Login calls are not refused with WaitingForAuthorization. Failures report
 * false with Canceled, Error or FacebookError. Success first fetches the user's "me" profile,
 * saves a Session and only then reports Succeeded. Every dispatcher call is posted to the
 * activity's UI thread.
 */
package com.dravetor.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dravetor.facebook.AsyncRequestListener;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.utils.DBLogger;

import org.json.JSONObject;

class AppLoginListener implements Facebook.DialogListener
{
	private Facebook _fb;
	private Activity _activity;
	private IFBAsyncResultCallbackDispatcher _callbacksDispatcher;
	private String[] _permissions;
	
	/**
	 * fb must be the same instance that ran authorize, so the "me" request and the saved Session
	 * use the authorized object.
	 */
	public AppLoginListener(IFBAsyncResultCallbackDispatcher callbacksDispatcher,Facebook fb,Activity activity,String[] permissions)
	{
		_fb = fb;
		_activity = activity;
		_callbacksDispatcher = callbacksDispatcher;
		_permissions = permissions;
	}

	public void onCancel()
	{
		DBLogger.d(Session.GetLogTag(),"AppLoginListener: login canceled");
		Session.WakeupForAuthCallback();
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_callbacksDispatcher.OnAsyncResult("Login",false,FacebookLoginResult.Canceled);
			}
		});
	}
	
	public void onComplete(Bundle values)
	{
		DBLogger.d(Session.GetLogTag(),"AppLoginListener: login completed");
		Session.WakeupForAuthCallback();
		// The profile request runs asynchronously, so the dispatcher hears of success only after
		// its callback has saved the Session.
		AsyncFacebookRunner runner = new AsyncFacebookRunner(_fb);
		runner.request("me", new AsyncRequestListener()
		{
			 public void onComplete(JSONObject obj, Object state)
			 {
				 // optString returns an empty string instead of throwing when "id" or "name" is
				 // missing.
				 String uid = obj.optString("id");
				 String name = obj.optString("name");
				 // To save the session, we need an Android context:
				 Context activityAppContext = _activity.getApplicationContext();
				 if(activityAppContext == null)
					 activityAppContext = _activity;
				 // The permissions come from the app metadata, matching what LoginManager later
				 // passes to Session.Restore.
				 new Session(_fb,uid,name,_permissions).Save(activityAppContext);
				 _activity.runOnUiThread(new Runnable()
				 {
					 public void run()
					 {
						 _callbacksDispatcher.OnAsyncResult("Login",true,FacebookLoginResult.Succeeded);
					 }
				 });
			 }
		 }, null);
	}
	
	public void onError(DialogError e)
	{
		DBLogger.d(Session.GetLogTag(), "AppLoginListener: dialog error: " + e);
		Session.WakeupForAuthCallback();
		this._activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_callbacksDispatcher.OnAsyncResult("Login",false,FacebookLoginResult.Error);
			}
		});
	}
	public void onFacebookError(FacebookError e)
	{
		DBLogger.d(Session.GetLogTag(), "AppLoginListener: facebook error: " + e);
		Session.WakeupForAuthCallback();
		this._activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_callbacksDispatcher.OnAsyncResult("Login",false,FacebookLoginResult.FacebookError);
			}
		});
	}
}
