/*
 * Returns the given context's application context when there is one, otherwise the context itself,
 * logging a warning for null input or a null application context.
 */
package com.dravetor.imonline;

import android.content.Context;

import com.dravetor.facebook.Session;
import com.dravetor.utils.DBLogger;

public class ContextHelper
{
	public static Context GetSafeContext(Context context)
	{
		Context safeContext = context;
		
		if(context == null)
		{
			DBLogger.w(Session.GetLogTag(), "Null context");
		}
		else
		{
			safeContext = context.getApplicationContext();
			if(safeContext == null)
			{
				DBLogger.w(Session.GetLogTag(), "Null app contextcontext");
				safeContext = context;
			}
		}
			
		return safeContext;
	}
}
