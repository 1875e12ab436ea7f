/*
 * A settings row made of a title, an on/off Switch and a progress bar, inflated the same way by
 * all three constructors. The integer type is only stored for the caller to tell rows apart and
 * does not change what is shown; the TYPE constants count up by one from 0 to 6.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvefen.R;

public class SharePlanToggleView extends RelativeLayout {

	private TextView title;
	private Switch socialNetworkSwitch;
	private ProgressBar progressBar;

	/**
	 * Defaults to 0, which equals TYPE_PRIVATE, until setType is called.
	 */
	private int type;

	public static final int TYPE_PRIVATE = 0;
	public static final int TYPE_FRIENDS_CAN_INVITE = TYPE_PRIVATE + 1;
	public static final int TYPE_TWITTER = TYPE_FRIENDS_CAN_INVITE + 1;
	public static final int TYPE_FACEBOOK = TYPE_TWITTER + 1;
	public static final int TYPE_EMAIL = TYPE_FACEBOOK + 1;
	public static final int TYPE_GOOGLE = TYPE_EMAIL + 1;
	public static final int TYPE_CALENDAR = TYPE_GOOGLE + 1;

	public SharePlanToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}

	public SharePlanToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	public SharePlanToggleView(Context context) {
		super(context);
		inflate(context);
	}

	private void inflate(Context context) {
		LayoutInflater.from(context).inflate(R.layout.share_plan_toggle_view, this);

		title = (TextView) findViewById(R.id.add_social_network_title);
		socialNetworkSwitch = (Switch) findViewById(R.id.add_social_network_switch);
		// Uses the localized on and off strings as the switch's own labels.
		socialNetworkSwitch.setTextOn(getContext().getString(R.string.settings_on));
		socialNetworkSwitch.setTextOff(getContext().getString(R.string.settings_off));
		progressBar = (ProgressBar) findViewById(R.id.add_social_network_progress_bar);
	}

	public void setCheckedSwitch(boolean val) {
		socialNetworkSwitch.setChecked(val);
	}

	public boolean getCheckedSwitch() {
		return socialNetworkSwitch.isChecked();
	}

	public void setVisibility(boolean opengraphSupported) {
		title.setVisibility(View.VISIBLE);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	public void setTitle(int resourceID) {
		title.setText(resourceID);
	}

	public Switch getSharePlansSwitch() {
		return this.socialNetworkSwitch;
	}

	/**
	 * The switch already in the layout is made visible before the field is pointed at the new one,
	 * so later setCheckedSwitch and getCheckedSwitch calls act on the switch that was passed in.
	 */
	public void setSharePlansSwitch(Switch socialNetworkSwitch) {
		this.socialNetworkSwitch.setVisibility(View.VISIBLE);
		this.socialNetworkSwitch = socialNetworkSwitch;
	}

}
