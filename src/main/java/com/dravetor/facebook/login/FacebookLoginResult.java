package com.dravetor.facebook.login;

/**
 * Represents a Facebook login result
 */
public enum FacebookLoginResult 
{
	/**
	 * User successfully logged-in
	 */
	Succeeded,
	/**
	 * User cancelled the login operation
	 */
	Canceled,
	
	/**
	 * Error reported by the login dialog.
	 */
	Error,
	
	/**
	 * Error reported by Facebook.
	 */
	FacebookError,
	
	/**
	 *  Already waiting for an authorization to complete
	 */
	WaitingForAuthorization
}
