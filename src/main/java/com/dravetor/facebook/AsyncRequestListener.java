/*
 * Base listener for asynchronous Facebook requests: the raw string reply is parsed into JSON and
 * passed to the subclass's JSON overload, while each transport or API error callback only logs the
 * error through DBLogger under the session's log tag. Subclasses implement just the JSON
 * onComplete.
 */
package com.dravetor.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dravetor.utils.DBLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {
	@Override
	public void onComplete(String response, Object state) {
	    try {
	    	JSONObject json = Util.parseJson(response);
	    	// Reached only when parsing succeeds; on either caught error the subclass is never
	    	// called back.
	    	this.onComplete(json,state);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    	DBLogger.e(Session.GetLogTag(), "AsyncRequestListener.onComplete(): JSON Error",e);
	    } catch (FacebookError e) {
	    	DBLogger.e(Session.GetLogTag(), "AsyncRequestListener.onComplete(): Facebook Error:" + e.getMessage());
	    }
	}

	/**
	 * Receives the parsed reply with the same state object passed to the string overload.
	 */
	public abstract void onComplete(JSONObject response, Object state);
	
	@Override
	public void onFacebookError(FacebookError e, Object state) {
		DBLogger.e(Session.GetLogTag(), "Facebook Error:" + e.getMessage());
    }
	
	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		DBLogger.e(Session.GetLogTag(), "Resource not found:" + e.getMessage());
    }
	@Override
	public void onIOException(IOException e, Object state) {
		DBLogger.e(Session.GetLogTag(), "Network Error:" + e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		DBLogger.e(Session.GetLogTag(), "Invalid URL:" + e.getMessage());
	}

}
