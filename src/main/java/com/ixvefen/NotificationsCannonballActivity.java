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

import com.ixvefen.adapter.NotificationsAdapter;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.NotificationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeleteNotificationCommand;
import com.ixvefen.task.apiv2.GetNotificationsUnreadCommand;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.GetUserCommand;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists unread notifications of three types only. Tapping one opens the sender's profile or the
 * plan, and asks the server to delete that notification.
 */
public class NotificationsCannonballActivity extends Activity {

    private static final String STATE_NOTIFICATIONS = "state_notifications";

    private NotificationsActivityState state;

    private RelativeLayout noNotificationsLayout;
    private RelativeLayout notificationsProgressLayout;
    private ListView notificationsListView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private NotificationsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        noNotificationsLayout = (RelativeLayout) findViewById(R.id.no_notifications_layout);
        notificationsProgressLayout = (RelativeLayout) findViewById(R.id.notifications_progress_layout);
        notificationsListView = (ListView) findViewById(R.id.list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // initState must run before initViews, because the adapter is built on
        // state.notificationsList.
        initState(savedInstanceState);
        initViews();

        // true is the fromServer flag. The pull-to-refresh path passes it too.
        loadUnreadNotificationsList(true);
    }

    private void initState(Bundle savedInstanceState) {
        state = new NotificationsActivityState();
        state.attach(this);

        // The adapter holds this same list instance. Later code clears and refills it and never
        // reassigns it, so the adapter keeps seeing the data.
        state.notificationsList = new ArrayList<>();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears all four receivers, so results the service delivers after this point are no
        // longer handled here.
        state.detach();
    }

