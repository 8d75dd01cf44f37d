/*
 * Turns a list of FbFriendHistory records into rows showing status and time, with "online" rows in
 * green and every other status in dark grey. Rows are recycled through convertView, and each
 * record is read from the list the constructor was given.
 */
package com.dravetor.imonline;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetor.facebook.friends.FBFriend;

import java.util.ArrayList;

/**
 * Lists FbFriendHistory entries in the given order; DataBaseManager.readFromDataBase gives them
 * newest first.
 */
public class HistoryListAdapter extends ArrayAdapter<FbFriendHistory> {
	
    Context _context;
    private ArrayList<FbFriendHistory> _friendsHistory;  
    
    /**
     * The passed list goes both to ArrayAdapter and into _friendsHistory, so getView reads the
     * same entries that the base adapter counts.
     */
    public HistoryListAdapter(Context context, int textViewResourceId, ArrayList<FbFriendHistory> friendsHistory) {
        super(context, textViewResourceId, friendsHistory);
        this._friendsHistory = friendsHistory;
        this._context = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;  
	        
        if (row == null) {  
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            row = inflater.inflate(R.layout.history_list_item, parent, false);  
        
        }
       
        TextView tvStatus = (TextView) row.findViewById(R.id.textHistoryStatus);
        TextView tvTime = (TextView) row.findViewById(R.id.textHistoryTime);
        
        // The match is exact and case-sensitive, so a status of "Online" takes the grey branch.
        // Both colours are set on every call because a recycled row may still carry the other one.
        if (_friendsHistory.get(position).getStatus().equals("online")) {
        	tvStatus.setTextColor(Color.GREEN);
        	tvTime.setTextColor(Color.GREEN);
        }
        else {
        	tvStatus.setTextColor(0xFF333333);
        	tvTime.setTextColor(0xFF333333);
        }
        
        tvStatus.setText(_friendsHistory.get(position).getStatus());
        tvTime.setText(_friendsHistory.get(position).getTime());
        
        
        notifyDataSetChanged();  
        
        return row;  
    }
    
    public void SetFriends(ArrayList<FBFriend> friends) {
        	
        }
 }
