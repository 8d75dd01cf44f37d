/*
 * Receives an asynchronous call's ID, success flag and result object.
 */
package com.dravetor.facebook.interfaces;

public interface IFBAsyncResultCallbackDispatcher
{
	public void OnAsyncResult(String callID,Boolean success,Object extraInfo);
}
