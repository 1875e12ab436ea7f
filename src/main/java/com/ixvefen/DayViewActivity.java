/*
 * Shows the events of one day from month data passed in by the launching screen, with a header
 * strip of seven day cells and a list of that day's events. onCreate reads the day and the month
 * list from the intent, sets mCalendarToday to the day's date and calls setData. setData finds the
 * matching month and day, then builds the header strip and the event list. Tapping a header cell
 * calls setData again with that cell's date. The strip always starts at mCalendarToday, so only
 * the highlight and the list change.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.adapter.DaysAdapter;
import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.FontUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class for day view screen
 */
public class DayViewActivity extends AnalyticFragmentActivity{
	
	public static final String EXTRA_DAY_OBJECT = "EXTRA_DAY_OBJECT";
	public static final String EXTRA_POSITION_OBJECT = "EXTRA_POSITION_OBJECT";
	public static final String EXTRA_R_DAYS_OBJECT = "EXTRA_R_DAYS_OBJECT";
	private ListView mDayList;
	private Button mWeekButton;
	private TextView mDayMonthTextView;
	private LinearLayout mDaysLayout;
	private SocialDay mDay;
	private Drawable mImageBackground;
	private DisplayMetrics mDisplayMetrics;
	private DaysAdapter mAdapter;
	private ImageView mBackgroundImage;
	private Button mBackButton;
	private Button mAddEventButton;
	private Typeface mTypeface;
	private Calendar mCalendarToday;
	private ArrayList<SocialMonth> mMonths;
	private ArrayList<SocialDay> mDaysForMonth;
	
	public static final int REQUEST_CODE_EVENT_VIEW = 2;
 
	//Start the activity
	public static void start(Context context, SocialDay day, ArrayList<SocialDay>  rDays, int position, ArrayList<SocialMonth> months) {
        // The months list goes under the literal key "M_MONTHS", which onCreate reads back; the
        // day goes under EXTRA_DAY_OBJECT, whose value equals the literal key onCreate uses.
        Intent intent = new Intent(context, DayViewActivity.class);
        intent.putExtra(DayViewActivity.EXTRA_DAY_OBJECT, day);
        intent.putExtra(DayViewActivity.EXTRA_POSITION_OBJECT, position);
        intent.putExtra("M_MONTHS", months);
        context.startActivity(intent);
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day_view);
		
		mDisplayMetrics = getResources().getDisplayMetrics();
		
		mTypeface = FontUtil.getRobotoLight(this);
		mDay = (SocialDay) getIntent().getExtras().getSerializable("EXTRA_DAY_OBJECT");
		mMonths = (ArrayList<SocialMonth>) getIntent().getExtras().getSerializable("M_MONTHS");
		mDaysForMonth = new ArrayList<SocialDay>();
		
		initViews();
		initListeners();
		
		mCalendarToday = Calendar.getInstance();
		// mCalendarToday is set once here and anchors the first cell of every header strip built
		// later.
		mCalendarToday.setTime(mDay.getDate());
		
