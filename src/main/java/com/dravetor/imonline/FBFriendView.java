/*
 * Builds one list row for a friend in code: a 75-pixel-square picture, a single-line name and an
 * online indicator. Adapters reuse the same view for different friends, calling UpdateFriend and
 * then UpdateFriendOnline each time. UpdateFriend shows a cached thumbnail from FriendsManager, or
 * starts a background download that stores the picture in that cache and sets it when done. The
 * view also implements Checkable for list choice modes: it keeps the checked flag, while
 * setChecked colors the background.
 */
package com.dravetor.imonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.friends.FriendsManager;
import com.dravetor.utils.DBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FBFriendView extends LinearLayout implements Checkable {
	private Boolean _isChecked = false;

	private ImageView _imgThumbnail;
	private TextView _txtName;
	private ImageView _imgOnline;

	private ChatFBFriend chatFbFriend;
	/**
	 * The download in flight for this view, kept so that a reused view can cancel it before
	 * loading another friend's picture.
	 */
	private LoadThumbnailAsyncTask _currentLoadThumbnailTask;

	public FBFriendView(Context context) {
		super(context);
		this.setOrientation(HORIZONTAL);

		this.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		_imgThumbnail = new ImageView(context);
		_imgThumbnail.setPadding(2, 2, 5, 0);
		this.addView(_imgThumbnail, 75, 75);

		_txtName = new TextView(context);
		_txtName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		_txtName.setSingleLine();
		this.addView(_txtName, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

		_imgOnline = new ImageView(context);
		// Starts grey until UpdateFriendOnline sets the real state.
		_imgOnline.setImageResource(R.drawable.grey);
		_imgOnline.setScaleType(ScaleType.FIT_END);
		LinearLayout.LayoutParams isOnlineLayout = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 22);
		isOnlineLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		isOnlineLayout.rightMargin = 10;
		_imgOnline.setLayoutParams(isOnlineLayout);
		this.addView(_imgOnline);

		this.invalidate();
	}

	public void UpdateFriend(FBFriend fbFriend) {
		// Throws ClassCastException for any FBFriend that is not a ChatFBFriend.
		this.chatFbFriend = (ChatFBFriend) fbFriend;

		this.setSelected(true);
		_txtName.setText(this.chatFbFriend.GetName());
		_txtName.setTextColor(Color.BLACK);

		Bitmap btData = FriendsManager.GetThumbnail(this.chatFbFriend);

		if (btData != null) {
			_imgThumbnail.setImageBitmap(btData);
		} else {

			if (_currentLoadThumbnailTask != null) {
				// A cancelled AsyncTask does not run onPostExecute, so an earlier friend's picture
				// cannot land on this reused row afterwards.
				_currentLoadThumbnailTask.cancel(true);
			}
			_currentLoadThumbnailTask = new LoadThumbnailAsyncTask(
					_imgThumbnail, chatFbFriend);
			try {
				// If execute throws, the error is logged and the thumbnail stays empty.
				_currentLoadThumbnailTask.execute();
			} catch (Exception ex) {
				DBLogger.e(Session.GetLogTag(),
						"Error executing get image task", ex);
			}
		}
	}

	public void UpdateFriendOnline(FBFriend fbFriend) {
		ChatFBFriend chatFBFriend = (ChatFBFriend) fbFriend;
		if (chatFBFriend.IsOnline()) {
			_imgOnline.setImageResource(R.drawable.green);
		} else {
			_imgOnline.setImageResource(R.drawable.grey);
		}
	}

	@Override
	public boolean isChecked() {
		return _isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		_isChecked = checked;

		FBFriend friend = getFbFriend();
		int checkColor = Color.WHITE;

		// The background follows the friend's isChaked field, not the checked argument.
		if (!friend.isChaked) {
			checkColor = Color.WHITE;
		} else {
			checkColor = 0xFF9FADCB;
		}

		setBackgroundColor(checkColor);
	}

	public void toggle() {
		// Only flips the flag; unlike setChecked, it does not repaint the background.
		_isChecked = !_isChecked;
	}

	public FBFriend getFbFriend() {
		return chatFbFriend;
	}

	private class LoadThumbnailAsyncTask extends AsyncTask<String, Object, Bitmap> {
		private ImageView _imgThumbnail;
		private FBFriend _fbFriend;

		public LoadThumbnailAsyncTask(ImageView imgThumbnail, FBFriend fbFriend) {
			super();
			_fbFriend = fbFriend;
			_imgThumbnail = imgThumbnail;
			// Cleared at once so a reused row shows no stale picture while this one downloads.
			_imgThumbnail.setImageBitmap(null);
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap thumbImage = null;
			try {
				URL imageURL = new URL(_fbFriend.GetPicSquareUrl());
				URLConnection conn = imageURL.openConnection();
				InputStream is = conn.getInputStream();
				// decodeStream returns null for data it cannot decode; that null is cached and
				// shown just like a failed download.
				thumbImage = BitmapFactory.decodeStream(is);
				is.close();
				FriendsManager.SetThumbnail(_fbFriend, thumbImage);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null after any network failure, which leaves the thumbnail empty.
			return thumbImage;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			_imgThumbnail.setImageBitmap(result);
		}
	}
}
