/*
 * Shows one friend's history as the two groups of HistoryListAdapterNew. The friend's uid and name
 * come from the "FriendUID" and "FriendName" intent extras. Each onResume first runs one-time
 * steps guarded by the "history_new" preferences: a notice if the old DataBaseManager store has
 * records, and a single import of those records into DataBaseManagerNew. It then reads the
 * friend's records, builds a fresh adapter and restores each group's expanded state from ListSaver
 * flags, which the expand and collapse listeners keep up to date.
 */
package com.dravetor.imonline;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class HistoryNew extends ExpandableListActivity {
    private ArrayList<FbFriendHistoryNew> friendsHistory = new ArrayList<FbFriendHistoryNew>();
    private HistoryListAdapterNew listAdapter;
    private ExpandableListView lv;
    String uid, name;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout_new);

        uid = this.getIntent().getStringExtra("FriendUID");
        name = this.getIntent().getStringExtra("FriendName");

        this.setTitle(name);

        lv = getExpandableListView();
        // Group state lives in static ListSaver fields, so it outlives this activity and carries
        // over to HistoryNew screens opened later.
        lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                if (groupPosition == 0)
                    ListSaver._isTodayExpanded  = false;
                else 
                    ListSaver._isThisWeekExpanded  = false;
            }
        });
        lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
            	if (groupPosition == 0)
                    ListSaver._isTodayExpanded  = true;
                else 
                    ListSaver._isThisWeekExpanded  = true;            	
            }
        });   
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Each flag below is written as soon as its step has run, even when no old records
        // existed, so neither step repeats on a later resume.
        SharedPreferences prefs = getSharedPreferences("history_new", MODE_PRIVATE);
        boolean isFirstTime = prefs.getBoolean("IsFirstTime", true);
        int oldRecordCount = DataBaseManager.GetInstance(ContextHelper.GetSafeContext(this)).GetRecordsCount();
        
        // The notice can appear only on the first resume, and only if old records are present
        // then. After that the flag stays false.
        if (isFirstTime) {
            if(oldRecordCount > 0)
                ShowFirstTimeDialog();
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsFirstTime", false);
            editor.commit();
        }
        
        boolean imported = prefs.getBoolean("OldDBImported", false);
        
        if (!imported) {
            // Import the old history records once, if there are any.
            
            if(oldRecordCount > 0)
                DataBaseManagerNew.GetInstance(ContextHelper.GetSafeContext(this)).TryImportOldHistory();
               
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("OldDBImported", true);
            editor.commit();
        }
        
        // Re-read on every resume, so records written since the last one appear, such as those
        // that ForgroundService adds.
        friendsHistory = DataBaseManagerNew.GetInstance(ContextHelper.GetSafeContext(this)).readFromDataBase(uid);

        listAdapter = new HistoryListAdapterNew(ContextHelper.GetSafeContext(this), R.layout.history_list_item, friendsHistory);
        this.lv.setAdapter(listAdapter);

        // Runs after setAdapter, so the stored expanded state is applied to the new adapter's two
        // groups.
        ExpandAndCollapse();
    }

    private void ShowFirstTimeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.history_dialog_title);
        alertDialog.setMessage(getString(R.string.history_dialog_text));
        alertDialog.setIcon(R.drawable.imonline);
        alertDialog.setButton("OK",new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {       
                return;
            } }); 
        alertDialog.show();
    }
    
    private void ExpandAndCollapse() {
        if(ListSaver._isTodayExpanded)
            lv.expandGroup(0);
        else
            lv.collapseGroup(0);
        if(ListSaver._isThisWeekExpanded)
            lv.expandGroup(1);
        else
            lv.collapseGroup(1);         
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // Returning false keeps the menu from showing, so the old-history entry is offered only
        // while the old store holds at least one record.
        if (DataBaseManager.GetInstance(ContextHelper.GetSafeContext (HistoryNew.this)).GetRecordsCount() > 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.layout.menu_history, menu);
            result = true;
        }
        
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.OldHistory:
            // Counts only this friend's old records, so the menu can be present and still lead to
            // the no-records dialog.
            if (DataBaseManager.GetInstance(ContextHelper.GetSafeContext (HistoryNew.this)).GetUserRecordsCount(uid) > 0) {
                Intent historyIntent = new Intent(ContextHelper.GetSafeContext(HistoryNew.this), History.class);
                historyIntent.putExtra("FriendUID", uid);
                historyIntent.putExtra("FriendName", name);
                startActivity(historyIntent);
            }
            else {
                ShowNoOldRecordsDialog();
            }
            break;
        }
        // Every item is reported as handled, including ids other than OldHistory.
        return true;
    }
    
    private void ShowNoOldRecordsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.no_old_history_for_user_title);
        // The message ends with the friend's name from the intent, after a space.
        alertDialog.setMessage(getString(R.string.no_old_history_for_user_message) + " " + name);
        alertDialog.setIcon(R.drawable.imonline);
        alertDialog.setButton("OK",new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {       
                return;
            } }); 
        alertDialog.show();
    }
}
