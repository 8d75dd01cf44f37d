package com.dravetor.imonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;

/**
 * Splash screen that opens the main activity after a short countdown.
 */
public class LogIn extends Activity implements IFBAsyncResultCallbackDispatcher {

	private SplashCountDown counter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Session.SetLogTag("Acme FBOnlineFriends");
		Session.SetAppName("I'm Online");
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.log_in); 
		// Runs 4000 ms with a 1000 ms tick. Only onFinish acts, so the splash stays up about four
		// seconds.
		counter = new SplashCountDown(4000, 1000);
		counter.start();
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash early, with Back, stops the countdown, so the main screen doesn't open.
		counter.cancel();
		super.onDestroy();
	}
	
	public class SplashCountDown extends CountDownTimer {
		 
		public SplashCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(mainIntent);
			// Finishing the splash keeps it off the back stack, so Back from the main screen does
			// not come back here.
			LogIn.this.finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			//do nothing.
		}
	}

	@Override
	public void OnAsyncResult(String callID, Boolean succeeded, Object result) {
		succeeded.booleanValue();
	}

}
