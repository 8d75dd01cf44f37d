package com.dravetor.imonline;

import android.view.View;
import android.widget.RatingBar;

/**
 * Holder with one RatingBar field; its constructor ignores the view.
 */
public class ViewHolder {
	RatingBar rate = null;
	  
	 ViewHolder(View base) {
	  }
}
