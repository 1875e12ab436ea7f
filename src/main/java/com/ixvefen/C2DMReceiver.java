/*
 * Receives C2DM callbacks and turns them into broadcasts, server calls and notifications. On
 * registration it broadcasts the new id, saves it in the app settings under "new_id" and uploads
 * it through PutRegistrationIdCommand. On a message it loads the referenced event by its
 * "actionId", broadcasts it and posts a notification that opens NewMainActivity with that event;
 * if it cannot, it posts a plain notification. Authentication failures go to TransportErrorUtil
 * with code 1, while other REST failures become a toast on registration or a log line on messages.
 */
package com.ixvefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixvefen.data.EventData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.PutRegistrationIdCommand;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;

import org.springframework.web.client.RestClientException;

public class C2DMReceiver extends C2DMBaseReceiver {

	private static final String TAG = C2DMReceiver.class.getSimpleName();

	public static final String ACTION_REGISTRATION = "com.ixvefen.action.REGISTERED";
	public static final String ACTION_EVENT_MESSAGE = "com.ixvefen.action.EVENT_MESSAGE";
	public static final String ACTION_ERROR = "com.ixvefen.action.ERROR";

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final String EXTRA_REGISTRATION_ID = "EXTRA_REGISTRATION_ID";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_EVENT = "EXTRA_EVENT";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";

	public static final int ACTION_EVENT = 0;
	public static final int NOTIFICATION_ID = 0x100500;
	public static final String ACTION_POD_MESSAGE = "com.ixvefen.action.POD_MESSAGE";

	public C2DMReceiver() {
		// The base receiver is constructed with SENDER_ID; the constructor takes no other
		// settings.
		super(SENDER_ID);
	}

	@Override
	public void onRegistered(Context context, String newRegistrationId) throws IOException {

		// The broadcast is sent before the server upload, so listeners get the new id even when
		// the upload below fails.
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, newRegistrationId);
		sendBroadcast(intent);
		LogUtil.log(this, TAG, "onRegistered: " + newRegistrationId);
		App app = (App) getApplication();
		// The id is saved before the upload, so it is kept locally even if
		// PutRegistrationIdCommand throws.
		app.getSettings().putString("new_id", newRegistrationId);
		try {
			// The call runs in this method and its failures are thrown here, which is why both
			// exception types are caught right around it.
			new PutRegistrationIdCommand(context, newRegistrationId).execute(null);
		} catch (AuthenticationException e) {
			TransportErrorUtil.processError(1, context);
		} catch (RestClientException e) {
			UiUtil.showToast(this, R.string.connection_problems_toast);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// Either extra may be missing and so null; a null actionId skips the server fetch and
		// yields a plain notification.
		String actionId = intent.getStringExtra("actionId");
		String message = intent.getStringExtra("message");
		updateEventData(context, actionId, message);
	}

	@Override
	public void onError(Context context, String errorId) {

		LogUtil.log(this, TAG, "errorId=" + errorId);
		// The errorId is only logged; the broadcast carries no extras, so receivers cannot tell
		// one error from another.
		Intent intent = new Intent(ACTION_ERROR);
		sendBroadcast(intent);
	}

	/**
	 * Builds a notification that opens NewMainActivity. Every call posts under NOTIFICATION_ID, so
	 * each new notification replaces the one shown before it.
	 */
	public void notificate(Context context, String actionId, int action, String message, EventData eventData) {

		Intent targetIntent = new Intent(context, NewMainActivity.class);

		// CLEAR_TOP with SINGLE_TOP brings an existing NewMainActivity to the front and hands it
		// the intent, instead of stacking a second copy.
		targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The fallback call from updateEventData passes a null actionId, so the activity then
		// opens with no event extras.
		if (actionId != null) {
			targetIntent.putExtra(EXTRA_ID, actionId);
			targetIntent.putExtra(EXTRA_ACTION, action);
			targetIntent.putExtra(EXTRA_EVENT, eventData);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// on each call, so a tap always carries the latest event.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notofocation).setContentTitle(message).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		Notification notif = notificationBuilder.build();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notif);
	}

	private void updateEventData(Context context, String actionId, String message) {

		LogUtil.log(this, TAG, "updateEventData");
		EventData eventData = null;
		try {
			if (actionId != null) {
				// The fetch completes before the next line; a null result falls through to the
				// plain notification at the end.
				eventData = new GetPlanFromServerCommand(context, actionId).execute(null);
				if (eventData != null) {
					Intent intent = new Intent(ACTION_EVENT_MESSAGE);
					intent.putExtra(EXTRA_EVENT, eventData);
					sendBroadcast(intent);
					notificate(context, actionId, ACTION_EVENT, message, eventData);
					return;
				}
			}
		} catch (AuthenticationException e) {
			TransportErrorUtil.processError(1, context);
		} catch (RestClientException e) {
			LogUtil.log(this, TAG, "updateEventData: " + e.getMessage());
		}
		// Runs after an AuthenticationException or a RestClientException, with a null actionId or with no loaded event, so
		// such a message still yields a plain notification.
		notificate(context, null, -1, message, null);
	}
}
