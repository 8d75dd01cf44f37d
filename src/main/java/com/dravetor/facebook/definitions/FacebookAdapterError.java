/*
 * Carries a failure as an error category plus at most one cause, either a general exception or a
 * Facebook SDK error. Each constructor fills at most one cause field, so the getter for the other
 * cause returns null.
 */
package com.dravetor.facebook.definitions;

import com.facebook.android.FacebookError;

public class FacebookAdapterError {
	private FacebookErrorTypes _errorType;

	public FacebookErrorTypes GetErrorType() { return _errorType; }
	
	private Exception _exception;
		
	public Exception GetException() { return _exception; }

	private FacebookError _fbError;
		
	public FacebookError GetFacebookError() { return _fbError; }

	public FacebookAdapterError(FacebookErrorTypes errorType) {
		_errorType = errorType;
	}
	
	public FacebookAdapterError(FacebookErrorTypes errorType, Exception exception) {
		_errorType = errorType;
		_exception = exception;
	}
	
	public FacebookAdapterError(FacebookErrorTypes errorType, FacebookError fbError) {
		_errorType = errorType;
		_fbError = fbError;
	}
	
}
