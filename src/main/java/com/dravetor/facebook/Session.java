/*
 * Keeps one process-wide Facebook session: Save writes token, expiry, user id, name, app id and a
 * normalized permission string to a private SharedPreferences file and makes the instance current,
 * while Restore rebuilds it from that file only when the token is still valid and the permissions
 * match. A separate static slot holds a Facebook object between starting a login and its callback.
 */
package com.dravetor.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.Facebook;
import com.dravetor.utils.DBLogger;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Session {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String APP_ID = "app_id";
	private static final String PERMISSIONS = "permissions";
	
	/**
	 * Facebook instance parked by WaitForAuthCallback until WakeupForAuthCallback takes it;
	 * non-null means a login is in progress.
	 */
	private static Facebook _fbLoggingIn;

	private Facebook _fb;
	private String _uid;
	private String _name;
	private String[] _permissions;
	/**
	 * Current session, set only by a successful Save or Restore and reset by ClearSavedSession;
	 * read through IsSessionValid so an expired token yields null.
	 */
	private static Session _singleton;

	private static String _logTag;
	private static String _appName;

	public static String GetLogTag() { return _logTag; }
	public static void SetLogTag(String value) { _logTag = value; }
	
	public static String GetAppName() { return _appName; }
	public static void SetAppName(String value) { _appName = value; }

	public Session(Facebook fb, String uid, String name, String[] permissions) {
		_fb = fb;
		_uid = uid;
		_name = name;
		_permissions = permissions;
	}
	


	public static Session GetCurrentSession() {
		if (IsSessionValid())
			return _singleton;
		else
			return null;
	}

	public Facebook GetFb() {
		return _fb;
	}

	public String GetUid() {
		return _uid;
	}

	public String GetName() {
		return _name;
	}

	
	public boolean Save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, _fb.getAccessToken());
		editor.putLong(EXPIRES, _fb.getAccessExpires());
		editor.putString(UID, _uid);
		editor.putString(NAME, _name);
		editor.putString(APP_ID, _fb.getAppId());
		editor.putString(PERMISSIONS, GetPermissionsString(_permissions));
		
		// Only after the commit succeeds does this instance replace the current session; on
		// failure the previous one stays.
		if (editor.commit()) {
			_singleton = this;
			return true;
		} else {
			DBLogger.e(_logTag, "Session.Save(): Save session failed");
			return false;
		}
	}




	public static Session Restore(Context context, String[] permissions) {
		// A still-valid cached session is returned without checking the requested permissions.
		if (IsSessionValid())
			return _singleton;

		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		
		String appId = savedSession.getString(APP_ID, null);
		
		DBLogger.d(GetLogTag(), appId == null ? "Restore: appId is null" : appId);
		
		if (appId == null)
			return null;
		
		Facebook fb = new Facebook(appId);
		
		fb.setAccessToken(savedSession.getString(TOKEN, null));
		fb.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		String uid = savedSession.getString(UID, null);
		String name = savedSession.getString(NAME, null);

		// An expired or missing token makes isSessionValid false; the saved data is left in place
		// in that case.
		if (!fb.isSessionValid() || uid == null || name == null)
			return null;
		
		String savedSessionPermissions = savedSession.getString(PERMISSIONS, null);
		// Stored and requested permissions are compared as normalized strings, ignoring case; any
		// mismatch, including none saved, wipes the saved session and logs out the cached
		// instance.
		if (savedSessionPermissions == null
				|| permissions == null
				|| !savedSessionPermissions.equalsIgnoreCase(GetPermissionsString(permissions))){
			ClearSavedSession(context);
			return null;
		}

		Session session = new Session(fb, uid, name, permissions);
		_singleton = session;
		return session;
	}

	/**
	 * A session counts only if it exists, has a Facebook object and that object reports its token
	 * as valid.
	 */
	private static boolean IsSessionValid() {
		if (_singleton == null)
			return false;

		if (_singleton.GetFb() == null)
			return false;

		if (!_singleton.GetFb().isSessionValid()) 
			return false;

		return true;
	}

	/**
	 * Sorts the given array in place, then upper-cases and joins with '|', so order and case do
	 * not matter: {"publish_stream","email"} becomes "EMAIL|PUBLISH_STREAM"; an empty array gives
	 * "".
	 */
	private static String GetPermissionsString(String[] permissions){
		Arrays.sort(permissions);
		String strPermissions = "";
		for (int i=0;i<permissions.length;i++){
			if (i > 0)
				strPermissions += "|";
			strPermissions += permissions[i].toUpperCase();
		}
		return strPermissions;
	}

	public static void ClearSavedSession(Context context) {
		// A null context is a no-op, so the cached session also stays.
		if (context == null) return;
		SharedPreferences sp = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		if (spe != null){
			spe.clear();
			spe.commit();
			try {
				if (_singleton != null && _singleton.GetFb() != null)
					_singleton.GetFb().logout(context);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The cached session is dropped even if logout threw.
			_singleton = null;
		}

	}

	/**
	 * Parks the instance used for an ongoing login; a later call replaces any one already parked.
	 */
	public static void WaitForAuthCallback(Facebook fb){
		_fbLoggingIn = fb;
	}
	
	public static Facebook WakeupForAuthCallback(){
		// Hand-off is one-shot: the slot is cleared so a second call returns null.
		Facebook fb = _fbLoggingIn;
		_fbLoggingIn = null;
		return fb;
	}

	public static Boolean IsWaitingForAuthCallback(){
		return _fbLoggingIn != null;
	}

	
	/**
	 * Any exception, including a missing tag or a parse failure, leaves the result as "".
	 */
	public String GetApplicationSecret(){
		String appSecret = "";
		if (GetFb() == null) return "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Requests auth.promoteSession with the current access token and reads the reply as
			// XML.
			HttpGet get = new HttpGet("https://api.facebook.com/method/auth.promoteSession?access_token=" + GetFb().getAccessToken());
			get.setHeader("Accept", "application/json");
			get.setHeader("Content-type", "application/json");
	
			HttpResponse response = client.execute(get);
	
			HttpEntity respEntity = response.getEntity();
			String xml = EntityUtils.toString(respEntity);
			
			 Document doc = getDomElement(xml);
			 NodeList nl = doc.getElementsByTagName("auth_promoteSession_response");
			 // A null doc from a failed parse, or a missing tag making item(0) null, throws here
			 // and is caught below, leaving appSecret as "".
			 appSecret = nl.item(0).getTextContent();
			
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return appSecret;
	}
	
	   
	/**
	 * Parses the string into a DOM document, returning null on any configuration, parse or read
	 * error after logging it.
	 */
	private Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so the response cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        try {
 
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 
 
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        // return DOM
        return doc;
    }
	
}
