/*
 * Logs every uncaught exception through DBLogger, then passes it to the default handler that was
 * installed before this one was created, so the normal crash handling still runs.
 */
package com.dravetor.imonline;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/** The handler this one replaces, which ends the process. */
	private final Thread.UncaughtExceptionHandler _defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Sets the tag and app name before logging, so the error line below carries this tag
		// whatever state Session was in.
		Session.SetLogTag("Dravetor FBOnlineFriends");
		Session.SetAppName("I'm Online");
		
		DBLogger.e(Session.GetLogTag(), "Unhandled exception", ex);    						
		if (_defaultHandler != null)
			_defaultHandler.uncaughtException(thread, ex);
    }
}
