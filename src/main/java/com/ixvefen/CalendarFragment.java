/*
 * Shows upcoming events as a list of month grids, with a marker on each day that has an event.
 * Creating the view starts LoadFromDBAsyncTasks, which reads local events from now to 60 days
 * ahead, reloads them by id through GetPlansFromBase and sorts them. Its onPostExecute converts
 * the list into SocialMonth rows held in State and installs a new CalendarAdapter. A progress
 * overlay is shown while the task runs and hidden once it ends, whether it succeeded or failed.
 * State keeps the running task so that a newer load cancels the older one, and attach and detach
 * bind the task to this fragment.
 */
package com.ixvefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.ixvefen.widget.NewPlanActionBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class CalendarFragment extends Fragment {


    private View view;
    private NewPlanActionBar actionBar;
    private RelativeLayout progressLayout;
    private ListView calendarList;
    private State state;
    private static final String TAG = CalendarFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        state = new State();
        state.attach(this);
	}

	@Override
	public void onDestroy() {
		state.detach();
		super.onDestroy();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so it is removed from its old parent first;
        // a view can have only one parent.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null)
                parent.removeView(view);
        }
        try{
            // If inflation fails, the view from the last successful inflation is returned, which
            // is null when none has succeeded yet.
            view = inflater.inflate(R.layout.activity_new_calendar, null);
        }catch(InflateException e){
            /* keep the existing view as it is */
            return view;
        }

		actionBar = (NewPlanActionBar) view.findViewById(R.id.calendar_month_action_bar);
        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        calendarList = (ListView) view.findViewById(R.id.calendar_list_view);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        actionBar.setLeftButtonVisibility(View.INVISIBLE);
        actionBar.setTitle("Calendar");
        loadEventsFromDB();
        return view;
	}

   private void updateList(){
       // Each call builds a fresh adapter over state.months and passes it the same list object.
       CalendarAdapter calAdapter = new CalendarAdapter(getActivity(), state.months);
       calendarList.setAdapter(calAdapter);
   }



	private void loadEventsFromDB() {

		// A cancelled AsyncTask does not run onPostExecute, so a stale load cannot overwrite the
		// newer one.
		if (state.loadDBTask != null) {
			state.loadDBTask.cancel(true);
		}
		// Times are in seconds since the epoch; the upper bound adds 60 * 24 * 60 * 60 = 5,184,000
		// s, which is 60 days.
		Long startDateTime = System.currentTimeMillis() / 1000;
		state.loadDBTask = new LoadFromDBAsyncTasks(this);
		// From API 11 a plain execute() runs tasks one after another, so the thread pool is
		// requested explicitly to avoid waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			state.loadDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startDateTime, (startDateTime + 60 * 24 * 60 * 60));
		} else {
			state.loadDBTask.execute(startDateTime, (startDateTime + 60 * 24 * 60 * 60));
		}
	}

    /**
     * Hide all content of list
     * 
     * @param visibility
     *            visible(true) or hide(false)
     */
    private void setContentVisibility(boolean visibility) {
        // Only the progress overlay is toggled: true hides it and false shows it over the list.
        progressLayout.setVisibility((visibility == true) ? View.GONE : View.VISIBLE);
    }



    /**
     * Builds one row per SocialMonth by placing day cells at absolute positions in a
     * RelativeLayout, seven columns across.
     */
    public class CalendarAdapter extends ArrayAdapter<SocialMonth> {

        private LayoutInflater inflater;
        private Point screenSize;

        private ArrayList<SocialMonth> monthEvents;

        public CalendarAdapter(Context context, ArrayList<SocialMonth> monthEvents) {
            super(context, R.layout.calendar_month_row, monthEvents);
            this.monthEvents = monthEvents;
            this.inflater = LayoutInflater.from(context);
            // The screen size sets every cell's size: a seventh of the width and a ninth of the
            // height.
            this.screenSize = App.getScreenSize(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row still holds the previous month's cells; they are cleared by
            // removeAllViews further down.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.calendar_month_row, parent, false);
            }
            TextView headerTitle = (TextView) convertView.findViewById(R.id.calendar_row_title);
            RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.calendar_row_container);
            final SocialMonth monthEvent = monthEvents.get(position);
            final ArrayList<SocialDay> days = monthEvent.getDays();

            // Days are keyed by day of month so each cell can look up its day directly; if two
            // days share a number, the later one wins.
            SparseArray<SocialDay> daysMap = new SparseArray<SocialDay>();
            Calendar month = Calendar.getInstance();
            month.clear();
            // The month is passed to Calendar.set unchanged, so getMonth() is zero-based here, the
            // same as Calendar's own month field.
            month.set(monthEvent.getYear(), monthEvent.getMonth(), 1);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDayOfWeekInMonth - 1
            // blank cells come before day 1 in a Sunday-first grid.
            int firstDayOfWeekInMonth = month.get(Calendar.DAY_OF_WEEK);
            int numberOfDaysInMonth = month.getActualMaximum(Calendar.DATE);
            int i;
            for ( i = 0; i < days.size(); i++) {
                SocialDay day = days.get(i);
                daysMap.put(day.getDayOfMonth(), day);
            }
            container.removeAllViews();

            // i is the cell index in the grid, and the day number is i minus the offset plus 1.
            // With a Wednesday start (4), the offset is 3: day 1 falls in cell 3, which is column
            // 3 of row 0, and day 5 falls in cell 7, which is column 0 of row 1.
            for (i = firstDayOfWeekInMonth - 1; i < (firstDayOfWeekInMonth - 1) + numberOfDaysInMonth; i++) {
                final SocialDay day = daysMap.get(i - (firstDayOfWeekInMonth - 1) + 1);
                View dayItem = inflater.inflate(R.layout.calendar_day_item, null);
                TextView dayText = (TextView) dayItem.findViewById(R.id.day_text_view);
                View hasEventsView = dayItem.findViewById(R.id.day_has_events);
                dayText.setText("" + (i - (firstDayOfWeekInMonth - 1) + 1));
                if (day != null) {
                    hasEventsView.setVisibility(View.VISIBLE);
                } else {
                    hasEventsView.setVisibility(View.INVISIBLE);
                }
                container.addView(dayItem);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dayItem.getLayoutParams();
                params.width = screenSize.x / 7;
                params.height = screenSize.y / 9;
                params.leftMargin = (screenSize.x / 7) * (i % 7);
                // Each row sits screenSize.y / 9 below the one above it, plus a 4 px gap per row,
                // which matches the row height added up at the end of getView.
                params.topMargin = 4 * (i / 7) + (screenSize.y / 9) * (i / 7);
                dayItem.setLayoutParams(params);
                // Only cells whose day has events react to a tap; the tap opens
                // NewWeekViewActivity with the adapter's whole month list.
                dayItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (day != null) {
                            int start = 0;
                            for (int i = 0; i < days.size(); i++) {
                                if (day.equals(days.get(i))) {
                                    start = i;
                                }
                            }
                          
                            ArrayList<SocialDay> newDays = new ArrayList<SocialDay>();
                            for (int i = start; i < days.size(); i++) {
                                newDays.add(days.get(i));
                            }
                            NewWeekViewActivity.start(getActivity(), monthEvents);
                        }

                    }
                });
            }
			// The month is zero-based, so 1 is added before asking DateUtil for its name.
			headerTitle.setText(DateUtil.getMonthName(monthEvent.getMonth() + 1) + "  ");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            // Row count is ceil(cells / 7). For 31 days with 5 leading blanks: 36 / 7 =
            // 5.14, rounded up to 6 rows, each screenSize.y / 9 high plus 4 px.
            params.height = (int) Math.ceil((numberOfDaysInMonth + firstDayOfWeekInMonth - 1) / 7f) * screenSize.y / 9 + (int) Math.ceil((numberOfDaysInMonth + firstDayOfWeekInMonth - 1) / 7f) * 4;
            container.setLayoutParams(params);
            return convertView;
        }

    }

    /**
     * Holds the months shown by the adapter and the current load task, so that loadEventsFromDB
     * can cancel a previous task.
     */
    class State {
        public boolean loading = false;
		private ArrayList<SocialMonth> months = new ArrayList<SocialMonth>();
        public String textFilter = "";
        private LoadFromDBAsyncTasks loadDBTask;


        public State() {
        }

        /**
         * Points a running task back at a fragment so its result reaches that fragment; detach
         * clears the reference so onPostExecute does nothing.
         */
        public void attach(CalendarFragment fragment) {
            if (loadDBTask != null) {
                loadDBTask.attach(fragment);
            }
            }

        public void detach() {
            if (loadDBTask != null) {
                loadDBTask.detach();
            }
        }
    }

    private class LoadFromDBAsyncTasks extends AsyncTask<Object, Void, Message> {

        private CalendarFragment fragment;

        public LoadFromDBAsyncTasks(CalendarFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {

            setContentVisibility(false);
        }

        @Override
        protected Message doInBackground(Object... params) {

            // The Message carries the outcome: what 0 means success with the sorted list in obj, 1
            // an authentication failure, and 2 any other failure, with the exception text in obj.
            Message message = new Message();
            try {

                ArrayList<String> eventIds = new ArrayList<String>();
                ArrayList<EventData> events = new ArrayList<EventData>();
                ArrayList<EventData> eventsInRange = new ArrayList<EventData>();
                Long startMin = (Long) params[0];
                Long startMax = (Long) params[1];
                // The helper is released in finally so that each getHelper has a matching release,
                // even when the query throws.
                DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                try {
                    EventDao eventDao = helper.getEventDao();
                    // startDate must be strictly after startMin and endDate at or before startMax,
                    // so an event starting exactly now, or ending beyond 60 days, is left out.
                    eventsInRange.addAll(eventDao.queryBuilder().where().gt("startDate", startMin).and().le("endDate", startMax).query());
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                for(EventData eventData:eventsInRange){
                    eventIds.add(eventData.getEid()) ;
                }
                // The range query supplies only the ids; the events shown are the ones
                // GetPlansFromBase returns for those ids.
                events = GetPlansFromBase.getEventsFromBase(eventIds);
                // The order comes from EventData's own compareTo, which Collections.sort requires.
                Collections.sort(events);
                message.what = 0;
                message.obj = events;
            } catch (AuthenticationException e) {
                LogUtil.log(fragment.getActivity(), TAG, "AuthenticationException while load events for SC", e);
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                LogUtil.log(fragment.getActivity(), TAG, "Problem while load events for SC", e);
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message result) {

            // After detach the fragment is null, so the result is dropped and the overlay is left
            // as it was.
            if (fragment != null) {
                switch (result.what) {
                    case 0:
                        ArrayList<EventData> data = (ArrayList<EventData>) result.obj;
                        // If the converter returns null, updateList is skipped and the previous
                        // adapter stays on screen.
                        state.months = EventsConverter.eventsToSocialMonths(data);
                        if (state.months != null) {
                            updateList();
                        }

                        setContentVisibility(true);
                        break;
                    default:
                        // Every result other than 0 goes to TransportErrorUtil with the whole
                        // Message, which includes its code and text.
                        TransportErrorUtil.processError(result, fragment.getActivity());
                        setContentVisibility(true);
                        break;
                }
            }
        }

        public void attach(CalendarFragment fragment) {
            this.fragment = fragment;
        }

        public void detach() {
            fragment = null;
        }
    }


}
