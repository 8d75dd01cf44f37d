/*
 * Decides whether an app is licensed by combining a license record from a remote JSON service with
 * a check for an installed unlocker package. GetLicenseInfo is the hub: it first tries a copy
 * stored in the app's SharedPreferences that is at most a day old, otherwise queries the server
 * keyed by the device's first Google account and, when storing is enabled, writes the answer back.
 * The IsApp checks call it, and when a Trial license meets an installed unlocker they fetch again
 * without the stored copy so an upgrade to Full shows at once. SetFullLicense posts an upgrade and
 * then confirms it with a fresh, unstored check.
 */
package com.dravetor.licensing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class LicenseManager {
	
	/**
	 * Every request appends an operation name and path segments to this base.
	 */
	private static String SERVER_URI = "http://www.license-server.example/LicenseService.svc/";
	
	/**
	 * Fetches install counts for all apps in one GET and maps each JSON array element to an
	 * InstallInfo. Any failure is logged and the list built so far is returned, so callers get an
	 * empty or partial list instead of an exception.
	 */
	public static ArrayList<InstallInfo> GetInstalls(){
		
	    
		ArrayList<InstallInfo> infoList = new ArrayList<InstallInfo>();
		try {
			
			HttpGet get = new HttpGet(SERVER_URI + "Installs/ADMIN_KEY_PLACEHOLDER" );
	    	get.setHeader("Accept", "application/json");
	    	get.setHeader("Content-type", "application/json");
	    	DefaultHttpClient httpclient = new DefaultHttpClient();

	    	HttpResponse response = httpclient.execute(get);
            HttpEntity entity = response.getEntity();
            
            int len = (int) entity.getContentLength();
	        char[] buf = new char[len];
	        InputStream is = entity.getContent();
	        InputStreamReader isr = new InputStreamReader(is);
	        isr.read(buf);			
	        is.close();
	    		        
	        // A missing AppName, TotalInstalls, FullInstalls or ExpiredInstalls key throws and
	        // ends the loop at that element.
	        JSONArray ia = new JSONArray(new String(buf));
	        
	        for (int i = 0; i < ia.length(); i++) {
		        JSONObject o = ia.getJSONObject(i);		        
		       
		        String appName = o.getString("AppName");
		        int totalInstalls = o.getInt("TotalInstalls");
		        int fullInstalls = o.getInt("FullInstalls");
		        int expiredInstalls = o.getInt("ExpiredInstalls");
		        
		        infoList.add(new InstallInfo(appName, totalInstalls, fullInstalls, expiredInstalls));
	        }
	        
		} catch (Exception e) {
			Log.e("Vendor LicenseManager", "Error retreiving license info", e);
		}
		
		
		 return infoList; 
	}
	
	/**
	 * Returns null when neither the stored copy nor the server yields a license; with
	 * useStoredLicense false the stored copy is neither read nor written.
	 */
	public static LicenseInfo GetLicenseInfo(String appID, Context context, boolean useStoredLicense)
	{
		LicenseInfo licenseInfo = null;
		if (useStoredLicense)
		{
			licenseInfo = GetStoredLicenseInfo(appID, context);
		}
		
		if (licenseInfo != null)
		{
			return licenseInfo;
		}
		else
		{		
			try {
				
		    	// A device with no Google account makes GetFormattedUserAccount return null, which
		    	// string concatenation puts into the path as the text null.
		    	HttpGet get = new HttpGet(SERVER_URI + "UserLicense/" + GetFormattedUserAccount(context) + "/" + appID);
		    	get.setHeader("Accept", "application/json");
		    	get.setHeader("Content-type", "application/json");
		    	DefaultHttpClient httpclient = new DefaultHttpClient();
	
		    	HttpResponse response = httpclient.execute(get);
	            HttpEntity entity = response.getEntity();
	            
	            int len = (int) entity.getContentLength();
		        char[] buf = new char[len];
		        InputStream is = entity.getContent();
		        InputStreamReader isr = new InputStreamReader(is);
		        isr.read(buf);			
		        is.close();
		    		        
		        // A missing LicenseType or RemainingDays key throws here, so the method returns
		        // null.
		        JSONObject o = new JSONObject(new String(buf));		        
		       
		        String licenseType = o.getString("LicenseType");
		        int remainingDays = o.getInt("RemainingDays");
		        licenseInfo = new LicenseInfo(licenseType, remainingDays);
		        
		        if (useStoredLicense)
		        {
		        	// Preferences are stored in a file named by appID; the date pattern must match
		        	// the one GetStoredLicenseInfo parses.
		        	Editor settingsEditor = context.getSharedPreferences(appID, Context.MODE_PRIVATE).edit();
		            settingsEditor.putString("LicenseInfoStoreDate", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
		            settingsEditor.putString("LicenseType", licenseInfo.GetLicenseType());
		            // GetRemainingDays clamps to zero, so the stored value is never the -1 that
		            // GetStoredLicenseInfo treats as missing.
		            settingsEditor.putInt("LicenseRemainingDays", licenseInfo.GetRemainingDays());
		        	settingsEditor.commit();
		        
		        }
		      
			} catch (Exception e) {
				Log.e("Vendor LicenseManager", "Error retreiving license info", e);
			}
			
			return licenseInfo;
		}
	}
	
	/**
	 * Same check with a stored license allowed.
	 */
	public static boolean IsAppLicensed(String appID, Context context, String unlockerName)
	{
		return IsAppLicensed(appID, context, unlockerName, true);
	}
	
	/**
	 * Passes for Full with the unlocker installed, or Trial with days left. E.g. stored Trial, 3
	 * days, no unlocker: no refetch, true; Trial with the unlocker: the server is asked again, and
	 * a Full answer returns true.
	 */
	public static boolean IsAppLicensed(String appID, Context context, String unlockerName, boolean useStoredLicense)
	{
		LicenseInfo licInfo = GetLicenseInfo(appID, context, useStoredLicense);
		
		if (licInfo == null)
		{
			return false;
		}
		else
		{
		
			// Skipping the stored copy lets a Full license set on the server since the last store
			// be seen now; a null refetch falls through to false.
			if (licInfo.GetLicenseType().equalsIgnoreCase("Trial") && HasUnlocker(context, unlockerName))
			{
				//Renew license
				licInfo = GetLicenseInfo(appID, context, false);
			}
			
			if (licInfo == null)
			{
				return false;
			}
			else if ((licInfo.GetLicenseType().equalsIgnoreCase("Full") && HasUnlocker(context, unlockerName))
			|| (licInfo.GetLicenseType().equalsIgnoreCase("Trial") && licInfo.GetRemainingDays() > 0))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	public static boolean IsAppFullyLicensed(String appID, Context context, String unlockerName)
	{
		return IsAppFullyLicensed(appID, context, unlockerName, true);
	}
	
	/**
	 * Unlike IsAppLicensed there is no Trial refetch: only Full with the unlocker installed
	 * passes, so a Trial never does.
	 */
	public static boolean IsAppFullyLicensed(String appID, Context context, String unlockerName, boolean useStoredLicense)
	{
		LicenseInfo licInfo = GetLicenseInfo(appID, context, useStoredLicense);
		
		if (licInfo == null)
		{
			return false;
		}
		else if ((licInfo.GetLicenseType().equalsIgnoreCase("Full") && HasUnlocker(context, unlockerName)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Scans every installed package and returns true on the first name matching unlockerName,
	 * ignoring case.
	 */
	public static boolean HasUnlocker(Context context, String unlockerName)
	{
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> appListInfo = pm.getInstalledPackages(0);

		Iterator<PackageInfo> iterator = appListInfo.iterator();

		while (iterator.hasNext()) {
			PackageInfo pInfo = iterator.next();
			if (pInfo.packageName.equalsIgnoreCase(unlockerName)) 
			{
				return true;
			}
		}		
		
		return false;
	}
	
	/**
	 * Posts the account and appID as a JSON body, then answers from a fresh unstored fetch rather
	 * than the POST response, so true means the server now reports Full and the unlocker is
	 * installed. A failure building or sending the body returns false. The fresh fetch does not
	 * rewrite the stored copy, so checks that use it can see the earlier type until it is a day
	 * old.
	 */
	public static boolean SetFullLicense (String appID, Context context, String unlockerName)
	{
		HttpPost put = new HttpPost (SERVER_URI + "SetLicense");
		put.setHeader("Accept", "application/json");
		put.setHeader("Content-type", "application/json");
		StringEntity se;
		
		try{
			JSONStringer obj= new JSONStringer().object()
			.key("userName").value(GetFormattedUserAccount(context))
			.key("appID").value(appID)
			.endObject();
		    se = new StringEntity(obj.toString());
		    put.setEntity(se);
		}
		catch (Exception e)
		{
			Log.e("Vendor LicenseManager", "Error setting license info", e);
			return false;
		}
	    
	    HttpClient httpclient = new DefaultHttpClient();
	    
	    try {
			httpclient.execute(put);
		}
		catch (Exception e)
		{
			Log.e("Vendor LicenseManager", "Error setting license info", e);
			return false;
		}
	    
	    return IsAppFullyLicensed(appID, context, unlockerName, false);
	}
	
	private static String GetFormattedUserAccount(Context context)
    {
		AccountManager am = AccountManager.get(context);
		Account user = getAccount(am);
		
		if (user == null) {
			return null;
		} else {
			return user.name.replace("@", "_!!_").replace(".", "_!_");
		}

    }
	
	private static Account getAccount(AccountManager accountManager) {
		// The first com.google account listed is used; an empty array gives null.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = null;
		}
		return account;
	}
	
	/**
	 * Returns the stored license only within one day of its store date and only when both type and
	 * days were saved. A missing date falls back to a fixed past default, so an app never stored
	 * gets null. E.g. stored at 14:00 one day stays valid until 14:00 the next.
	 */
	private static LicenseInfo GetStoredLicenseInfo(String appID, Context context)
	{
		Date storeDate;
		
		try {
			storeDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(context.getSharedPreferences(appID, 0).getString("LicenseInfoStoreDate", "01/01/2000 00:00"));
		} catch (ParseException e) {
			Log.e("Vendor LicenseManager", "Error retreiving license info", e);
			return null;
		}
		
		Calendar storeDateCal = Calendar.getInstance();
		storeDateCal.setTime(storeDate);
		// Adding to DAY_OF_MONTH rolls over month and year ends, so the window is always one full
		// day.
		storeDateCal.add(Calendar.DAY_OF_MONTH, 1);

		Date date = new Date();
		Calendar nowDate = Calendar.getInstance();
		nowDate.setTime(date);
		
		// Equal times still count as fresh.
		if (nowDate.compareTo(storeDateCal) <= 0 )
		{
			String licenseType = context.getSharedPreferences(appID, 0).getString("LicenseType", "");
			int remainingDays = context.getSharedPreferences(appID, 0).getInt("LicenseRemainingDays", -1);
			
			// The empty and -1 defaults mark values that were never stored.
			if (licenseType.equals("") || remainingDays == -1)
			{
				return null;
			}
			else
			{
				return new LicenseInfo(licenseType, remainingDays);
			}
		}
		else
		{
			return null;
		}
		
	}
	
	/**
	 * Mirrors IsAppLicensed with the verdict flipped: expired means Full without the unlocker, or
	 * Trial with no days left. A null license reports not expired, so an unknown state leaves both
	 * IsAppExpired and IsAppLicensed false.
	 */
	public static boolean IsAppExpired(String appID, Context context, String unlockerName)
	{
		LicenseInfo licInfo = GetLicenseInfo(appID, context, true);
		
		if (licInfo == null)
		{
			return false;
		}
		else
		{
			// The same unstored refetch as IsAppLicensed, so a trial upgraded on the server is not
			// reported expired.
			if (licInfo.GetLicenseType().equalsIgnoreCase("Trial") && HasUnlocker(context, unlockerName))
			{
				licInfo = GetLicenseInfo(appID, context, false);
			}
			
			if (licInfo == null)
			{
				return false;
			}
			else if ((licInfo.GetLicenseType().equalsIgnoreCase("Full") && !HasUnlocker(context, unlockerName))
			|| (licInfo.GetLicenseType().equalsIgnoreCase("Trial") && licInfo.GetRemainingDays() <= 0))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
}
