/*
 * Installs AppUncaughtExceptionHandler as the default handler for exceptions that no thread
 * catches.
 */
package com.dravetor.imonline;

public class AppErrorHandler
{
	private static boolean _isErrorHandlerSet = false;
	
	public static void SetErrorHandler()
	{
		if(_isErrorHandlerSet == false)
			Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
	}
}
