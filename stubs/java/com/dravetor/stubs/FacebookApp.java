package com.dravetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.android.Facebook;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Facebook app on the device (com.facebook.katana), where the SDK's authorize hands
 * the sign-in: installed in Robolectric's package manager with Facebook's signature and its ProxyAuth
 * activity, it answers the login an activity started with a token for the user that the server
 * stand-in's data names as signed in on the device, or cancels it.
 */
public class FacebookApp {
	public static final String PACKAGE = "com.facebook.katana";
	public static final String PROXY_AUTH = "com.facebook.katana.ProxyAuth";

	public static void install(Context context) {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		PackageInfo app = new PackageInfo();
		app.packageName = PACKAGE;
		app.signatures = new Signature[] { new Signature(Facebook.FB_APP_SIGNATURE) };
		packages.installPackage(app);
		packages.addOrUpdateActivity(activity(PACKAGE, PROXY_AUTH));
	}

	private static ActivityInfo activity(String packageName, String name) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = packageName;
		info.name = name;
		info.exported = true;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		return info;
	}

	/**
	 * Answers the sign-in that activity started: signs the device user in, or cancels. False when
	 * no sign-in waits.
	 */
	public static boolean answer(Activity activity, boolean signIn) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request == null || !new ComponentName(PACKAGE, PROXY_AUTH).equals(request.intent.getComponent()))
			return false;
		Intent reply = new Intent();
		if (signIn) {
			reply.putExtra("access_token", FacebookServer.start().signIn());
			reply.putExtra("expires_in", "5184000");
		}
		shadowOf(activity).receiveResult(request.intent, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, reply);
		return true;
	}
}
