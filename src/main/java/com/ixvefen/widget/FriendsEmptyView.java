package com.ixvefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ixvefen.R;

/**
 * Empty-state panel shown by a friends list that has no rows.
 */
public class FriendsEmptyView extends RelativeLayout {

	public FriendsEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.friends_empty_panel, this);
	}
}
