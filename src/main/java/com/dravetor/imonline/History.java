/*
 * Opens the stored history of one friend, whose uid and name arrive as the "FriendUID" and
 * "FriendName" intent extras, and lists the records read from DataBaseManager through
 * HistoryListAdapter, which colours each row by its status.
 */
package com.dravetor.imonline;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class History extends ListActivity {
    private ArrayList<FbFriendHistory> friendsHistory = new ArrayList<FbFriendHistory>();
    private ListView lv;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);
        
        String uid = this.getIntent().getStringExtra("FriendUID");
        String name = this.getIntent().getStringExtra("FriendName");
        
        this.setTitle(name);
        
        lv = getListView();
        registerForContextMenu(getListView());
        
        // The adapter keeps a reference to this same list, so later changes to it show up in the
        // rows.
        friendsHistory = DataBaseManager.GetInstance(ContextHelper.GetSafeContext(this)).readFromDataBase(uid); 
        lv.setAdapter(new HistoryListAdapter(ContextHelper.GetSafeContext(this), R.layout.history_list_item, friendsHistory));    
    }
}