    private void initViews() {
        adapter = new NotificationsAdapter(this, state.notificationsList, this);
        notificationsListView.setAdapter(adapter);

        notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                onListItemClick(position);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadUnreadNotificationsList(true);
            }
        });
    }

    /**
     * Sends two requests at once: a load (profile or plan) and a delete of the tapped
     * notification. Type, nid and notification are kept in state because the results arrive later,
     * in the receivers.
     */
    private void onListItemClick(final int position) {
        final NotificationData notification = adapter.getItem(position);
        state.selectedItemType = notification.getType();

        // getType() must be non-null here, since equals is called on it.
        if (state.selectedItemType.equals("friend-request")
                || state.selectedItemType.equals("friend-connection")) {
            loadProfile(notification.getSenderUuid());
        }
        else {
            // Only set for plan notifications; startEventViewActivity sends it with invitations.
            state.tappedNotification = notification;

            loadEvent(notification.getUpid());
        }

        state.selectedItemNid = notification.getNid();
        // The row is not removed yet. afterNotificationDeleted removes it by this nid once the
        // delete finishes.
        removeNotification(state.selectedItemNid);
    }

    public void goToProfile(String uid) {
        loadProfile(uid);
    }

    //Networking
    private void loadUnreadNotificationsList(boolean fromServer) {
        Intent i = new Intent(this, HttpService.class);
        i.putExtra("EXTRA_HTTP_COMMAND", new GetNotificationsUnreadCommand(this, fromServer, 100));
        i.putExtra("EXTRA_STATUS_RECEIVER", state.getNotificationsReceiver);
        startService(i);
    }

    private void loadProfile(String uid) {
        Intent i = new Intent(this, HttpService.class);
        i.putExtra("EXTRA_HTTP_COMMAND", new GetUserCommand(this, uid));
        i.putExtra("EXTRA_STATUS_RECEIVER", state.getUserReceiver);
        startService(i);
    }

    private void loadEvent(String eid) {
        Intent i = new Intent(this, HttpService.class);
        i.putExtra("EXTRA_HTTP_COMMAND", new GetPlanFromServerCommand(this, eid));
        i.putExtra("EXTRA_STATUS_RECEIVER", state.getPlanFromServerReceiver);
        startService(i);
    }

    private void removeNotification(String nid) {
        Intent i = new Intent(this, HttpService.class);
        i.putExtra("EXTRA_HTTP_COMMAND", new DeleteNotificationCommand(this, nid));
        i.putExtra("EXTRA_STATUS_RECEIVER", state.deleteNotificationReceiver);
        startService(i);
    }

    // Result codes: 0 = running, 1 = failed, 2 = finished
    private class GetNotificationsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgress(true);
                    break;
                case 1:
                    showProgress(false);
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), NotificationsCannonballActivity.this);
                    break;
                case 2:
                    // The result is expected to be a serialized ArrayList of NotificationData; the
                    // cast is unchecked.
                    afterNotificationsLoaded((ArrayList<NotificationData>) resultData.getSerializable("EXTRA_RESULT"));
                    showProgress(false);
                    // Only a finished load stops the swipe spinner.
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }

    }

    private class GetPlanFromServerReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {
                case 0:
                    showProgress(true);
                    break;
                case 1:
                    showProgress(false);
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), NotificationsCannonballActivity.this);
                    break;
                case 2:
                    afterPlanLoaded((EventData) resultData.getSerializable("EXTRA_RESULT"));
                    showProgress(false);
                    break;
            }

        }
    }

    private class GetUserReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgress(true);
                    break;
                case 1:
                    showProgress(false);
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), NotificationsCannonballActivity.this);
                    break;
                case 2:
                    afterUserLoaded((CannonballUserData) resultData.getSerializable("EXTRA_RESULT"));
                    showProgress(false);
                    break;
            }
        }
    }

    private class DeleteNotificationReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgress(true);
                    break;
                case 1:
                    showProgress(false);
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), NotificationsCannonballActivity.this);
                    break;
                case 2:
                    afterNotificationDeleted();
                    showProgress(false);
                    break;
            }
        }
    }

    private void showProgress(boolean visibility) {
        if (visibility) {
            notificationsProgressLayout.setVisibility(View.VISIBLE);
        } else {
            notificationsProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps invited-to-plan, friend-request and friend-connection and drops other types. For
     * example, [invited-to-plan, message-in-plan, friend-request] leaves 2 items. These are then
     * sorted by NotificationData's own ordering. newNotif must be non-null.
     */
    private void afterNotificationsLoaded(ArrayList<NotificationData> newNotif) {
        ArrayList<NotificationData> notifications = new ArrayList<>();
        for (int i = 0; i < newNotif.size(); i++) {
            NotificationData notif = newNotif.get(i);
            if (notif.getType().equals("invited-to-plan")
                    || notif.getType().equals("friend-request")
                    || notif.getType().equals("friend-connection")) {
                notifications.add(notif);

            }
        }
        Collections.sort(notifications);

        if (notifications != null) {
            // Clear plus addAll keeps the list instance the adapter wraps.
            state.notificationsList.clear();
            state.notificationsList.addAll(notifications);
            // An empty result swaps the list for the "no notifications" layout.
            if (notifications.size() == 0) {
                notificationsListView.setVisibility(View.GONE);
                noNotificationsLayout.setVisibility(View.VISIBLE);
            } else {
                notificationsListView.setVisibility(View.VISIBLE);
                noNotificationsLayout.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void afterPlanLoaded(EventData eventData) {
        // Picks the screen by the type recorded at tap time, not by anything in eventData.
        if ("message-in-plan".equals(state.selectedItemType)) {
            startCommentsActivity(eventData);
        } else if ("invited-to-plan".equals(state.selectedItemType)) {
            startEventViewActivity(eventData, true);
        } else {
            startEventViewActivity(eventData, false);
        }
    }

    private void afterUserLoaded(CannonballUserData user) {
        Intent intent = new Intent(this, ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", user);
        intent.putExtra("IS_ACTIVITY", true);
        startActivity(intent);
    }

    private void afterNotificationDeleted() {
        for (NotificationData notification : state.notificationsList) {
            // The break is required: continuing a for-each after remove() would throw
            // ConcurrentModificationException. Only the first match by nid is removed.
            if(state.selectedItemNid.equals(notification.getNid())) {
                // The stored copy goes too, so that the next load does not show it again.
                DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                try {
                    helper.getNotificationDao().delete(notification);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                state.notificationsList.remove(notification);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void startEventViewActivity(EventData eventData, boolean isInvited) {
        Intent i = new Intent(this, EventViewActivity.class);
        i.putExtra("EXTRA_EVENT_DATA", eventData);
        if (isInvited) {
            // Action 1 is used for invitations and carries the tapped notification; action 2 is
            // used for every other type.
            i.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_INVITES);
            i.putExtra("EXTRA_NOTIFICATION_DATA", state.tappedNotification);
        } else {
            i.putExtra("EXTRA_ACTION", EventViewActivity.ACTION_VIEW);
        }
        i.putExtra(EventViewActivity.IS_FB_BIRTHDAY, eventData.getFbBirthday());
        startActivity(i);
    }

    private void startCommentsActivity(EventData eventData) {
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra("EXTRA_EVENT_DATA", eventData);
        startActivity(intent);
    }

    /**
     * Holds the receivers and the selection made by a tap, which the asynchronous results need
     * later.
     */
    private class NotificationsActivityState {

        public DetachableResultReceiver getNotificationsReceiver;
        public DetachableResultReceiver getPlanFromServerReceiver;
        public DetachableResultReceiver getUserReceiver;
        public DetachableResultReceiver deleteNotificationReceiver;

        private ArrayList<NotificationData> notificationsList;

        private String selectedItemType;
        private String selectedItemNid;
        private NotificationData tappedNotification;

        public NotificationsActivityState() {
            // Handler() binds to the Looper of the constructing thread. Built from onCreate, that
            // is the main thread, so receiver callbacks can touch views.
            Handler handler = new Handler();
            getNotificationsReceiver = new DetachableResultReceiver(handler);
            getPlanFromServerReceiver = new DetachableResultReceiver(handler);
            getUserReceiver = new DetachableResultReceiver(handler);
            deleteNotificationReceiver = new DetachableResultReceiver(handler);
        }

        private void attach(NotificationsCannonballActivity fragment) {
            // Each receiver is an inner class, so callbacks act on this activity instance.
            getNotificationsReceiver.setReceiver(new GetNotificationsReceiver());
            getPlanFromServerReceiver.setReceiver(new GetPlanFromServerReceiver());
            getUserReceiver.setReceiver(new GetUserReceiver());
            deleteNotificationReceiver.setReceiver(new DeleteNotificationReceiver());
        }

        private void detach() {
            getNotificationsReceiver.clearReceiver();
            getPlanFromServerReceiver.clearReceiver();
            getUserReceiver.clearReceiver();
            deleteNotificationReceiver.clearReceiver();
        }

    }

}
