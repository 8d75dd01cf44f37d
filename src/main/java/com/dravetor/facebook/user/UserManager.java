/*
 * Fetches chosen profile fields of the logged-in user through FQL without blocking the caller.
 * GetLoggedInUserInformation builds the query and starts a GetUserInfoAsyncTask. Its background
 * step runs the query and maps each requested field to a string. Its completion step then reports
 * to the dispatcher under the call ID "GetLoggedInUserInformation". The success flag is true
 * exactly when a table was built, and that table is passed as the extra data; any failure reports
 * false and null.
 */
package com.dravetor.facebook.user;

import android.os.AsyncTask;

import com.facebook.android.FacebookError;
import com.dravetor.facebook.FQL;
import com.dravetor.facebook.Session;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.utils.DBLogger;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager
{
	public static String UID_FIELD = "uid", NAME_FIELD = "name", GENDER_FIELD = "sex", INTRESTED_IN_FIELD = "meeting_sex";
	/**
	 * Fields are joined with commas in their given order, so {"uid","name"} gives "SELECT uid,name
	 * FROM user where uid=me()". As with any AsyncTask, this method should be called on the UI
	 * thread, because it starts the task with execute.
	 */
	public static void GetLoggedInUserInformation(String[] fql_fields, IFBAsyncResultCallbackDispatcher callbackDispatcher)
	{
		String fql = "SELECT ";
		for (int i = 0; i < fql_fields.length; i++)
		{
			if(i > 0)
				fql += ",";
			fql += fql_fields[i];
		}
		fql += " FROM user where uid=me()";
	 
		// GetUserInfoAsyncTask is a non-static inner class, so a throwaway UserManager instance is
		// needed to construct it.
		new UserManager().new GetUserInfoAsyncTask(callbackDispatcher,fql_fields, "GetLoggedInUserInformation").execute(fql);
	}
	

	private class GetUserInfoAsyncTask extends AsyncTask<String, Object, Hashtable<String, String>>
	{
		private IFBAsyncResultCallbackDispatcher _callbackDispatcher;
		private String _callID;
		private String[] _fql_fields;
		
		public GetUserInfoAsyncTask(IFBAsyncResultCallbackDispatcher callbackDispatcher, String[] fql_fields, String callID)
		{
			this._callbackDispatcher = callbackDispatcher;
			this._callID = callID;
			this._fql_fields = fql_fields;
		}
		
		@Override
		protected Hashtable<String,String> doInBackground(String... params)
		{
			// parse params:
			String fql = params[0];
			JSONObject json;
		
			try
			{
				// A null result from ExecuteFQL is handled like a thrown error: the task returns
				// null.
				json = FQL.ExecuteFQL(fql);
				if(json == null)
					return null;
			}
			catch (FacebookError e)
			{
				DBLogger.e(Session.GetLogTag(),_callID + " Execute FQL , FQL was: " + fql,e);
				return null;
			}
			catch (Exception e)
			{
				DBLogger.e(Session.GetLogTag(),_callID + " Execute FQL failed, FQL was: " + fql,e);
				return null;
			}
		
			JSONArray jsonArray;
			try
			{	
				jsonArray = json.getJSONArray("data");
			}
			catch (JSONException e)
			{
				DBLogger.e(Session.GetLogTag(),_callID + " Parse FQL result failed (error in result)",e);
				return null;
			}
			JSONObject userInfo;
			try
			{
				// Only the first row is read. An empty "data" array makes getJSONObject throw, and
				// the catch turns that into a null result.
				userInfo = jsonArray.getJSONObject(0);
			}
			catch (Exception e)
			{
				DBLogger.e(Session.GetLogTag(),_callID + " Parse FQL result failed (error getting userInfo)",e);
				return null;
			}
			
			Hashtable<String,String> result = new Hashtable<String,String>();
			for (int i = 0; i < this._fql_fields.length; i++)
			{
				String field = _fql_fields[i];
				// Every requested field gets an entry, empty when missing. This keeps null out of
				// the Hashtable, which rejects null values, and lets callers look up any field
				// they asked for.
				String field_val = "";
				try
				{
					field_val = userInfo.getString(field);
				}
				catch (JSONException e)
				{
					// field doesn't exist? just put "" in result table
				}
				catch (Exception e)
				{					
					// field doesn't exist? just put "" in result table					
				}
				result.put(field, field_val);
			}
			
			return result;		
		}
		
		@Override
		protected void onPostExecute(Hashtable<String, String> result)
		{
			super.onPostExecute(result);
			
			// onPostExecute runs on the UI thread, so the dispatcher is called there, as in the
			// login flow.
			this._callbackDispatcher.OnAsyncResult(_callID, result != null, result);
		}
	}
}
