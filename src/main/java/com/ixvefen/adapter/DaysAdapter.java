/*
 * Lists a day's events. Each row shows the activity, the time span (or "All Day" when
 * getFbBirthday is true) and a category strip whose color comes from the event's source and
 * author. Tapping a row starts EventViewActivity for a result through the activity passed in,
 * under REQUEST_CODE_EVENT_VIEW, so that activity's onActivityResult receives the outcome.
 */
package com.ixvefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvefen.EventViewActivity;
import com.ixvefen.R;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.util.DateFormatUtil;

import java.util.List;

public class DaysAdapter extends ArrayAdapter<EventData> {
	private LayoutInflater mInflater;
	/**
	 * The same list given to the superclass; getView reads each row from it by position.
	 */
	private List<EventData> mEvents;
	private Context mContext;
	public static final int REQUEST_CODE_EVENT_VIEW = 2;
	private Activity mActivity;
	
	public DaysAdapter(Context context, List<EventData> objects, Activity activity) {
		super(context, R.layout.hour_row, objects);
		mInflater = LayoutInflater.from(context);
		mContext=context;
		mEvents=objects;
		mActivity=activity;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v=view;
		if (v==null) {
			v = mInflater.inflate(R.layout.hour_row, parent, false);
		}

		View eventCategory=v.findViewById(R.id.hour_category);
		TextView eventHour=(TextView)v.findViewById(R.id.hour_text_view);
		TextView eventActivity=(TextView)v.findViewById(R.id.hour_activity_text_view);
		final EventData event = mEvents.get(position);
		
		eventActivity.setText(event.getActivity());
		
		if (event.getFbBirthday()){
			eventHour.setText("All Day");
		}else{
			// Start and end times are joined by one space, so "9:00" and "10:30" give "9:00
			// 10:30".
			eventHour.setText(DateFormatUtil.formatTime(mContext, event.getStartDate())
					+" "+
					DateFormatUtil.formatTime(mContext, event.getEndDate()));
		}
		
		// The color comes from the first rule that matches. An event matching none shows no
		// category color.
		if (event.isCalendarEvent()){
			eventCategory.setBackgroundColor(Color.parseColor("#8b49ab"));
		}else if (event.getType().equals("external") || isStreamEvent(event)){	
			eventCategory.setBackgroundColor(Color.parseColor("#eec22d"));
		}else if(isFriendCannonballEvent(event) || event.getFbBirthday() ||	
				event.getFbEvent() || isFbFriendEvent(event)){	
			eventCategory.setBackgroundColor(Color.parseColor("#25b53d"));
		}else if (event.getCurrentlyAttendingEvent() || isUserCannonballEvent(event)){	
			eventCategory.setBackgroundColor(Color.parseColor("#2384fb"));
		}else{
			eventCategory.setBackgroundColor(Color.TRANSPARENT);
		}

		
		// A new listener is set on each bind so a reused row opens its current event.
		v.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View clicked) {
		    	startEventViewActivity(event);
		    } 
		});
		
		return v;
	}
	
	public void startEventViewActivity(EventData eventData) {
		Intent intent = new Intent(mActivity,
				EventViewActivity.class);
		intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, eventData.getFbBirthday());
		intent.putExtra("EXTRA_EVENT_DATA", eventData);
		intent.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_VIEW);
		// Started from mActivity, not mContext, so the result comes back to that activity with
		// REQUEST_CODE_EVENT_VIEW.
		mActivity.startActivityForResult(intent, REQUEST_CODE_EVENT_VIEW);
	}
	
	/**
	 * Like the two helpers below it, this reads LoginManager's current user, so a logged-in user
	 * must exist when rows are bound.
	 */
	private boolean isUserCannonballEvent(EventData eventData) {
		if (eventData.getAuthor() != null) {
			if (LoginManager.getInstance().getCurrentUserData().getUuid()
					.equals(eventData.getAuthor().getUuid())) {
				return true;
			}
		}
		return false;
	}

	private boolean isFriendCannonballEvent(EventData eventData) {
		if (eventData.getAuthor() != null) {
			if (!LoginManager.getInstance().getCurrentUserData().getUuid()
					.equals(eventData.getAuthor().getUuid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when getFbEvent is set and getFbEventAuthor differs from the current user's getFbid.
	 */
	private boolean isFbFriendEvent(EventData eventData) {
		if (eventData.getFbEvent()) {
			if (LoginManager.getInstance().getCurrentUserData().getFbid() != eventData
					.getFbEventAuthor()) {
				return true;
			}
		}
		return false;
	}

	private boolean isStreamEvent(EventData eventData) {
		if (eventData.getAuthor() != null) {
			if (eventData.getAuthor().getIsExternal()) {
				return true;
			}
		}
		return false;
	}
}
