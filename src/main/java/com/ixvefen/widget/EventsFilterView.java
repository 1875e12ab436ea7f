/*
 * Filter panel for an event list, with a search field, a radius seek bar, four checkable event
 * categories and shortcuts to day, week and month screens. It does not filter anything itself. It
 * forwards user input through callback interfaces that the host registers: the text on every edit,
 * the radius when a drag ends, and all four category flags whenever one is tapped. The host
 * supplies month data through setMonths, which the day and week shortcuts read at click time. The
 * checkbox and radius setters update the widgets silently, but setSearchEditText passes through
 * the text watcher and does report.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ixvefen.DayViewActivity;
import com.ixvefen.NewCalendarActivity;
import com.ixvefen.NewWeekViewActivity;
import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;

import java.util.ArrayList;

public class EventsFilterView extends RelativeLayout {
    // Colors:
    public static final String PAST_COLOR = "#fd7922";
    public static final String MY_PLANS_COLOR = "#2384fb";
    public static final String FRIENDS_COLOR = "#25b53d";
    public static final String STREAMS_COLOR = "#eec22d";
    public static final String CALENDARS_COLOR = "#8b49ab";
    // Date (in seconds):
    public static final long ONE_DAY = 24 * 60 * 60;
    public static final long ONE_WEEK = 7 * 24 * 60 * 60;
    public static final long ONE_MONTH = 30 * 24 * 60 * 60;
    public static final long ONE_YEAR = 365 * 24 * 60 * 60;

    // Radius in miles:
    public static final Float HALF_MILE = 0.5f;
    public static final Float TWO_MILE = 2.0f;
    public static final Float FIVE_MILE = 5.0f;
    public static final Float FIFTY_MILE = 50.0f;
    public static final Float GLOBAL = 24900.0f;

    private Context context;

    /**
     * Starts empty, so the day and week shortcuts do nothing until setMonths supplies data.
     */
    private ArrayList<SocialMonth> months;

    public EditText searchEditText;
    private SeekBar seekBar;
    private CheckedTextView myEventsCheckbox;
    private CheckedTextView friendsEventsCheckbox;
    private CheckedTextView streamsCheckbox;
    private CheckedTextView calendarEvents;
    private RelativeLayout dayViewLayout;
    private RelativeLayout monthViewLayout;
    private RelativeLayout weekViewLayout;
    private FlagsChangeCallback flagsCallback;
    private RadiusChangeCallback radiusCallback;
    private TextChangeCallback textFiltercallback;

    public FriendsData friendsData;

    // Which kinds of events are shown
    private boolean flagMyEvents = true;
    private boolean flagFriendsEvents = true;
    private boolean flagStreamEvents = true;
    private boolean flagCalendarEvents = true;

    public EventsFilterView(Context context) {
        super(context);
        this.context = context;
        months = new ArrayList<SocialMonth>();

        initViews(context);
    }

    public EventsFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        months = new ArrayList<SocialMonth>();
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.places_filter_view, this);
        searchEditText = (EditText) findViewById(R.id.feed_search_edittext);
        myEventsCheckbox = (CheckedTextView) findViewById(R.id.event_filter_my_plans);
        friendsEventsCheckbox = (CheckedTextView) findViewById(R.id.event_filter_friends_plans);
        streamsCheckbox = (CheckedTextView) findViewById(R.id.event_filter_my_invites);
        calendarEvents = (CheckedTextView) findViewById(R.id.event_filter_calendar_event);
        seekBar = (SeekBar) findViewById(R.id.nearby_seek_bar);
        dayViewLayout = (RelativeLayout) findViewById(R.id.cannonball_view_layout);
        monthViewLayout = (RelativeLayout) findViewById(R.id.calendar_view_layout);
        weekViewLayout = (RelativeLayout) findViewById(R.id.stream_view_layout);
        
        initListeners();
    }

    private void initListeners() {
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The callback is used without a null check, so setTextFilterCallback must be
                // called before the field can change, including changes made through
                // setSearchEditText.
                textFiltercallback.textChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Reporting only when the drag ends gives one callback per gesture, carrying the raw
            // progress value; turning it into a distance is left to the receiver. radiusCallback
            // must already be set.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                radiusCallback.radiusChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        dayViewLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Needs a non-empty months list and assumes the first month has at least one day.
				// It opens the day view on that first day at index 0 and passes the full day and
				// month lists.
				if(months.size() != 0){
					ArrayList<SocialDay> days = months.get(0).getDays();
					SocialDay firstDay = days.get(0);
					if(firstDay != null){
                        DayViewActivity.start(getContext(), firstDay, days, 0, months);
					}
				}
			}
		});
		
		monthViewLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewCalendarActivity.start(getContext());
			}
		});
		
		weekViewLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the week view with the current months list; with no data, the click does
				// nothing.
				if(months.size() != 0){
					NewWeekViewActivity.start(getContext(),months);
				}
			}
		});
    }
    
    /**
     * Keeps the caller's list itself, not a copy, so changes the caller makes later are seen at
     * the next click.
     */
    public void setMonths(ArrayList<SocialMonth> months){
    	this.months= months;
    }

    /**
     * Updates the box and its flag without calling flagsCallback; the other three checkbox setters
     * below work the same way.
     */
    public void setMyEventsChecked(boolean checked) {
        myEventsCheckbox.setChecked(checked);
        flagMyEvents = checked;
    }

    public void setFriendsEventsChecked(boolean checked) {
        friendsEventsCheckbox.setChecked(checked);
        flagFriendsEvents = checked;
    }

    public void setStreamEventsChecked(boolean checked) {
        streamsCheckbox.setChecked(checked);
        flagStreamEvents = checked;
    }

    public void setCalendarEventsChecked(boolean checked) {
        calendarEvents.setChecked(checked);
        flagCalendarEvents = checked;
    }
    
    public void setSearchEditText(String text){
        searchEditText.setText(text);
    }

    /**
     * onProgressChanged is empty and the radius is reported only from onStopTrackingTouch, so
     * setting it here does not notify radiusCallback.
     */
    public void setRadius(int radius) {
        seekBar.setProgress(radius);
    }
    
    public EditText getSearchEditText(){
        return searchEditText;
    }

    /**
     * The checkbox click handlers are installed here, not in initViews, so the boxes ignore taps
     * until a flags callback is registered. A CheckedTextView does not toggle itself on click,
     * hence the explicit toggle. Each handler sends all four flags, so the receiver needs no
     * memory of earlier calls.
     */
    public void setFlagsCallback(final FlagsChangeCallback flagsCallback) {
        this.flagsCallback = flagsCallback;

        myEventsCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myEventsCheckbox.toggle();
                flagMyEvents = myEventsCheckbox.isChecked();
                flagsCallback.flagsChanged(flagMyEvents, flagFriendsEvents, flagStreamEvents,
                        flagCalendarEvents);
            }
        });
        friendsEventsCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                friendsEventsCheckbox.toggle();
                flagFriendsEvents = friendsEventsCheckbox.isChecked();
                flagsCallback.flagsChanged(flagMyEvents, flagFriendsEvents, flagStreamEvents,
                        flagCalendarEvents);
            }
        });
        streamsCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                streamsCheckbox.toggle();
                flagStreamEvents = streamsCheckbox.isChecked();
                flagsCallback.flagsChanged(flagMyEvents, flagFriendsEvents, flagStreamEvents,
                        flagCalendarEvents);
            }
        });
        calendarEvents.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarEvents.toggle();
                flagCalendarEvents = calendarEvents.isChecked();
                flagsCallback.flagsChanged(flagMyEvents, flagFriendsEvents, flagStreamEvents,
                        flagCalendarEvents);
            }
        });
    }
    
    public void setRadiusCallback(RadiusChangeCallback callback){
        this.radiusCallback = callback;
    }
    
    public void setTextFilterCallback(TextChangeCallback callback){
        this.textFiltercallback = callback;
    }

    /**
     * Callback interfaces the host implements; only the first three are invoked by this view.
     */
    public interface FlagsChangeCallback {
        void flagsChanged(boolean isMyEvents, boolean isFriendsEvents, boolean isStreamEvents,
                boolean isCalendarEvents);
    }
    
    public interface RadiusChangeCallback{
        void radiusChanged(int radius);
    }
    
    public interface TextChangeCallback{
        void textChanged(String text);
    }

    public interface DateChangeCallback {
        void dateChanged(long milliSeconds);
    }

    public interface RefreshEventsCallback {
        void refreshEvents(ArrayList<EventData> events);
    }

}
