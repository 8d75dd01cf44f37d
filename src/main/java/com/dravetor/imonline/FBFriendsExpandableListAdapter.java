/*
 * Feeds an expandable list with exactly two groups built from one shared friend list. Group 0
 * holds the online friends, and every other group position reads the offline ones. UpdateGroups
 * re-splits the list and notifies the view; it runs on construction and after SetFriends, clear
 * and sort. Changes made directly to the list returned by GetFriends therefore show only after one
 * of those calls. Rows are FBFriendView instances, reused when the list passes one back, while
 * group headers are rebuilt on every call.
 */
package com.dravetor.imonline;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravetor.facebook.friends.ChatFBFriend;
import com.dravetor.facebook.friends.FBFriend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FBFriendsExpandableListAdapter extends BaseExpandableListAdapter
		implements Filterable {
	private Context _context;
	/**
	 * The same reference the caller passed in, not a copy, so clear and sort change the caller's
	 * list too.
	 */
	private List<FBFriend> _friends;
	private ArrayList<FBFriend> _onlines = new ArrayList<FBFriend>();
	private ArrayList<FBFriend> _offlines = new ArrayList<FBFriend>();

	public FBFriendsExpandableListAdapter(Context context,
			int textViewResourceId, List<FBFriend> friends) {
		_context = context;
		_friends = friends;
		UpdateGroups();
	}

	private void UpdateGroups() {

		_onlines.clear();
		_offlines.clear();

		// Keeps the list's order inside each group, so sort orders both groups as well; a friend
		// that is not a ChatFBFriend throws ClassCastException.
		for (FBFriend fbFriend : _friends) {
			ChatFBFriend cFriend = (ChatFBFriend) fbFriend;
			if (cFriend.IsOnline()) {
				_onlines.add(cFriend);
			} else {
				_offlines.add(cFriend);
			}
		}

		this.notifyDataSetChanged();
	}

	public List<FBFriend> GetFriends() {
		return _friends;
	}

	public void SetFriends(ArrayList<FBFriend> friends) {
		this._friends = friends;
		UpdateGroups();
	}

	public Object getChild(int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			return _onlines.get(childPosition);
		} else {
			return _offlines.get(childPosition);
		}
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Unique only within a group, which is consistent with hasStableIds returning false.
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		FBFriendView fbv;
		if (convertView != null) {
			fbv = (FBFriendView) convertView;
		} else {
			fbv = new FBFriendView(_context);
		}
		
		fbv.setBackgroundColor(childPosition % 2 == 0 ? Color.WHITE
				: Color.WHITE);

		FBFriend friend;
		if (groupPosition == 0) {
			friend = _onlines.get(childPosition);
		} else {
			friend = _offlines.get(childPosition);
		}
		// UpdateFriend sets the name and picture and UpdateFriendOnline sets the indicator; both
		// run every time because a reused view may still show another friend.
		fbv.UpdateFriend(friend);
		fbv.UpdateFriendOnline(friend);

		return fbv;
	}

	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			return _onlines.size();
		} else {
			return _offlines.size();
		}
	}

	public Object getGroup(int groupPosition) {
		if (groupPosition == 0) {
			return _onlines;
		} else {
			return _offlines;
		}
	}

	public int getGroupCount() {
		// Fixed at two even when a group is empty; the header of an empty group shows no
		// indicator.
		return 2;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// A new header is built on every call; convertView is not reused.
		LinearLayout caption = new LinearLayout(_context);
		caption.setLayoutParams(new AbsListView.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 40));
		caption.setBackgroundColor(0xff365492);
		caption.setOrientation(LinearLayout.HORIZONTAL);

		if (getChildrenCount(groupPosition) > 0) {
			ImageView indicator = new ImageView(_context);
			indicator.setImageResource(isExpanded ? R.drawable.group_expanded_indicator
					: R.drawable.group_collapsed_indicator);
			indicator.setScaleType(ScaleType.FIT_START);

			LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
					16, 16);
			imgparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			imgparams.leftMargin = 10;
			indicator.setLayoutParams(imgparams);

			caption.addView(indicator);
		}

		TextView captionText = new TextView(_context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Aligns the caption whether or not the indicator exists: a 10 margin plus the 16-wide
		// indicator plus 20 equals the 46 used without it.
		params.leftMargin = getChildrenCount(groupPosition) > 0 ? 20 : 46;
		captionText.setSingleLine();
		captionText.setLayoutParams(params);

		captionText.setTextColor(Color.WHITE);
		// The caption is a string resource followed by the group's size over the whole list, e.g.
		// "(3/10)" for 3 of 10 friends.
		captionText
				.setText(groupPosition == 0 ? (_context
						.getString(R.string.caption_online)
						+ " (" + _onlines.size() + "/" + _friends.size() + ")")
						: (_context.getString(R.string.caption_offline)
								+ " (" + _offlines.size() + "/"
								+ _friends.size() + ")"));
		caption.addView(captionText);

		return caption;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	public void clear() {
		_friends.clear();
		UpdateGroups();
	}

	public void sort(Comparator<FBFriend> cmp) {
		// Sorts the shared list in place before regrouping.
		Collections.sort(_friends, cmp);
		UpdateGroups();
	}
}
