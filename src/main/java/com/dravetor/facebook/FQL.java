package com.dravetor.facebook;

import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dravetor.utils.DBLogger;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FQL {

	/**
	 * Runs an FQL query with the current session's token. Returns null when there is no valid
	 * session, and lets request and parse errors propagate.
	 */
	public static JSONObject ExecuteFQL(String query) 
			throws MalformedURLException, IOException, JSONException, FacebookError{
		
		Session session = Session.GetCurrentSession();
		if (session == null)
			return null;

		Bundle params = new Bundle();
		params.putString("access_token", session.GetFb().getAccessToken());
		params.putString("method", "fql.query");
		params.putString("query",query);
		
		DBLogger.d(Session.GetLogTag(), "FQL - ExecuteFQL (before calling fb.request)");
		String json = session.GetFb().request(params);
		DBLogger.d(Session.GetLogTag(), "FQL - ExecuteFQL (after calling fb.request)");

		// The FQL response is a bare array; wrap it so it parses as an object.
		// For example, a reply of [{"uid":1}] comes back as {"data":[{"uid":1}]}.
		return Util.parseJson("{\"data\":" + json + "}");

	}
}
