/*
 * Shows friends in a flat list through ArrayAdapter, which keeps the list passed to the
 * constructor and supplies items by position. Each row is an FBFriendView, reused when the list
 * passes one back.
 */
package com.dravetor.imonline;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import com.dravetor.facebook.friends.FBFriend;

import java.util.ArrayList;
import java.util.List;

public class FBFriendsListAdapter extends ArrayAdapter implements Filterable {
	private Context _context;
	private List<FBFriend> _friends;

	public FBFriendsListAdapter(Context context, int textViewResourceId,
			List<FBFriend> friends) {
		super(context, textViewResourceId, friends);
		_context = context;
		_friends = friends;
	}

	public List<FBFriend> GetFriends() {
		return _friends;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FBFriendView fbv;
		if (convertView != null) {
			fbv = (FBFriendView) convertView;
		} else {
			fbv = new FBFriendView(_context);
		}

		fbv.setBackgroundColor(position % 2 == 0 ? Color.WHITE
				: Color.WHITE);

		// Both updates run on every call because a reused row may still hold another friend's
		// name, picture and indicator.
		fbv.UpdateFriend((FBFriend) getItem(position));
		fbv.UpdateFriendOnline((FBFriend) getItem(position));
		return fbv;
	}

	public void SetFriends(ArrayList<FBFriend> friends) {
		this._friends = friends;
	}

}
