/*
 * Pairs a license type string with its remaining days, from the server or from stored preferences.
 */
package com.dravetor.licensing;

public class LicenseInfo {

	
	private String _licenseType = "";
	private int _remainingDays = 0;
	
	public LicenseInfo (String licenseType, int remainingDays ) {
		_licenseType = licenseType;
		_remainingDays = remainingDays;
	}
	
	public String GetLicenseType() {
		return _licenseType;
	}
	
	public int GetRemainingDays() {
		// Negative days read as zero.
		return _remainingDays > 0 ? _remainingDays : 0;
	}
	
}
