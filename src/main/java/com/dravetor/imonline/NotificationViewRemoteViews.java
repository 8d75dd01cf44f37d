/*
 * RemoteViews whose constructor calls addView with R.layout.notification_view and itself.
 */
package com.dravetor.imonline;

import android.widget.RemoteViews;

public class NotificationViewRemoteViews extends RemoteViews {

	public NotificationViewRemoteViews(String packageName, int layoutId) {
		super(packageName, layoutId);
		this.addView(R.layout.notification_view, this);
		
	}

}
