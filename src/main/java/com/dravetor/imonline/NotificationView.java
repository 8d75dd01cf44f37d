/*
 * A horizontal row of up to five 40x40 image views filled with square friend pictures from
 * ListSaver.getFriendsThatNotify(). Each picture is downloaded and decoded synchronously inside
 * the constructor. The friend's position picks the starting case of a switch that falls through to
 * every later slot. Example with three friends: friend 0 fills slots 1 to 5, friend 1 overwrites 2
 * to 5, and friend 2 overwrites 3 to 5. That leaves slot 1 with friend 0, slot 2 with friend 1,
 * and slots 3 to 5 with friend 2. Friends from the sixth onward match no case.
 */
package com.dravetor.imonline;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravetor.facebook.friends.FBFriend;

import java.net.URL;

public class NotificationView extends LinearLayout {
	
	/**
	 * Each slot view is created on first use and added in slot order, so their on-screen order
	 * matches slot order.
	 */
	private android.widget.ImageView iv1;
	private android.widget.ImageView iv2;
	private android.widget.ImageView iv3;
	private android.widget.ImageView iv4;
	private android.widget.ImageView iv5;
	
	private void OpenFacebookApp(String uri) {
		Intent intent = null;
        intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(uri));
	}

	public NotificationView(Context context,AttributeSet attrs) {
          super(context,attrs);
          this.setOrientation(HORIZONTAL);
          
      		int i = 0;
      		for ( FBFriend friend : ListSaver.getFriendsThatNotify()){

      				// Each case falls through to the following image views; a failure stops at once
      				switch (i){
              		case 0: 
              			try{
      	        			if (iv1 == null){
      		        			iv1 = new ImageView(context);
      		        	        this.addView(iv1, 40, 40);
      		        	        iv1.setPadding(5, 0, 0, 0);
      	        			}
              				// Opens the URL and decodes its stream on the calling thread. A
              				// malformed URL or an I/O error is caught below.
              				iv1.setImageBitmap(BitmapFactory.decodeStream(new URL(friend.GetPicSquareUrl()).openConnection().getInputStream()));
              				iv1.setOnClickListener(new android.view.View.OnClickListener() {
              					public void onClick(View v) {
              					}
              				});
              				
              			}
              			catch (Exception err){
              				// Leaves the switch, so the later slots keep their earlier pictures
              				// for this friend.
              				break;
              			}
              		case 1:
              			try{
      	        			if (iv2 == null){
      		        			iv2 = new ImageView(context);
      		        	        this.addView(this.iv2, 40, 40);
      		        	        iv2.setPadding(5, 0, 0, 0);
      	        			}
      		        		iv2.setImageBitmap(BitmapFactory.decodeStream(new URL(friend.GetPicSquareUrl()).openConnection().getInputStream()));
              			}
              			catch (Exception err){
              				break;
              			}
              		case 2:
              			try{
      	        			if (iv3 == null){
      		        			iv3 = new ImageView(context);
      		        	        this.addView(this.iv3, 40, 40);
      		        	        iv3.setPadding(5, 0, 0, 0);
      	        			}
      		        		iv3.setImageBitmap(BitmapFactory.decodeStream(new URL(friend.GetPicSquareUrl()).openConnection().getInputStream()));
              			}
              			catch (Exception err){
              				break;
              			}
              		case 3:
              			try{
      	        			if (iv4 == null){
      		        			iv4 = new ImageView(context);
      		        	        this.addView(this.iv4, 40, 40);
      		        	        iv4.setPadding(5, 0, 0, 0);
      	        			}
      		        		iv4.setImageBitmap(BitmapFactory.decodeStream(new URL(friend.GetPicSquareUrl()).openConnection().getInputStream()));
              			}
              			catch (Exception err){
              				break;
              			}
              		case 4:
              			try{
      	        			if (iv5 == null){
      		        			iv5 = new ImageView(context);
      		        	        this.addView(this.iv5, 40, 40);
      		        	        iv5.setPadding(5, 0, 0, 0);
      	        			}
      		        		iv5.setImageBitmap(BitmapFactory.decodeStream(new URL(friend.GetPicSquareUrl()).openConnection().getInputStream()));
              			}
              			catch (Exception err){}
      			}
              		
      				// Counts friends, not filled slots, so a friend whose download fails still
      				// uses up its starting position.
      				i = i + 1;
      		}
  		
          	
	}
	
}
