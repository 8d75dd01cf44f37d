/*
 * Holds a Facebook app id and its permission names, set once in the constructor and returned as
 * given.
 */
package com.dravetor.facebook;

public class FacebookApplicationMetadata {
	private String _appID;
	private String[] _permissions;
	
	public FacebookApplicationMetadata(String appID, String[] permissions) {
		_appID = appID;
		_permissions = permissions;
	}
	
	public String GetAppId() { return _appID; }
	public String[] GetPermissions() { return _permissions; }

}
