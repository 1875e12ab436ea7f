/*
 * Builds the pages of a week strip for a ViewPager: three pages, each a row of seven day cells,
 * where page n starts 7 × n days after the first day given to the constructor. Each cell shows the
 * day's initial and day-of-month number, marks the selected day, and on click passes its date to
 * NewWeekViewActivity.changeDay. When changeDay is called here, the new selection is stored and
 * notifyDataSetChanged runs; because getItemPosition answers POSITION_NONE, the pager drops and
 * rebuilds every page so the marker moves.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvefen.NewWeekViewActivity;
import com.ixvefen.R;
import com.ixvefen.util.DateUtil;

import java.util.Calendar;

public class DaysPageAdapter extends PagerAdapter {
	private NewWeekViewActivity mActivity;
	private Calendar mSelectedDay;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DisplayMetrics mDisplayMetrics;
	private Typeface mTypeface;
	private Calendar mFirstDay;
	private Calendar mFirstDayCalendar;
	
	public DaysPageAdapter(Context context, Calendar firstDay, Calendar today, NewWeekViewActivity activity) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFirstDay = firstDay;
		mSelectedDay = today;
		mActivity = activity;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
	}
	
	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (LinearLayout) object;
	}

	@Override 
	public Object instantiateItem(ViewGroup container, int position) { 	
		// Integer division happens before the float conversion: a 1080-pixel-wide display gives
		// 1080 / 7 = 154, so seven cells fill 1078 pixels.
		float prefferedWidth = mDisplayMetrics.widthPixels / 7;
		Calendar calendarToSet = Calendar.getInstance();
		calendarToSet.setTime(mFirstDay.getTime());
		// Page 2 starts 2 × 7 = 14 days after mFirstDay.
		calendarToSet.add(Calendar.DATE, position * 7);
        
		View itemView = mLayoutInflater.inflate(R.layout.week_day_slide_page, container, false);

        LinearLayout content = (LinearLayout) itemView.findViewById(R.id.content);
        for(int i = 0; i < 7; i++) {
        	if(i == 0) {
        		// The field is a cursor shared across the loop; cloning keeps calendarToSet fixed
        		// while the cursor advances one day per cell.
        		mFirstDayCalendar = (Calendar) calendarToSet.clone();
        	}
        	View v = mLayoutInflater.inflate(R.layout.day_view_item,  null);
        	View daySelected = v.findViewById(R.id.day_selected);
        	TextView dayText = (TextView) v.findViewById(R.id.day_item);
        	TextView dayNumberText = (TextView) v.findViewById(R.id.day_number_item);
        	// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a 0–6 index for
        	// DateUtil.getDayName, of which only the first letter is shown.
        	dayText.setText(DateUtil.getDayName(mFirstDayCalendar.get(Calendar.DAY_OF_WEEK) - 1).substring(0, 1));
        	dayText.setTypeface(mTypeface);
        	dayNumberText.setText(""+mFirstDayCalendar.get(Calendar.DAY_OF_MONTH));
        	dayNumberText.setTypeface(mTypeface);
        	
        	if(mSelectedDay.get(Calendar.DAY_OF_MONTH) == mFirstDayCalendar.get(Calendar.DAY_OF_MONTH)) {
        		daySelected.setVisibility(View.VISIBLE);
        	} else {
        		daySelected.setVisibility(View.INVISIBLE);
        	}
        	
        	content.addView(v);
        	// The cell was inflated with no parent, so it only gets layout params from addView;
        	// the width can be set only after that call.
        	ViewGroup.LayoutParams l = v.getLayoutParams();
        	l.width = (int) prefferedWidth;
        	v.setLayoutParams(l);
        	
        	// Separate copy for the listener, because the cursor keeps moving after this
        	// iteration.
        	final Calendar selectedDay = Calendar.getInstance();
        	selectedDay.setTime(mFirstDayCalendar.getTime());

        	v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.changeDay(selectedDay);	
				}
        	});
        	mFirstDayCalendar.add(Calendar.DAY_OF_WEEK, 1);
        } 
		
        
		
		container.addView(itemView);
        return itemView; 
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {  
		container.removeView((LinearLayout) object); 
	} 

	@Override
	public int getItemPosition(Object object)   {
	    return POSITION_NONE;
	}
	
	
	
	public void changeDay(Calendar today){
		
		mSelectedDay = today;
		
		notifyDataSetChanged();
	}
}
