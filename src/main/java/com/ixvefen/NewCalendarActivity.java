/*
 * Shows the next 60 days of locally stored events as a scrolling list of month grids. onCreate
 * builds State, binds the views and starts LoadFromDBAsyncTasks, which reads matching event ids
 * from the ORMLite database, fetches the events for those ids through GetPlansFromBase, sorts them
 * and returns a Message. onPostExecute groups the events into SocialMonth rows and sets a
 * CalendarAdapter. Each row lays out day cells by absolute margins in a seven-column grid, marks
 * days with events and today, and opens DayViewActivity for a tapped day with the rest of that
 * month's days. State keeps the task and the month list.
 */
package com.ixvefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.EventDao;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.task.apiv2.GetPlansFromBase;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.EventsConverter;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Calendar showing the months with planned events
 *
 */
public class NewCalendarActivity extends Activity {

	private static final String TAG = NewCalendarActivity.class.getSimpleName();

	private Button mBackButton;
	private TextView mMonthTodayTextView;
	private TextView mMonthMonthTextView;
	private ListView calendarList;
	private RelativeLayout progressLayout;
	private State state;



	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of this activity
	 * in the task, bringing that instance forward instead of stacking another.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, NewCalendarActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_calendar);
		// A resource id of 0 turns off window animations for this activity.
		getWindow().setWindowAnimations(0);

		state = new State();
		state.attach(this);
		initViews();
		initListeners();

		loadEventsFromDB();
	}


	private void initViews() {
		progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		calendarList = (ListView) findViewById(R.id.calendar_list_view);
		mBackButton = (Button) findViewById(R.id.month_back_button);
		mMonthTodayTextView = (TextView) findViewById(R.id.month_today_text_view);
		// set the title TextView to "Calendar"
		mMonthMonthTextView = (TextView) findViewById(R.id.month_month_text_view);
		mMonthMonthTextView.setText("Calendar");
	}

	private void initListeners() {
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewCalendarActivity.this.finish();
			}
		});

		mMonthTodayTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Jumps back to the first month row in the list.
				calendarList.setSelection(0);
			}
		});

	}

	/**
	 * Update list of months
	 */
	private void updateList() {
		// A new adapter is built each time over state.months, which onPostExecute has just
		// replaced.
		CalendarAdapter calAdapter = new CalendarAdapter(this, state.months);
		calendarList.setAdapter(calAdapter);
	}


	@SuppressWarnings("deprecation")
	private void loadEventsFromDB() {
		// An earlier load still running is cancelled, with interruption allowed, before a new one
		// starts.
		if (state.loadDBTask != null) {
			state.loadDBTask.cancel(true);
		}
		Long now = System.currentTimeMillis() / 1000;
		state.loadDBTask = new LoadFromDBAsyncTasks(this);

		// load events in the next 60 days (in seconds)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, execute runs tasks one at a time on a serial executor, so the
			// thread pool executor is named to keep this load from waiting behind other tasks.
			state.loadDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, now, now + 5184000L);
		} else {
			state.loadDBTask.execute(now, now + 5184000L);
		}
	}

	private void setContentVisibility(boolean visible) {
		// true hides the progress overlay and false shows it; only the overlay changes.
		progressLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	public class CalendarAdapter extends ArrayAdapter<SocialMonth> {
		private ArrayList<SocialMonth> monthEvents;
		private LayoutInflater inflater;
		private Point screenSize;
		private Calendar currentDate;

		public CalendarAdapter(Context context, ArrayList<SocialMonth> list) {
			super(context, R.layout.calendar_month_row, list);
			monthEvents = list;

			//initialized the inflater and screen dimensions  
			inflater = LayoutInflater.from(context);
			screenSize = App.getScreenSize(context);
			currentDate = Calendar.getInstance();
		}

		/**
		 * Day cells are rebuilt on every call, so convertView only saves inflating the row itself.
		 * Cell i, counted from the first day's weekday offset, sits in column i%7 and row i/7.
		 * Example: a 31-day month starting on Wednesday (DAY_OF_WEEK 4) uses cells 3 to 33, so day
		 * 1 lands at column 3, row 0 and day 31 at column 5, row 4.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			if(convertView == null){
				convertView = inflater.inflate(R.layout.calendar_month_row, parent, false);
			}

			//initialized TextViews
			TextView headerTitle = (TextView)convertView.findViewById(R.id.calendar_row_title);
			RelativeLayout container = (RelativeLayout)convertView.findViewById(R.id.calendar_row_container);

			final SocialMonth monthEvent = monthEvents.get(position);
			final ArrayList<SocialDay> days = monthEvent.getDays();
			SparseArray<SocialDay> daysMap = new SparseArray<SocialDay>();

			// get Day and Calendar, to find what Week-Day is the first day in a specific month.
			Calendar month = Calendar.getInstance();
			// clear() drops the time fields so only year, zero-based month and day 1 are set,
			// which makes DAY_OF_WEEK and the month's length come from that date alone.
			month.clear();
			month.set(monthEvent.getYear(), monthEvent.getMonth(), 1);
			final int firstDayOfWeekInMonth = month.get(Calendar.DAY_OF_WEEK); // e.g.S M T W T F S  "MON" = 2, MONDAY..
			final int numberOfDaysInMonth = month.getActualMaximum(Calendar.DATE); // e.g JAN = 31
			// Today is highlighted only in the row for the current month; without this check the
			// same day number would be marked in every month.
			final boolean isCurrentMonth = monthEvent.getYear() == currentDate.get(Calendar.YEAR)
					&& monthEvent.getMonth() == currentDate.get(Calendar.MONTH);

			int i;
			// map the days of the month by their day number
			for (i = 0; i < days.size(); i++) {
				SocialDay day = days.get(i);
				// Keyed by day of month; if two SocialDays share a number, the later one wins.
				daysMap.put(day.getDayOfMonth(),day);
			}

			// Rows are recycled, so the cells of whichever month this row showed before must be
			// removed first.
			container.removeAllViews();
			for (i = firstDayOfWeekInMonth-1; i < firstDayOfWeekInMonth-1+numberOfDaysInMonth; i++) {

				// Turns the cell index back into a day number, e.g. i=3 with a first weekday of 4
				// gives day 1; null means the day has no events.
				final SocialDay day = daysMap.get(i-(firstDayOfWeekInMonth-1)+1);

				View dayItem = inflater.inflate(R.layout.calendar_day_item, null);

				final TextView dayText = (TextView)dayItem.findViewById(R.id.day_text_view);
				final View hasEventsView = dayItem.findViewById(R.id.day_has_events);
				final ImageView todayImageView = (ImageView)dayItem.findViewById(R.id.day_today_image_view);

				int dayNumber = i-(firstDayOfWeekInMonth-1)+1;
				dayText.setText(dayNumber+"");

				//if day has an event set visibility to visible, else set it to invisible 
				if (day != null) {
					hasEventsView.setVisibility(View.VISIBLE);
				} else {
					hasEventsView.setVisibility(View.INVISIBLE);
				}

				// if current day set color to white and currentImageBackground set to visible  
				if(isCurrentMonth && dayNumber == currentDate.get(Calendar.DAY_OF_MONTH)){
					dayText.setTextColor(Color.WHITE);
					todayImageView.setVisibility(View.VISIBLE);

				}else{

					// set dayColor to black for all other days and no currentImageBackground
					dayText.setTextColor(Color.BLACK);
					todayImageView.setVisibility(View.GONE);

				}
				// addView with no params gives the cell default RelativeLayout params, which the
				// lines below size and position; the cast depends on the container being a
				// RelativeLayout.
				container.addView(dayItem);

				// Adjust specs for the views inside of the calendar
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dayItem.getLayoutParams();
				params.width = screenSize.x/7;
				params.height = screenSize.y/9;
				
				params.leftMargin = (screenSize.x/7)*(i%7);
				
				// Rows are also spaced 4 px apart, e.g. with a 1800 px screen height a cell is 200
				// px tall and row 2 starts at 2*200 + 2*4 = 408.
				params.topMargin =(screenSize.y/9)*(i/7) + (i/7)*4;
				dayItem.setLayoutParams(params);
				dayItem.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a day without events does nothing.
						if(day != null){
							// Finds the tapped day's index in the month's list (the last equal
							// match wins) and passes that day and every later one, along with all
							// months, to DayViewActivity.
							int pos = 0;
							for (int x = 0; x < days.size(); x++) {
								if (day.equals(days.get(x))) {
									pos = x;
								}
							}
							ArrayList<SocialDay> newDays = new ArrayList<SocialDay>();
							for (int x = pos; x < days.size(); x++) {
								newDays.add(days.get(x));
							}
							DayViewActivity.start(NewCalendarActivity.this, day, newDays, -1, monthEvents);
						}
					}
				});
			}

			
			// getMonth uses the same zero-based numbering as Calendar.MONTH, hence the +1 before
			// getMonthName.
			headerTitle.setText(DateUtil.getMonthName(monthEvent.getMonth() + 1) + "  ");

			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) container.getLayoutParams();
			// Row count is cells/7 rounded up. 34 cells give 5 rows, and an exact 28 gives
			// 4. Each row is screen height/9 plus the 4 px gap.
			params.height = (int) Math.ceil((numberOfDaysInMonth+firstDayOfWeekInMonth-1)/7.0)* screenSize.y/9 + (int) Math.ceil((numberOfDaysInMonth+firstDayOfWeekInMonth-1)/7.0)*4;
			container.setLayoutParams(params);

			return convertView;
		}
	}

	/**
	 * Holds the running task and the loaded months. attach in onCreate runs before any task
	 * exists, so it has no effect there.
	 */
	class State {

		private LoadFromDBAsyncTasks loadDBTask;
		public boolean loading = false;
		private ArrayList<SocialMonth> months = new ArrayList<SocialMonth>();
		public String textFilter = "";

		public State() {}

		public void attach(NewCalendarActivity activity) {
			if (loadDBTask != null) {
				loadDBTask.attach(activity);
			}
		}

		public void detach() {
			if (loadDBTask != null) {
				loadDBTask.detach();
			}
		}

	}

	/**
	 * Takes two Long bounds in epoch seconds. The Message's what is 0 on success with the sorted
	 * event list in obj, 1 for an AuthenticationException and 2 for any other exception, with the
	 * exception text in obj in both error cases.
	 */
	private class LoadFromDBAsyncTasks extends AsyncTask<Object, Void, Message> {

		private NewCalendarActivity activity;

		public LoadFromDBAsyncTasks(NewCalendarActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Shows the progress overlay on the UI thread before the background work starts.
			setContentVisibility(false);
		}

		@Override
		protected Message doInBackground(Object... params) {
			Message message = new Message();
			try {
				ArrayList<String> eventIds = new ArrayList<String>();
				ArrayList<EventData> eventsInRange = new ArrayList<EventData>();

				Long startMin = (Long)params[0];
				Long startMax = (Long)params[1];

				// The helper is released in a finally block so that OpenHelperManager's reference
				// count drops even if the query throws.
				DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
				try {
				EventDao eventDao = helper.getEventDao();

				// Keeps events whose startDate is strictly after startMin and whose endDate is at
				// or before startMax, so events already started, or ending more than 60 days out,
				// are left out.
				eventsInRange.addAll(eventDao.queryBuilder().where().gt("startDate", startMin).and().le("endDate", startMax).
						query());
				} finally {
					OpenHelperManager.releaseHelper();
				}

				for (EventData eventData : eventsInRange) {
					eventIds.add(eventData.getEid());
				}

				// The local rows supply only the ids; the list shown is the one getEventsFromBase
				// returns for them.
				ArrayList<EventData> events = GetPlansFromBase.getEventsFromBase(eventIds);

				// Sorts by EventData's natural ordering, and eventsToSocialMonths receives the
				// events in that order.
				Collections.sort(events);

				message.what = 0;
				message.obj = events;
			} catch (AuthenticationException e) {
				LogUtil.log(NewCalendarActivity.this, TAG, "AuthenticationException while load events for SC", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(NewCalendarActivity.this, TAG, "Problem while load events for SC", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			// activity is null after detach, and then the result is dropped.
			if (activity != null) {
				switch (result.what) {
				case 0:
					ArrayList<EventData> events = (ArrayList<EventData>) result.obj;
					state.months = EventsConverter.eventsToSocialMonths(events);
					// A null month list leaves the previous adapter in place, though the overlay
					// is still hidden.
					if(state.months != null){
						updateList();
					}
					setContentVisibility(true);
					break;
				default:
					// For codes 1 and 2 the error goes to TransportErrorUtil, and the progress
					// overlay stays visible.
					TransportErrorUtil.processError(result, activity);
				}
			}
		}

		public void attach(NewCalendarActivity activity) {
			this.activity = activity;
		}

		public void detach() {
			activity = null;
		}
	}

}
