/*
 * Splits one friend's history records into two expandable groups: group 0 holds records dated on
 * the current calendar day and group 1 holds all others. UpdateGroups rebuilds both groups from
 * _friendsHistory. The constructor, SetFriends and clear all call it, so the groups follow the
 * list. Child rows show a green or grey dot, the date and the time, and group headers are built in
 * code with a count such as "(3/10)".
 */
package com.dravetor.imonline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryListAdapterNew extends BaseExpandableListAdapter {
    /**
     * Filled only by UpdateGroups, and records keep the order they have in _friendsHistory.
     */
    private ArrayList<FbFriendHistoryNew> _today = new ArrayList<FbFriendHistoryNew>();
    private ArrayList<FbFriendHistoryNew> _older = new ArrayList<FbFriendHistoryNew>();
    Context _context;
    private ArrayList<FbFriendHistoryNew> _friendsHistory;  

    public HistoryListAdapterNew(Context context, int textViewResourceId, ArrayList<FbFriendHistoryNew> friendsHistory) {
        this._friendsHistory = friendsHistory;

        this._context = context;
        UpdateGroups();
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. isToday reads the clock on
     * each call, so a record from yesterday evening leaves group 0 only when the groups are
     * rebuilt after midnight.
     */
    private void UpdateGroups() {
        _today.clear();
        _older.clear();

        for (FbFriendHistoryNew friend : _friendsHistory) {
            if (isToday(friend))
                _today.add(friend);
            else 
                _older.add(friend);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the list reference rather than copying it, then regroups.
     */
    public void SetFriends(ArrayList<FbFriendHistoryNew> friendsHistory) {
        this._friendsHistory = friendsHistory;
        UpdateGroups();
    }

    /* *********************************
     * The following are used by the child View
     * *********************************
     */

    //Returns the child (FbFriendHistoryNew) at the specified position
    public Object getChild(int groupPosition, int childPosition) {
        // Only group positions 0 and 1 map to a list, and any other index returns null.
        if (groupPosition == 0)
            return _today.get(childPosition);
        else if (groupPosition == 1)
            return _older.get(childPosition);

        return null;
    }


    /**
     * The id is just the index within its group, so the same id occurs in both groups, and
     * hasStableIds returns false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;  

        if (row == null) {  
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            row = inflater.inflate(R.layout.history_list_item_new, parent, false);  

        }

        FbFriendHistoryNew friendHistory = (FbFriendHistoryNew) getChild(groupPosition, childPosition);

        ImageView imgStatus = (ImageView) row.findViewById(R.id.isOnline);
        TextView tvDate = (TextView) row.findViewById(R.id.textHistoryDate);
        TextView tvTime = (TextView) row.findViewById(R.id.textHistoryTime);

        // The time colour is fixed. The online-dependent styling below is set in both branches
        // because a recycled row may keep the previous row's look.
        tvTime.setTextColor(0xFF999999);
        if (friendHistory.getIsOnline()) {
            imgStatus.setImageResource(R.drawable.green);
            
            tvDate.setTextColor(0xFF2ABA26);
            tvDate.setTypeface(null,Typeface.BOLD);
            row.setBackgroundColor(Color.WHITE);
            
        }
        else {
            imgStatus.setImageResource(R.drawable.grey);
            
            tvDate.setTextColor(0xFF333333);
            tvDate.setTypeface(null,Typeface.NORMAL);
            row.setBackgroundColor(Color.WHITE);
        }

        // A record from this morning shows the "today" string in place of its date, followed by
        // its time. Older records show getDateString.
        if(isToday(friendHistory))
            tvDate.setText(R.string.history_today);
        else
            tvDate.setText(friendHistory.getDateString());        

        tvTime.setText(friendHistory.getTime());

        notifyDataSetChanged();  

        return row;  
    }

    /**
     * Compares year, month and day of month in the default calendar and time zone, so the time of
     * day is ignored: 00:05 and 23:55 on the same date both count as today.
     */
    private boolean isToday(FbFriendHistoryNew friendHistory) {
        Calendar calCurrentDate = Calendar.getInstance();
        calCurrentDate.setTime(new Date());
        Calendar calHistoryDate = Calendar.getInstance();
        calHistoryDate.setTime(friendHistory.getDate());   

        return calHistoryDate.get(Calendar.YEAR) == calCurrentDate.get(Calendar.YEAR)
            && calHistoryDate.get(Calendar.MONTH) == calCurrentDate.get(Calendar.MONTH)
            && calHistoryDate.get(Calendar.DAY_OF_MONTH) == calCurrentDate.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Any index other than 0 is treated as group 1, unlike getChild.
     */
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0)
            return _today.size();
        else
            return _older.size();
    }

    /* *****************************************
     * The following are used by the Group View
     * *****************************************
     */

    public Object getGroup(int groupPosition) {
        if (groupPosition == 0)
            return _today;
        return _older;
    }

    /**
     * Both groups are always reported, even when empty. getGroupView then draws an empty group
     * without an expand indicator.
     */
    public int getGroupCount() {
        return 2;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // A new header is built on every call and convertView is not reused. The 40 height and the
        // 16×16 indicator are pixel values passed to LayoutParams.
        LinearLayout caption = new LinearLayout(_context);
        AbsListView.LayoutParams params = new ExpandableListView.LayoutParams(ExpandableListView.LayoutParams.FILL_PARENT, 40);
        caption.setLayoutParams(params);
        caption.setBackgroundColor(0xFF365492);
        caption.setOrientation(LinearLayout.HORIZONTAL);

        if (getChildrenCount(groupPosition) > 0) {
            ImageView indicator = new ImageView(_context);
            indicator.setImageResource(isExpanded ? R.drawable.group_expanded_indicator : R.drawable.group_collapsed_indicator);
            indicator.setScaleType(ImageView.ScaleType.FIT_START);
            LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(16, 16);
            imgparams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            imgparams.leftMargin = 10;
            indicator.setLayoutParams(imgparams);
            caption.addView(indicator);
        }
        TextView captionText = new TextView(_context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // The text margin is 20 next to an indicator and 46 without one, so captions start in
        // about the same column either way (10 margin + 16 icon + 20 = 46).
        textParams.leftMargin = getChildrenCount(groupPosition) > 0 ? 20 : 46;
        captionText.setSingleLine();
        captionText.setLayoutParams(textParams);
        captionText.setTextColor(Color.WHITE);

        // Shows the group's share of all records. For example, 3 records today out of 10 gives the
        // today caption followed by " (3/10)". Group 1 uses the this-week caption.
        captionText.setText(groupPosition == 0 ? _context.getString(R.string.caption_today)+" ("+_today.size()+"/"+_friendsHistory.size()+")" : 
            _context.getString(R.string.caption_this_week)+" ("+_older.size()+"/"+_friendsHistory.size()+")");
        caption.addView(captionText);

        return caption;           
    }

    /* ***************************************
     * Others that belongs to the base adapter
     * ***************************************
     */

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Empties the shared list itself, so the list the caller passed to the constructor or
     * SetFriends is cleared too, then regroups.
     */
    public void clear() {
        _friendsHistory.clear();
        UpdateGroups();
    }

}
