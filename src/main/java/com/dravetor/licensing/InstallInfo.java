/*
 * Holds one application's install counts as an immutable record, built from a server response and
 * read through its getters or printed.
 */
package com.dravetor.licensing;

public class InstallInfo {

	private String _appName;
	private int _totalInstalls;
	private int _fullInstalls;
	private int _expiredInstalls;
	
	public InstallInfo (String appName, int totalInstalls, int fullInstalls, int expiredInstalls ) {
		_appName = appName;
		_totalInstalls = totalInstalls;
		_fullInstalls = fullInstalls;
		_expiredInstalls = expiredInstalls;
	}
	
	public String GetAppName() {
		return _appName;
	}
	
	public int GetTotalInstalls() {
		return _totalInstalls;
	}
	
	public int GetFullInstalls() {
		return _fullInstalls;
	}
	
	public int GetExpiredInstalls() {
		return _expiredInstalls;
	}
	
	public String toString() {
		// Formats as name then counts, e.g. app "Notes" with 10, 4, 2 gives "Notes Total: 10,
		// Full: 4, Expired: 2".
		return _appName + " Total: " + _totalInstalls + ", Full: " + _fullInstalls + ", Expired: " + _expiredInstalls;
	}
}
