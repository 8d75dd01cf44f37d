/*
 * Shows the user's friend list behind a loading dialog and lets taps toggle which friends are
 * stored for the current user in ListSaver. Each resume asks FriendsManager for friends with
 * online presence, passing this activity as the callback target. A "GetFriends" result reaches
 * OnAsyncResult, which drops friends already stored and binds the rest to a multi-choice list that
 * a search box filters. onPause and onResume report to ListSaver whether the activity is active.
 */
package com.dravetor.imonline;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.FBFriend;
import com.dravetor.facebook.friends.FriendsManager;
import com.dravetor.facebook.interfaces.IFBAsyncResultCallbackDispatcher;
import com.dravetor.facebook.login.LoginManager;

import java.util.ArrayList;

public class MainFB extends ListActivity  implements IFBAsyncResultCallbackDispatcher {



	
 /**
  * Assigned at the end of each "GetFriends" result; the search box watcher filters through this
  * field, so it always uses the adapter bound most recently.
  */
 private FBFriendsListAdapter listAdapter;
 FBFriendsListAdapter adapter = null;
 
 private ListView lv;
 /**
  * List from the last "GetFriends" result, minus the friends stored for the current user; the
  * adapter is built on this same list object.
  */
 private ArrayList<FBFriend> friends;
 /**
  * Created in onCreate and cancelled at the start of every OnAsyncResult call, whatever the call
  * id or outcome.
  */
 private ProgressDialog dialog;
 private EditText searchLine;
 

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Session.SetLogTag("Dravetor FBOnlineFriends");
        Session.SetAppName("I'm Online");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_list); 
        
        
		
	    // The final true makes the dialog indeterminate: no progress value, just a spinner until a
	    // result comes back.
	    dialog = ProgressDialog.show(this, "",getString(R.string.loading_friendss), true);
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    
   
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
    }

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every activity result goes to LoginManager, whatever its request code.
        LoginManager.AuthorizeCallback(requestCode, resultCode, data);
}

	/**
	 * Results are told apart by callID: "Login" and "GetFriends" are handled. On failure, or with
	 * any other id, only the dialog is cancelled.
	 */
	@Override
	public void OnAsyncResult(String callID, Boolean succeeded, Object result) {
		
		Context context = ContextHelper.GetSafeContext(this);
		 
		dialog.cancel();

		if(succeeded) {
			 
			if(callID == "Login") { 	 
				// Collect the ids of the friends stored for the current user
				int index = 0;
				ArrayList<String> selectedFriendsStr = new ArrayList<String>();
				for(FBFriend fb :ListSaver.get(ContextHelper.GetSafeContext(this), ListSaver.getCurrentUser()) ) {
					selectedFriendsStr.add(index, fb.GetUid() );
					index = index+1;
				}
			}
			else if (callID == "GetFriends"){
				
		        lv = getListView();
		        registerForContextMenu(getListView()) ;
		        
		        // Unchecked cast: the "GetFriends" result is taken as the full friend list and is
		        // then changed in place below.
		        friends =  (ArrayList<FBFriend>)result; 
		        
		        
				searchLine = (EditText)findViewById(R.id.editText1);
				// Cleared before the watcher is attached, so this reset does not run the filter.
				searchLine.setText("");
				searchLine.addTextChangedListener(new TextWatcher() {
				    @Override
				    public void onTextChanged(CharSequence s, int start, int before, int count) {
				       
				    }

				    @Override
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				    }

				    @Override
				    public void afterTextChanged(Editable s) {
				        listAdapter.getFilter().filter(s);
				        listAdapter.notifyDataSetChanged();
				    }

				});
				
				
				// remove the friends that are already selected
				for(FBFriend selectedFriend :ListSaver.get(context, ListSaver.getCurrentUser())){
					
					// Each removal is followed at once by break, so the for-each never advances
					// past a changed list. Example: stored uids {A}, friends [A, B, C] gives [B,
					// C]. Each stored friend removes at most one match.
					for (FBFriend doomedFriend : friends){
						if (doomedFriend.GetUid().equals(selectedFriend.GetUid())){
							friends.remove(doomedFriend);
							break;
						}
					}

				}

				
	        	listAdapter = new FBFriendsListAdapter(this,R.layout.friend_list_item,friends);
	            lv.setAdapter(listAdapter);
	            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	            lv.setTextFilterEnabled(true);
			}
		}
		
	}
	
    /**
     * Each tap toggles two things independently. One is the friend's isChaked flag, with the row
     * colour white when off and blue when on. The other is its place in ListSaver's stored list:
     * if a stored friend has the same uid it is removed, otherwise the friend is added. The colour
     * follows the flag, not the stored list.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
        // Assumes every row view the adapter supplies is an FBFriendView.
        FBFriendView selectedfriend = (FBFriendView)v;
        
        if(selectedfriend.getFbFriend().isChaked == true) {
        	selectedfriend.getFbFriend().isChaked   = false;
        	selectedfriend.setBackgroundColor(Color.WHITE);
        }
        else {
        	selectedfriend.getFbFriend().isChaked   = true;
        	selectedfriend.setBackgroundColor(Color.BLUE);
        }

        Boolean isContain = false;
		
		for(FBFriend fb :ListSaver.get(ContextHelper.GetSafeContext(this), ListSaver.getCurrentUser()) ) {
        	
			if(fb.GetUid().equals(selectedfriend.getFbFriend().GetUid()) ) {
				
				ListSaver.removeFriend(selectedfriend.getFbFriend(), ContextHelper.GetSafeContext(this));
				isContain = true;
				break;
			}
		}
		if(isContain == false) {
			
			ListSaver.addFriend(selectedfriend.getFbFriend(),ContextHelper.GetSafeContext(this) );
		}

    }

	@Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
     }
    
    @Override
    protected void onPause() {
        super.onPause();
        
		ListSaver.activeActivity(false);
     }
    
    @Override
    protected void onResume() {
		// A reload runs on every resume, so returning to this screen rebuilds the list and drops
		// friends stored in the meantime.
		ListSaver.activeActivity(true);
		
		boolean includeOnlinePresence = true;
		// Runs before super.onResume, so the friend request starts on every return to the screen.
		FriendsManager.GetFriends(this, includeOnlinePresence);
	    
        super.onResume();
     }
    
    @Override
    protected void onRestart() {
        super.onRestart();
     }
    


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    
    
}
