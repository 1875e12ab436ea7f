/*
 * Shows plan-related notifications and opens the plan or the sender's profile behind a tapped one.
 * Every server call goes through HttpService with a command and a DetachableResultReceiver kept in
 * NotificationsActivityState. Each result reaches an inner receiver class that maps codes 0, 1 and
 * 2 to progress, error and success. Loading takes two steps: notifications are fetched, filtered,
 * sorted and shown, then their plans are fetched in one request and attached to each notification.
 * A tap also sends a delete request for that notification, and the item is removed locally once
 * the delete succeeds.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvefen.adapter.ActivitiesNotificationsAdapter;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.NotificationData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeleteNotificationCommand;
import com.ixvefen.task.apiv2.GetAllPlansCommand;
import com.ixvefen.task.apiv2.GetNotificationsReadCommand;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.GetUserCommand;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationsActivity extends Activity {

    private static final String STATE_NOTIFICATIONS = "state_notifications";

    private RelativeLayout noNotificationsLayout;
    private ListView notificationsListView;
    private RelativeLayout notificationsProgressLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ActivitiesNotificationsAdapter adapter;
    private NotificationsActivityState state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        noNotificationsLayout = (RelativeLayout) findViewById(R.id.no_notifications_layout);
        notificationsProgressLayout = (RelativeLayout) findViewById(R.id.notifications_progress_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        notificationsListView = (ListView) findViewById(R.id.list);
        // State comes first because initViews hands state.notificationsList to the adapter, and
        // loadNotificationsList needs the state's receiver.
        initState(savedInstanceState);
        initViews();
        loadNotificationsList();
    }

    @Override
    protected void onDestroy() {
        // Clearing the receivers stops results that arrive after destruction from reaching this
        // activity's views.
        state.detach();
        super.onDestroy();
    }

    /**
     * A fresh state is built on every creation, with an empty list that is later changed in place
     * and refreshed through the adapter.
     */
    private void initState(Bundle savedInstanceState) {
        state = new NotificationsActivityState();
        state.attach(this);
        state.notificationsList = new ArrayList<NotificationData>();
    }

    private void initViews() {
        notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                onListItemClick(position);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotificationsList();
            }
        });

        adapter = new ActivitiesNotificationsAdapter(this, state.notificationsList, this);
        notificationsListView.setAdapter(adapter);
    }

    /**
     * Friend request and connection items load the sender's profile; every other type stores the
     * notification and loads its plan by upid. In both cases the nid is saved and the delete
     * request is sent at once, without waiting for the profile or plan to load. selectedItemType
     * is read again later by afterPlanLoaded to choose the screen.
     */
    private void onListItemClick(int position) {
        final NotificationData notification = (NotificationData) adapter.getItem(position);
        state.selectedItemType = notification.getType();
        if (state.selectedItemType.equals("friend-request") || state.selectedItemType.equals("friend-connection")) {
            loadProfile(notification.getSenderUuid());
        } else {
            state.tappedNotification = notification;
            loadEvent(notification.getUpid());
        }
        state.selectedItemNid = notification.getNid();
        removeNotification(state.selectedItemNid);
    }
    
    /**
     * Loads a profile by user id without storing a selection or deleting any notification.
     */
    public void goToProfile(String uuid) {
        loadProfile(uuid);
    }

    /**
     * Holds the shared list, one receiver per request kind, and the tapped item's type, nid and
     * notification, which later callbacks read.
     */
    private class NotificationsActivityState {

        private ArrayList<NotificationData> notificationsList;
        public DetachableResultReceiver getNotificationsReceiver;
        public DetachableResultReceiver getPlanFromServerReceiver;
        public DetachableResultReceiver getUserReceiver;
        public DetachableResultReceiver deleteNotificationReceiver;
        public DetachableResultReceiver getAllPlansFromServerReceiver;
        private String selectedItemType;
        private String selectedItemNid;
        private NotificationData tappedNotification;


        public NotificationsActivityState() {
            // A Handler made with no arguments binds to the creating thread's Looper. Since the
            // state is built in onCreate, results are posted to the main thread.
            Handler handler = new Handler();
            getNotificationsReceiver = new DetachableResultReceiver(handler);
            getPlanFromServerReceiver = new DetachableResultReceiver(handler);
            getUserReceiver = new DetachableResultReceiver(handler);
            deleteNotificationReceiver = new DetachableResultReceiver(handler);
            getAllPlansFromServerReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Each receiver is an inner class of the activity, so its callbacks can call the
         * activity's methods directly.
         */
        private void attach(NotificationsActivity activity) {
            getNotificationsReceiver.setReceiver(new GetNotificationsReceiver());
            getPlanFromServerReceiver.setReceiver(new GetPlanFromServerReceiver());
            getUserReceiver.setReceiver(new GetUserReceiver());
            deleteNotificationReceiver.setReceiver(new DeleteNotificationReceiver());
            getAllPlansFromServerReceiver.setReceiver(new GetAllPlansFromServerReceiver());
        }

        private void detach() {
            getNotificationsReceiver.clearReceiver();
            getPlanFromServerReceiver.clearReceiver();
            getUserReceiver.clearReceiver();
            deleteNotificationReceiver.clearReceiver();
            getAllPlansFromServerReceiver.clearReceiver();
        }
    }

    /**
     * Called on creation and on every pull-to-refresh; success leads to getPlansForNotifications.
     */
    private void loadNotificationsList() {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new GetNotificationsReadCommand(this));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.getNotificationsReceiver);
        startService(intent);
    }

    private void loadProfile(String uuid) {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new GetUserCommand(this, uuid));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.getUserReceiver);
        startService(intent);
    }

    private void loadEvent(String eid) {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new GetPlanFromServerCommand(this, eid));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.getPlanFromServerReceiver);
        startService(intent);
    }

    private void removeNotification(String nid) {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new DeleteNotificationCommand(this, nid));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.deleteNotificationReceiver);
        startService(intent);
    }

    private void getPlans(List<String> ids) {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new GetAllPlansCommand(this, ids, null, 0));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.getAllPlansFromServerReceiver);
        startService(intent);
    }

    private void showProgress(boolean isShow) {
        if (isShow) {
            notificationsProgressLayout.setVisibility(View.VISIBLE);
        } else {
            notificationsProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps only the six listed types, sorts them by NotificationData's natural order, and
     * replaces the shared list. It also switches between the list and the empty layout. It then
     * collects each distinct upid in first-seen order, for example A, B, A gives [A, B], and
     * requests all those plans in one call.
     */
    private void getPlansForNotifications(ArrayList<NotificationData> notifications) {
        ArrayList<NotificationData> newNotifications = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < notifications.size(); i++) {
            NotificationData notification = notifications.get(i);
            if (notification.getType().equals("someone-checks-in")
                    || notification.getType().equals("create-plan") || notification.getType().equals("change-in-plan")
                    || notification.getType().equals("message-in-plan") || notification.getType().equals("someone-not-attending")
                    || notification.getType().equals("someone-attending")) {
                newNotifications.add(notification);
            }
        }
        Collections.sort(newNotifications);
        if (newNotifications != null) {
            state.notificationsList.clear();
            state.notificationsList.addAll(newNotifications);
            if(newNotifications.size()==0){
            	notificationsListView.setVisibility(View.GONE);
            	noNotificationsLayout.setVisibility(View.VISIBLE);
            }else{
                notificationsListView.setVisibility(View.VISIBLE);
            	noNotificationsLayout.setVisibility(View.GONE);
            }
        }
        for (NotificationData data : newNotifications) {
            String id = data.getUpid();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        getPlans(ids);
    }

    /**
     * Each notification gets the first event whose eid equals its upid; notifications with no
     * match keep their current event. When events is null, nothing is attached, but the list is
     * still redrawn and the spinner stopped.
     */
    private void addEventsToNotifications(ArrayList<EventData> events) {
        if (events != null) {
            for (NotificationData notification : state.notificationsList) {
                for (EventData event : events) {
                    if (notification.getUpid().equals(event.getEid())) {
                        notification.setEvent(event);
                        break;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        // The pull-to-refresh spinner is stopped here and when a list request fails.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Chooses the screen from the type stored at tap time: comments for messages, the invite view
     * for invitations, and the plain event view otherwise.
     */
    private void afterPlanLoaded(EventData event) {
        if ("message-in-plan".equals(state.selectedItemType)) {
            startCommentsActivity(event);
        } else if ("invited-to-plan".equals(state.selectedItemType)) {
            startEventViewActivity(event, true);
        } else {
            startEventViewActivity(event, false);
        }
    }

    private void afterUserLoaded(CannonballUserData user) {
        Intent intent = new Intent(this, ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", user);
        intent.putExtra("IS_ACTIVITY", true);
        startActivity(intent);
    }

    /**
     * Removes the first item whose nid matches the stored one. The break right after remove ends
     * iteration over the now-changed list, which would otherwise throw
     * ConcurrentModificationException. If a refresh has already dropped the item, nothing is
     * removed.
     */
    private void afterNotificationDeleted() {
        for (NotificationData notification : state.notificationsList) {
            if (state.selectedItemNid.equals(notification.getNid())) {
                state.notificationsList.remove(notification);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Failure also stops the pull-to-refresh spinner, since this request starts every refresh.
     * Success hands the list on to the plan request before hiding progress.
     */
    private class GetNotificationsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // in progress
                    showProgress(true);
                    break;
                case 1: // failed
                    showProgress(false);
                    swipeRefreshLayout.setRefreshing(false);
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, NotificationsActivity.this);
                    break;
                case 2: // success
                    ArrayList<NotificationData> notificationsList = (ArrayList<NotificationData>)
                            resultData.getSerializable("EXTRA_RESULT");
                    getPlansForNotifications(notificationsList);
                    showProgress(false);
                    break;
            }
        }

    }

    /**
     * Second step of a refresh, so failure stops the refresh spinner as well.
     */
    private class GetAllPlansFromServerReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // in progress
                    showProgress(true);
                    break;
                case 1: // failed
                    showProgress(false);
                    swipeRefreshLayout.setRefreshing(false);
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, NotificationsActivity.this);
                    break;
                case 2: // success
                    ArrayList<EventData> events = (ArrayList<EventData>) resultData.getSerializable("EXTRA_RESULT");
                    addEventsToNotifications(events);
                    showProgress(false);
                    break;
            }
        }
    }

    /**
     * Triggered by a tap, not a refresh, so the refresh spinner is left alone.
     */
    private class GetPlanFromServerReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // in progress
                    showProgress(true);
                    break;
                case 1: // failed
                    showProgress(false);
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, NotificationsActivity.this);
                    break;
                case 2: // success
                    EventData event = (EventData) resultData.getSerializable("EXTRA_RESULT");
                    afterPlanLoaded(event);
                    showProgress(false);
                    break;
            }

        }

    }

    /**
     * In invite mode the tapped notification is sent along with ACTION_INVITES; otherwise
     * ACTION_VIEW is sent alone. The event's birthday flag is passed in both cases.
     */
    private void startEventViewActivity(EventData event, boolean isNotification) {
        final Intent intent = new Intent(NotificationsActivity.this, EventViewActivity.class);
        intent.putExtra("EXTRA_EVENT_DATA", event);
        if (isNotification) {
            intent.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_INVITES);
            intent.putExtra("EXTRA_NOTIFICATION_DATA", state.tappedNotification);
        } else {
            intent.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_VIEW);
        }
        intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, event.getFbBirthday());
        startActivity(intent);
    }

    private void startCommentsActivity(EventData event) {
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra("EXTRA_EVENT_DATA", event);
        startActivity(intent);
    }

    /**
     * Tap-triggered like the plan receiver; on success it opens the profile screen with
     * IS_ACTIVITY set.
     */
    private class GetUserReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // in progress
                    showProgress(true);
                    break;
                case 1: // failed
                    showProgress(false);
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, NotificationsActivity.this);
                    break;
                case 2: // success
                    CannonballUserData user = (CannonballUserData) resultData.getSerializable("EXTRA_RESULT");
                    afterUserLoaded(user);
                    showProgress(false);
                    break;
            }

        }

    }

    /**
     * On success the item is removed from the shown list. On failure it stays and the error is
     * reported.
     */
    private class DeleteNotificationReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // in progress
                    showProgress(true);
                    break;
                case 1: // failed
                    showProgress(false);
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, NotificationsActivity.this);
                    break;
                case 2: // success
                    afterNotificationDeleted();
                    showProgress(false);
                    break;
            }

        }

    }
}
