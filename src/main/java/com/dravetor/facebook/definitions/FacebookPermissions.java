/*
 * Collects Facebook permission names as public string constants, so code that requests or checks
 * permissions can share one spelling instead of repeating literals. The values cover offline
 * access, reading and writing the stream, online presence, friends' profile data, photos and
 * statuses, the user's own status and photos, and XMPP login.
 */
package com.dravetor.facebook.definitions;

public class FacebookPermissions {
	public static final String OFFLINE_ACCESS_PERMISSION = "offline_access";
	public static final String READ_STREAM_PERMISSION = "read_stream";
	public static final String WRITE_STREAM_PERMISSION = "write_stream";
	public static final String USER_ONLINE_PRESENCE_PERMISSION = "user_online_presence";
	public static final String FRIENDS_ONLINE_PRESENCE_PERMISSION = "friends_online_presence";
	public static final String FRIENDS_ABOUT_ME_PERMISSION = "friends_about_me";
	public static final String FRIENDS_PHOTOS_PERMISSION = "friends_photos";
	public static final String FRIENDS_STATUS_PERMISSION = "friends_status";
	public static final String FRIENDS_RELATIONSHIP_STATUS_PERMISSION = "friends_relationships";
	public static final String USER_STATUS_PERMISSION = "user_status";
	public static final String USER_PHOTOS_PERMISSION = "user_photos";
	public static final String XMPP_LOGIN = "xmpp_login";

}