		setData(mCalendarToday);
	}
	
	private void initViews() {
		mBackgroundImage = (ImageView) findViewById(R.id.day_background_image);
		mBackButton = (Button) findViewById(R.id.day_back_button);
		mAddEventButton = (Button) findViewById(R.id.day_add_button);
		mWeekButton = (Button) findViewById(R.id.day_week_button);
		mDayMonthTextView = (TextView) findViewById(R.id.day_month_text_view);
		mDayList = (ListView) findViewById(R.id.day_list_view);
		mDaysLayout = (LinearLayout) findViewById(R.id.day_days_layout);
	}
	
	private void initListeners() {
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DayViewActivity.this.finish();;
			}
		});
		
		mAddEventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startAddEventActivity();
			}
		});
		
		mWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewWeekViewActivity.start(DayViewActivity.this, mMonths);
			}
		});
	}
	
	private void setData(final Calendar day) {
		// Redraws the screen for the given date, but only if that day exists in its month's day
		// list.
		boolean daySelected = false;
		
		// Months are matched by year and Calendar.MONTH, and the first match wins.
		// If nothing matches, mDaysForMonth is empty.
		mDaysForMonth = new ArrayList<SocialDay>();
		for (SocialMonth m : mMonths) {
        	if (m.getYear() == day.get(Calendar.YEAR) && m.getMonth() == day.get(Calendar.MONTH)) {
        		
        		mDaysForMonth = m.getDays();
        		break;
        	}
        }
		
		//check whether the selected day has events
		for (int i = 0; i < mDaysForMonth.size(); i++) {
			SocialDay d = mDaysForMonth.get(i);
			
			if (d.getDayOfMonth() == day.get(Calendar.DAY_OF_MONTH)) {
				daySelected = true;
				break;
			}
		}
		
		// When the day is missing, only a toast is shown and the header and list keep whatever the
		// previous call drew.
		if(!daySelected){
			Toast.makeText(this, "There's no events for this day", Toast.LENGTH_LONG).show();
		}else{
			if (mImageBackground == null) {
				mImageBackground = getResources().getDrawable(R.drawable.beach5);
			}
			
			mBackgroundImage.setImageDrawable(mImageBackground);
			mBackgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// Calendar.MONTH is zero-based, so March (2) is passed to DateUtil.getMonthName as 3.
			int cMonth = day.get(Calendar.MONTH)+1;
			mDayMonthTextView.setText(String.format("%s %d", DateUtil.getMonthName(cMonth), day.get(Calendar.YEAR)));
			
			createDaysLayout(day); //create days header
			
			createListLayout(day); //create days list
		}
	}
	
	private void createDaysLayout(Calendar day){
		//let's get the days of week selected
		Calendar cellDay = Calendar.getInstance();
		
		// Each of the seven cells gets an equal share of the screen width; on a 1080-pixel-wide
		// screen that is 1080 / 7 = 154 pixels, with the remaining 2 pixels unused.
		int wDiv = mDisplayMetrics.widthPixels / 7;
		
		mDaysLayout.removeAllViews();
		
		for (int i = 0; i < 7; i++) {
			if (i == 0) {
				// The strip starts from the day first opened, not from the selected day, so
				// selecting the fifth cell keeps the same seven cells and only moves the
				// highlight.
				cellDay = (Calendar) mCalendarToday.clone(); //starting from the initially displayed day
			}
			
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.day_view_item, null);
			View daySelected = view.findViewById(R.id.day_selected);
			TextView dayTextView = (TextView) view.findViewById(R.id.day_item);
			TextView dayNumberTextView = (TextView) view.findViewById(R.id.day_number_item);

			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday becomes
			// index 0 for DateUtil.getDayName.
			dayTextView.setText(DateUtil.getDayName(cellDay.get(Calendar.DAY_OF_WEEK)-1));
			dayTextView.setTypeface(mTypeface);
			
			dayNumberTextView.setText(""+cellDay.get(Calendar.DAY_OF_MONTH));
			dayNumberTextView.setTypeface(mTypeface);

			// Only the day of the month is compared, so a cell in the next month with the same
			// number would also be highlighted.
			if (cellDay.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)) {
				daySelected.setVisibility(View.VISIBLE);
			} else {
				daySelected.setVisibility(View.INVISIBLE);
			}

			mDaysLayout.addView(view);

			// The layout params exist only after addView, so the width is set after the cell is
			// added.
			ViewGroup.LayoutParams paramsView = view.getLayoutParams();
			paramsView.width = wDiv;
			view.setLayoutParams(paramsView);
			
			// This is a separate copy because cellDay keeps advancing, and each cell must keep its
			// own date.
			final Calendar selectedDay = Calendar.getInstance();
			selectedDay.setTime(cellDay.getTime());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setData(selectedDay);
				}
			});
			
			// Adding to DAY_OF_WEEK moves to the next date and rolls over month ends; for example,
			// January 30 plus two steps gives February 1.
			cellDay.add(Calendar.DAY_OF_WEEK, 1); //adding one day for the next iteration
		}
	}
	
	private void createListLayout(Calendar day){
		//Now let's create the event list for the selected day
		//Moving the birthday to the top of the list
		ArrayList<EventData> mEvents = new ArrayList<EventData>();
		ArrayList<EventData> mEventsRemaining = new ArrayList<EventData>();
		// Only the first day entry with a matching day number is used.
		for (SocialDay d : mDaysForMonth) {
			if (d.getDayOfMonth() == day.get(Calendar.DAY_OF_MONTH)) {
				mEvents.addAll(d.getEvents());
				break;
			}
		}
		
		// Two passes put birthday events first and all other events after them, each group keeping
		// its original order.
		for(int i=0; i<mEvents.size(); i++){
			EventData item = mEvents.get(i);
			
			if(item.getFbBirthday()){
				mEventsRemaining.add(item);
			}
   	   	}
		
		for(int i=0; i<mEvents.size(); i++){
			EventData item = mEvents.get(i);
			
			if(!item.getFbBirthday()){
				mEventsRemaining.add(item);
			}
   	   	}
		
		mAdapter = new DaysAdapter(DayViewActivity.this, mEventsRemaining, this);
   	   	mDayList.setAdapter(mAdapter);
   	   	
   	   	//now, let's select the current hour
   	   	Calendar cTime = Calendar.getInstance();

   	   	// The row index selected equals the current hour, so at 14:30 the list scrolls to row 14;
   	   	// a list with fewer rows has no such row.
   	   	mDayList.setSelection(cTime.get(Calendar.HOUR_OF_DAY)); 
	}
	
	/**
	 * Start the add activity
	 */
	public void startAddEventActivity(){
		Intent it = new Intent(this, NewPlanMainActivity.class);
		// Request code 1 is used here, while the event view screen uses REQUEST_CODE_EVENT_VIEW
		// (2).
		startActivityForResult(it, 1);
	}
	
	public void startWeekViewActivity() {
		NewWeekViewActivity.start(this, mMonths);
	}
	
	/**
	 * Start the event view activity
	 */
	public void startEventViewActivity(EventData item){
		Intent it = new Intent(this, EventViewActivity.class);
		// The birthday flag travels both as a separate extra and inside the serialized event item.
		it.putExtra(EventViewActivity.IS_FB_BIRTHDAY, item.getFbBirthday());
		it.putExtra("EXTRA_EVENT_DATA", item);
		it.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_VIEW);
		startActivityForResult(it, REQUEST_CODE_EVENT_VIEW);
	}
	
}
