/*
 * Shows a scrollable list of events kept in a State object, fed by searches that run through the
 * owning MainFragment and by broadcasts that carry single event changes. Pull-to-refresh and
 * reaching the bottom of the list both call refresh, which moves a one-day time window and asks
 * the parent fragment to search. afterEventsSearch merges each batch of results and clears the
 * loading indicators. Tapping an event opens the event view either at once or after a background
 * fetch of the plan. Favourite toggles send like or unlike requests, and their results come back
 * through detachable receivers that update the matching events' likes.
 */
package com.ixvefen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixvefen.App;
import com.ixvefen.EventViewActivity;
import com.ixvefen.MainFragment;
import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.adapter.EventsAdapter;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.DBService;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeletePlanLikeCommand;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.PostPlanLikeCommand;
import com.ixvefen.task.apiv2.UpdateEventCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EventListFragment extends Fragment implements MainFragment.Refreshable {

    public static final String EXTRA_EVENT_DATA = "EXTRA_EVENT_DATA";
    public static final String EXTRA_OLD_ID = "EXTRA_OLD_ID";
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_NOTIFICATION_DATA = "EXTRA_NOTIFICATION_DATA";
    public static final String EXTRA_NEW_EVENT_ACTION = "EXTRA_NEW_EVENT_ACTION";
    /**
     * Sentinel kept in state.dateToScroll when an update names no date to scroll to.
     */
    public static final long NO_NEED_TO_SCROLL = -1L;

    private static final String STATE_EVENT_LIST = "STATE_EVENT_LIST";

    /**
     * Holds the list, the loading flag, the background task and the like receivers; it is attached
     * in onCreate and detached in onDestroy.
     */
    protected State state;

    protected EventReceiver eventReceiver;

    public View mView;

    /**
     * REFRESH_TYPE_UP restarts the search window at the current time, while REFRESH_TYPE_DOWN
     * continues from the end of the previous window (eventsToDate).
     */
    public static final int REFRESH_TYPE_DOWN = 1;
    public static final int REFRESH_TYPE_UP = 0;

    public static final int REQUEST_CODE_EVENT_VIEW = 2;

    /**
     * Set while a search is pending so the scroll listener does not start another; it is cleared
     * by afterEventsSearch or when refresh declines.
     */
    protected boolean mLoadingMore = false;

    private static final String TAG = EventListFragment.class.getSimpleName();

    protected EventsAdapter eventListAdapter;
    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View headerView;
    protected View checkInLayout;
    private int refreshType;
    private boolean mRefreshAllowed;
    private Fragment mFragment;

    private CalendarUtil.ListViewScrollListennerCallback listViewCallback;
    /**
     * When true, a tapped event opens straight from the list data; otherwise the full plan is
     * fetched from the server first.
     */
    private boolean eventsLoaded;
    private ProgressBar progressBar;

    //Catch the Bradcast Message with New Event
    public class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EVENT_MESSAGE replaces one event in place by id; UPDATE_LIST is sent on to
            // updateData, which branches on EXTRA_ACTION.
            if (action.equals("com.ixvefen.action.EVENT_MESSAGE")) {
                EventData e = (EventData) intent.getSerializableExtra("EXTRA_EVENT");
                updateEvent(e);
            } else if (action.equals("com.ixvefen.action.UPDATE_LIST")) {
                updateData(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        state = new State();
        state.attach(this);
        if (savedInstanceState != null) {
            // The saved list was put there by onSaveInstanceState, so it comes back as the same
            // list type.
            state.eventList = (List<EventData>) savedInstanceState.getSerializable(STATE_EVENT_LIST);
            state.eventListLoaded = true;
        }

        eventReceiver = new EventReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvefen.action.EVENT_MESSAGE");
        filter.addAction("com.ixvefen.action.UPDATE_LIST");
        // Only broadcasts from within this app: not exported from API 33, and below it the
        // sender must hold the app's signature permission.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(eventReceiver, filter, "com.ixvefen.permission.C2D_MESSAGE", null);
        }

        // Times are in epoch seconds; at now = 1000 this gives 87400, so a DOWN refresh before any
        // UP refresh searches 87400 to 173800.
        eventsToDate = System.currentTimeMillis() / 1000 + 1 * 60 * 60 * 24; //we should load from now for one day ahead
        mRefreshAllowed = true;
    }

    public void setFragment(Fragment fragment) {
        this.mFragment = fragment;
    }


    public List<EventData> getItemsList() {
        return state.eventList;
    }


    public String getCurrentMonth() {
        return eventListAdapter.getCurrentMonth();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe forces REFRESH_TYPE_UP so the window restarts at the current time and
                // afterEventsSearch may replace the list.
                refreshType = REFRESH_TYPE_UP;
                refresh();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.events_fragment_progress_bar);
        eventListAdapter = new EventsAdapter(getActivity(), state.eventList,
                new EventsAdapter.SaveFavoriteCallBack() {

                    @Override
                    public void onFavorieClick(EventData event, boolean isChecked) {
                        // Marks the event busy until a like receiver answers; a success clears the
                        // mark on matching events and an error clears it on every event.
                        event.setRefreshingLikes(true);
                        if (isChecked) {
                            //add to favorites;
                            HttpService.request(getActivity(), state.postPlanLikeReceiver,
                                    new PostPlanLikeCommand(getActivity(), event));
                        } else {
                            //delete from favorites
                            HttpService.request(getActivity(), state.deletePlanLikeReceiver,
                                    new DeletePlanLikeCommand(getActivity(), event));
                        }
                        eventListAdapter.notifyDataSetChanged();
                    }
                });
        mListView.setAdapter(eventListAdapter);
        eventListAdapter.setOnItemClickListener(new EventsAdapter.SimpleEventClicker() {

            @Override
            public void onEventClick(EventData event, int clickType) {
                if (event.getEid() == null) {
                    UiUtil.showToast(getActivity(), getString(R.string.sms_not_delivered));
                } else {
                    boolean exsistedPlan = true;
                    // Maps the adapter's click type to the view flag: 1 gives -1, 2 gives 1, 3
                    // gives 2, and any other type keeps -1. The flag travels as EXTRA_FLAG.
                    int flag = -1;
                    switch (clickType) {
                        case 1:
                            flag = -1;
                            break;
                        case 2:
                            flag = 1;
                            break;
                        case 3:
                            flag = 2;
                            break;
                    }
                    if (exsistedPlan) {
                        if (eventsLoaded) {
                            startEventViewActivity(event, flag);
                        } else {
                            // Full-screen progress hides the list while the plan loads; it is
                            // hidden again on a load error or in onActivityResult when the event
                            // view returns.
                            showProgress(true, true);
                            startLoadEvent(event, flag);
                        }
                    }
                }
            }

        });
        eventListAdapter.setOnAuthorClickListener(new EventsAdapter.GoToProfileClickListener() {

            @Override
            public void onAuthorClick(CannonballUserData singleUser) {
                startProfileActivity(singleUser);
            }
        });

        mView = (View) view;
        return view;
    }

    public void setChangeCalendarPhotoCallback(EventsAdapter.ChangeCalendarPhotoCallback changeCalendarPhotoCallback) {
        // Uses the adapter built in onCreateView, so this and setOpenReminderMenuCallback must be
        // called after the view exists.
        eventListAdapter.setChangeCalendarPhotoCallback(changeCalendarPhotoCallback);

    }

    public void setListener(CalendarUtil.ListViewScrollListennerCallback listViewCallback) {
        this.listViewCallback = listViewCallback;
    }


    public void setOpenReminderMenuCallback(EventsAdapter.OpenReminderMenuCallback openReminderMenuCallback) {
        eventListAdapter.setOpenReminderMenuCallback(openReminderMenuCallback);
    }

    public void saveEventToBase(EventData eventData) {
        DBService.request(getActivity(), null, new UpdateEventCommand(eventData));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is cleared before refreshing so the next onStart does not refresh again.
        if (App.getAppSettings().needToUpdatePlans()) {
            App.getAppSettings().setNeedToUpdate(false);
            refreshType = REFRESH_TYPE_UP;
            refresh();
        }
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The callback is called without a null check, so setListener must run before the
                // first scroll-state change.
                listViewCallback.onScroll();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The sum equals the total only when the last row is visible, e.g. first 10 plus 5
                // visible of 15 items. With an empty list 0 plus 0 equals 0 as well, but refresh
                // declines in that case.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && (!mLoadingMore)) {
                    refreshType = REFRESH_TYPE_DOWN;
                    refresh();
                }
            }
        });
    }

    private long eventsFromDate;
    private long eventsToDate;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver is released with the fragment.
        getActivity().unregisterReceiver(eventReceiver);
        state.detach();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The cast holds because state.eventList is either the ArrayList built in State or a list
        // restored from this same key.
        outState.putSerializable(STATE_EVENT_LIST,
                (Serializable) state.eventList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refresh() {
        // A search runs only when refreshing is allowed, the list already holds events and the
        // parent is not in social-calendar mode; an empty list is never searched from here.
        // Otherwise the swipe spinner and mLoadingMore are reset.
        if(mRefreshAllowed && state.eventList.size() > 0 && !(((MainFragment)mFragment).fromSocialCalendar)) {

            showProgress(true);
            mLoadingMore = true;
            // Example: after a window 1000 to 87400, a DOWN refresh searches 87400 to 173800,
            // while an UP refresh at now = 5000 searches 5000 to 91400.
            long from = (eventsToDate != 0 && refreshType != REFRESH_TYPE_UP) ? eventsToDate : System.currentTimeMillis() / 1000;
            long to = from + 86400L;

            eventsFromDate = from;
            eventsToDate = to;

            // Falls back to 24900.0 when the setting was never stored.
            Float radius = ((App) getActivity().getApplication()).getSettings().getFloat("event_radius", 24900.0F);
            ((MainFragment)mFragment).startSearch(true, eventsFromDate, eventsToDate, radius);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            mLoadingMore = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EVENT_VIEW) {
            // Clears the progress shown while the event was loading before the view opened.
            showProgress(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces only the first event whose id matches; an unknown id leaves the list unchanged but
     * still refreshes the adapter. The incoming event must have an id.
     */
    private void updateEvent(EventData eventData) {
        for (int i = 0; i < this.state.eventList.size(); i++) {
            EventData e = state.eventList.get(i);
            if (eventData.getEid().equals(e.getEid())) {
                this.state.eventList.set(i, eventData);
                break;
            }
        }
        eventListAdapter.notifyDataSetChanged();
    }

    public void toggleRefresh(final boolean isAllowed) {
        this.mRefreshAllowed = isAllowed;
    }

    public void showProgress(boolean isLoading) {
        showProgress(isLoading, false);
    }

    public void showProgress(boolean isLoading, boolean fullScreen) {
        // Before onCreateView this does nothing, and state.loading is not changed either.
        if (mListView != null && progressBar != null) {
            state.loading = isLoading;
            if (isLoading) {
                // With rows already shown, loading uses the swipe spinner; an empty list or a
                // full-screen request swaps the list for the progress bar. Hiding does not stop
                // the swipe spinner, so afterEventsSearch stops it separately.
                if (eventListAdapter.getCount() != 0 && !fullScreen) {
                    mSwipeRefreshLayout.setRefreshing(true);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    public ListView getList(){
        return mListView;
    }

    public boolean hasActiveProgressBar() {
        return state.loading;
    }

    public void updateData(Intent intent) {
        EventData eventData = (EventData) intent.getSerializableExtra(EventListFragment.EXTRA_EVENT_DATA);
        // A missing action counts as 2, replace by id; 1 adds an invite unless an equal event is
        // present; 3 places a new or confirmed event.
        int action = intent.getIntExtra(EventListFragment.EXTRA_ACTION, 2);
        if (eventData != null) {
            eventData.setIsViewed(true);
            if (action == 2) {
                findAndChangeEvent(eventData);
            } else if (action == 1) {
                findAndChangeInvites(eventData);
            } else if (action == 3) {
                // With an old id, the confirmed event takes the place of the entry stored under
                // that id and is no longer marked as loading; without one, it is appended as still
                // loading and the list is re-sorted by EventData's natural order.
                if (intent.hasExtra(EventListFragment.EXTRA_OLD_ID)) {
                    eventData.setStillLoading(false);
                    String oldPlanId = intent.getStringExtra(EventListFragment.EXTRA_OLD_ID);
                    for (int i = 0; i < state.eventList.size(); i++) {
                        EventData e = state.eventList.get(i);
                        if (e.getEid().equals(oldPlanId)) {
                            state.eventList.set(i, eventData);
                            break;
                        }
                    }
                } else {
                    eventData.setStillLoading(true);
                    state.eventList.add(eventData);
                    Collections.sort(state.eventList);
                }
                // Stores the date the list should scroll to, or NO_NEED_TO_SCROLL.
                if (intent.hasExtra("EXTRA_SHOW_POSITION_DATE")) {
                    state.dateToScroll = intent.getExtras().getLong("EXTRA_SHOW_POSITION_DATE", NO_NEED_TO_SCROLL);
                } else {
                    state.dateToScroll = NO_NEED_TO_SCROLL;
                }

            }
            eventListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Does not notify the adapter; the caller must do so for the row to appear.
     */
    public void addEvent(EventData event) {
        state.eventList.add(event);
    }

    public void afterEventsSearch(ArrayList<EventData> eventsSearch, boolean withClearing) {
        // An empty batch leaves the list untouched but still resets every loading indicator below.
        if (eventsSearch.size() > 0) {
            ArrayList<EventData> events = new ArrayList<EventData>();
            ArrayList<EventData> invites = new ArrayList<EventData>();
            for (EventData ed : eventsSearch) {
                // Results with STATUS_INVITED are set apart, and only the others reach the list.
                if (ed.getStatus().equals(EventData.STATUS_INVITED)) {
                    invites.add(ed);
                } else {
                    events.add(ed);
                }
            }
            // Replaces the list only for a clearing swipe refresh; otherwise appends results that
            // are not already contained, which uses EventData.equals, so paging does not add
            // duplicates.
            if (withClearing && refreshType == REFRESH_TYPE_UP) {
                state.eventList.clear();
                state.eventList.addAll(events);
            } else {
                for (EventData ed : events) {
                    if (!state.eventList.contains(ed)) {
                        state.eventList.add(ed);
                    }
                }
            }
            eventListAdapter.notifyDataSetChanged();
        }
        showProgress(false);
        mLoadingMore = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public EventsAdapter getAdapter() {
        return this.eventListAdapter;
    }

    /**
     * Does not notify the adapter; updateData does that after the change.
     */
    protected void findAndChangeEvent(EventData eventData) {
        for (int i = 0; i < state.eventList.size(); i++) {
            EventData e = state.eventList.get(i);
            if (eventData.getEid().equals(e.getEid())) {
                state.eventList.set(i, eventData);
                break;
            }
        }
    }

    protected void findAndChangeInvites(EventData eventData) {
        if (!state.eventList.contains(eventData)) {
            state.eventList.add(eventData);
        }
    }

    private void startEventViewActivity(EventData eventData, int eventFlag) {
        // Skips the launch when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), EventViewActivity.class);
            intent.putExtra(EXTRA_EVENT_DATA, eventData);
            intent.putExtra("EXTRA_FLAG", eventFlag);
            intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, eventData.getFbBirthday());
            startActivityForResult(intent, REQUEST_CODE_EVENT_VIEW);
            getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

    private void startProfileActivity(CannonballUserData singleUser) {

        Intent intent = new Intent(getActivity(), ProfileUserActivity.class);

        intent.putExtra("EXTRA_USER", singleUser);
        intent.putExtra("IS_ACTIVITY", true);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }


    /**
     * Opens the first event with the given id; an unknown id does nothing.
     */
    public void startEventViewActivity(String fid, int flag) {
        for (int i = 0; i < state.eventList.size(); i++) {
            EventData event = state.eventList.get(i);
            if (event.getEid().equals(fid)) {
                startEventViewActivity(event, flag);
                break;
            }
        }
    }

    /**
     * Holds list data, the pending task and the like receivers, so the fragment can attach and
     * detach them as a group.
     */
    protected class State {
        public boolean loading;
        public List<EventData> eventList = new ArrayList<EventData>();
        public java.lang.String filter;
        public boolean eventListLoaded = false;
        public LoadEventAsyncTasks loadEventAsynctask;
        public long dateToScroll = -1;
        public DetachableResultReceiver deletePlanLikeReceiver, postPlanLikeReceiver;

        public State() {
            // The Handler is bound to the thread that creates State, which is the thread running
            // onCreate, so like results are delivered there.
            Handler mResHandler = new Handler();
            deletePlanLikeReceiver = new DetachableResultReceiver(mResHandler);
            postPlanLikeReceiver = new DetachableResultReceiver(mResHandler);
        }

        public void attach(EventListFragment eventListFragment) {
            // Rebinds a running plan load and fresh like receivers to the given fragment.
            if (loadEventAsynctask != null) {
                loadEventAsynctask.attach(eventListFragment);
            }
            postPlanLikeReceiver.setReceiver(new PostPlanLikeReceiver());
            deletePlanLikeReceiver.setReceiver(new DeletePlanLikeReceiver());
        }

        public void detach() {
            if (loadEventAsynctask != null) {
                loadEventAsynctask.detach();
            }
            postPlanLikeReceiver.clearReceiver();
            deletePlanLikeReceiver.clearReceiver();
        }

    }

    private void startLoadEvent(EventData eventData, int flag) {
        state.loadEventAsynctask = new LoadEventAsyncTasks(this, eventData, flag);
        if (Build.VERSION.SDK_INT >= 11) {
            // On API 11 and above the pool executor lets this load run alongside other AsyncTasks.
            state.loadEventAsynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            state.loadEventAsynctask.execute();
        }
    }

    private class LoadEventAsyncTasks extends AsyncTask<Void, Void, Message> {

        private EventData event;
        private EventListFragment fragment;
        private int flag = -1;

        public LoadEventAsyncTasks(EventListFragment fragment, EventData event, int flag) {
            this.fragment = fragment;
            this.event = event;
            this.flag = flag;
        }

        @Override
        protected Message doInBackground(Void... params) {
            Message m = new Message();
            try {
                // Runs off the main thread and returns the full plan for the tapped event's id.
                GetPlanFromServerCommand command = new GetPlanFromServerCommand(getActivity(), event.getEid());
                m.obj = command.execute(null);
                m.what = 0;
            } catch (AuthenticationException e) {
                LogUtil.log(getActivity(), TAG, "AuthenticationException while load events for SC", e);
                // what codes: 0 means success with the plan in obj, 1 an authentication failure
                // and 2 any other failure, each with the exception message in obj.
                m.what = 1;
                m.obj = e.getMessage();
            } catch (Exception e) {
                LogUtil.log(getActivity(), TAG, "Problem while load events for SC", e);
                m.what = 2;
                m.obj = e.getMessage();
            }

            return m;
        }

        @Override
        protected void onPostExecute(Message result) {
            // After detach the result is dropped. On success the progress stays visible until
            // onActivityResult hides it.
            if (fragment != null) {
                switch (result.what) {
                    case 0:
                        EventData event = (EventData) result.obj;
                        startEventViewActivity(event, flag);
                        break;
                    default:
                        fragment.showProgress(false);
                        TransportErrorUtil.processError(result, fragment.getActivity());
                        break;
                }
            }
        }

        public void attach(EventListFragment eventsListFragment) {
            this.fragment = eventsListFragment;

        }

        public void detach() {
            this.fragment = null;

        }
    }

    public boolean isEventsLoaded() {
        return eventsLoaded;
    }

    public void setEventsLoaded(boolean eventsLoaded) {
        this.eventsLoaded = eventsLoaded;
    }

    private class PostPlanLikeReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    // An error does not name the event, so every event's busy mark is cleared.
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, getActivity());
                    for (EventData event : state.eventList) {
                        event.setRefreshingLikes(false);
                    }
                    eventListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    PlanLike planLike = (PlanLike) resultData.getSerializable("EXTRA_RESULT");
                    // Appends the new like to each event whose id matches the like's plan id.
                    for (EventData event : state.eventList) {
                        if (event.getEid().equals(planLike.getPlanId())) {
                            event.setRefreshingLikes(false);
                            event.getLikes().add(planLike);
                        }
                    }
                    eventListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private class DeletePlanLikeReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, getActivity());
                    for (EventData event : state.eventList) {
                        event.setRefreshingLikes(false);
                    }
                    eventListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Removes all likes by the current user from each event with the returned id;
                    // a null id changes no event.
                    String planId = (String) resultData.getSerializable("EXTRA_RESULT");
                    String currentUserId = LoginManager.getInstance().getCurrentUserData().getUuid();
                    if (planId != null) {
                        for (EventData event : state.eventList) {
                            if (event.getEid().equals(planId)) {
                                event.setRefreshingLikes(false);
                                Iterator<PlanLike> likeIterator = event.getLikes().iterator();
                                while (likeIterator.hasNext()) {
                                    PlanLike like = likeIterator.next();
                                    if (like.getUserId().equals(currentUserId)) {
                                        likeIterator.remove();
                                    }
                                }
                            }
                        }
                    }
                    eventListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
