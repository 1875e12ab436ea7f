/*
 * Shows a week-by-week list of events taken from the months passed in the launching intent.
 * onCreate gathers every day's events into mEvents, binds the views and listeners, then calls
 * setData, which builds the pager of weeks and loads page 0. Selecting page n calls
 * getEventsForWeek, which filters mEvents into a seven-day window starting 7n days from now. It
 * then rebuilds the list adapter and records, for each day of month, the list position to scroll
 * to. changeDay reads that map, so it always acts on the week most recently loaded.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.adapter.DaysPageAdapter;
import com.ixvefen.adapter.WeekAdapter;
import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NewWeekViewActivity extends AnalyticActivity {

    private ImageView mBackgroundImage;
    private Button mAddEventButton;
    private Button mBackButton;
    private ImageView mClockImageView;
    private TextView mDayMonthTextView;
    private ListView mListView;
    private WeekAdapter mAdapter;
    private DaysPageAdapter mPagerAdapter;

    private Drawable mImageBackground;
    private ArrayList<EventData> mEvents;

    private Calendar mCalendarToday;
    private ViewPager mPager;

    private ArrayList<SocialMonth> mDaysForMonth;

    // day of month -> list position to scroll to
    private HashMap<Integer, Integer> positionDay;

    /**
     * The months travel as a Serializable extra under "M_MONTHS", the key onCreate reads back.
     */
    public static void start(Context context, ArrayList<SocialMonth> daysForMonth) {
        Intent intent = new Intent(context, NewWeekViewActivity.class);
        intent.putExtra("M_MONTHS", daysForMonth);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_week_view);
        getWindow().setWindowAnimations(0);
        mEvents = new ArrayList<EventData>();
        mCalendarToday = Calendar.getInstance();
        positionDay = new HashMap<>();
        // If the activity is started without this extra, mDaysForMonth is null and the loop below
        // throws a NullPointerException.
        mDaysForMonth = (ArrayList<SocialMonth>) getIntent().getExtras().getSerializable("M_MONTHS");
        ArrayList<SocialDay> days = new ArrayList<>();
        for (SocialMonth month : mDaysForMonth){
            for (SocialDay day : month.getDays()){
                mEvents.addAll(day.getEvents());
            }
        }
        // The order matters: setData uses the pager and list view, which initViews must look up
        // first.
        initViews();
        initListeners();
        setData(mCalendarToday);
    }


    private void initViews() {
        mBackgroundImage = (ImageView) findViewById(R.id.day_background_image);
        mBackButton = (Button) findViewById(R.id.day_back_button);
        mAddEventButton = (Button) findViewById(R.id.day_add_button);
        mClockImageView = (ImageView) findViewById(R.id.clock_image_view);
        mDayMonthTextView = (TextView) findViewById(R.id.day_month_text_view);
        mListView = (ListView) findViewById(R.id.day_list_view);
        mPager = (ViewPager) findViewById(R.id.pager);
        mClockImageView.setVisibility(View.GONE);
    }

    private void initListeners() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAddEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddEventActivity();

            }
        });

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getEventsForWeek(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Only the day of month is compared, not month or year, so any listed day with today's number
     * counts as having events. Whether or not one matches, the pager and page 0 are still built.
     */
    private void setData(Calendar today) {
        Boolean hasEvents = false;
        for (SocialMonth month : mDaysForMonth){
            for (SocialDay day: month.getDays()){
                if (day.getDayOfMonth() == today.get(Calendar.DAY_OF_MONTH)){
                    hasEvents = true;
                    break;
                }
            }
        }
        if (!hasEvents) {
            Toast.makeText(this, "There's no events for this day", Toast.LENGTH_LONG).show();
        } else {
            // The drawable is loaded once and reused on later calls.
            if (mImageBackground == null) {
                mImageBackground = getResources().getDrawable(R.drawable.beach5);
            }
            mBackgroundImage.setImageDrawable(mImageBackground);
            mBackgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mDayMonthTextView
                    .setText(String.format("%s %d", DateUtil.getMonthName(today.get(Calendar.MONTH) + 1), today.get(Calendar.YEAR)));
        }
        mPagerAdapter = new DaysPageAdapter(this, mCalendarToday, today, this);
        mPager.setAdapter(mPagerAdapter);
        // Page 0 is loaded here so the list is filled before the user first swipes.
        getEventsForWeek(0);
    }


    /**
     * Page n starts at today's date and time plus 7n days. For example, page 2 starts 14 days
     * ahead and ends 604,800 seconds (seven days) later. Both bounds are exclusive, so an event
     * starting exactly on either one is left out.
     */
    public void getEventsForWeek(int position) {
        Calendar firstDay = Calendar.getInstance();
        // The start time is copied into a new Calendar so that adding days does not move
        // mCalendarToday.
        firstDay.setTime(mCalendarToday.getTime());
        firstDay.add(Calendar.DAY_OF_MONTH, position * 7);
        ArrayList<EventData> mWeekEvents = new ArrayList<>();
        positionDay.clear();
        // start dates are in seconds
        long startWeek = firstDay.getTimeInMillis() / 1000;
        long endWeek = startWeek + 7 * 24 * 60 * 60;
        for (int i = 0; i < mEvents.size(); i++) {
            EventData oneEvent = mEvents.get(i);
            Calendar today = Calendar.getInstance();
            // The event's start is turned into a Calendar only to read its day of month for the
            // map.
            today.setTimeInMillis(oneEvent.getStartDate() * 1000L);
            if (oneEvent.getStartDate() > startWeek && oneEvent.getStartDate() < endWeek) {
                mWeekEvents.add(oneEvent);
                // Integer division groups matched events in threes: the 1st to 3rd give 0, the 4th
                // to 6th give 1, the 7th gives 2.
                int pos = (mWeekEvents.size() - 1) / 3;
                // positionDay is cleared for each page, so a day of month keeps the first position
                // stored for it within the shown week.
                if (!positionDay.containsKey(today.get(Calendar.DAY_OF_MONTH))) {
                    positionDay.put(today.get(Calendar.DAY_OF_MONTH), pos);
                }
            }
        }
        // A new adapter replaces the old one on every page change.
        mAdapter = new WeekAdapter(this, mWeekEvents, firstDay);
        mListView.setAdapter(mAdapter);
        changeDay(firstDay);
    }

    /**
     * Tells both adapters which day is selected, then scrolls the list to the first stored
     * position for that day, 10 pixels from the top over 200 ms. A seven-day window never holds
     * the same day of month twice, so the map's day-only key is unique within a week. Days with no
     * events in the week leave the list where it is.
     */
    public void changeDay(Calendar today) {
        mAdapter.changeToday(today);
        mPagerAdapter.changeDay(today);
        if (positionDay.get(today.get(Calendar.DAY_OF_MONTH)) != null) {
            int position = positionDay.get(today.get(Calendar.DAY_OF_MONTH));
            mListView.smoothScrollToPositionFromTop(position, 10, 200);
        }
    }

    private void startAddEventActivity() {
        Intent intent = new Intent(NewWeekViewActivity.this, NewPlanMainActivity.class);
        startActivityForResult(intent, 1);
    }

}
