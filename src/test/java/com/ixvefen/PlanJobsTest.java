/*
 * Robolectric tests that drive a plan's screen, its comments and the quick-plan flow of the app
 * against a test server that Host starts before each test and stops after it. A test first builds
 * server state by posting JSON through Host.call as Bob, Ann or another fresh account, then logs
 * Ann in, launches SplashActivity and walks from activity to activity with Host.next, clicking
 * views. It then checks three things: the text shown, the records read back from the server with
 * GET calls, and the app's ORMLite database. The fields upid and feed are shared between helpers,
 * so bobsPlan (or the quick-plan test) must set upid before statuses runs, and openFromFeed must
 * run before feed is read. The DialogHost shadow lets CommentsActivity's two-argument
 * onCreateDialog build its managed dialogs.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.TestAccount;
import com.ixvefen.adapter.EventViewMembersAdapter;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.MessageData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.Settings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


/** A plan's screen (view, join, check in, like, remind, comment) and the quick plan of the ADD PLAN tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlanJobsTest.DialogHost.class)
public class PlanJobsTest {

	/**
	 * The host's showDialog: Android creates a managed dialog with onCreateDialog(int, Bundle), which
	 * CommentsActivity overrides; Robolectric's shadow calls only onCreateDialog(int).
	 */
	@Implements(Activity.class)
	public static class DialogHost extends ShadowActivity {
		/**
		 * The activity this shadow stands for; onCreateDialog is reached on it by reflection
		 * because it is protected.
		 */
		@RealObject
		private Activity real;

		/**
		 * Dialogs are cached per id in the shadow's own map, so the first call builds the dialog
		 * and later calls show the same object again, keeping its state. A null from
		 * onCreateDialog returns false and caches nothing, so a later call with that id tries to
		 * build it again.
		 */
		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The shadow's private field is read by name, so this lookup fails if that field is
			// not called dialogForId.
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			if (!dialogs.containsKey(id)) {
				Dialog dialog = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
						ClassParameter.from(int.class, id),
						ClassParameter.from(Bundle.class, args));
				if (dialog == null) {
					return false;
				}
				dialogs.put(id, dialog);
			}
			// Show runs on every call, whether the dialog was just built or was taken from the
			// cache.
			dialogs.get(id).show();
			return true;
		}
	}

	/**
	 * Epoch seconds one hour ahead. For example, 1,000,000,000,000 ms becomes 1,000,000,000 s, and
	 * start is then 1,000,003,600. Plan end times add seconds to this value, while dentist
	 * multiplies by 1000 because the calendar provider takes milliseconds.
	 */
	private final long start = System.currentTimeMillis() / 1000 + 3600;
	/**
	 * Fresh accounts made in setUp for every test.
	 */
	private CannonballUserData ann, bob;
	/**
	 * Server id of the plan under test, set by bobsPlan or by the quick-plan test; statuses and
	 * the like and media queries read it.
	 */
	private String upid;
	/**
	 * The list of the activity that follows the splash, kept so tests can open other rows or
	 * rebuild rows after returning.
	 */
	private ListView feed;

	@Before
	public void setUp() throws Exception {
		// The server starts before the two sign-ups, and tearDown stops it after each test.
		Host.startServer();
		ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		bob = Host.signUp("Bob", "Ray", "bob@example.com", "secret");
	}

	@After
	public void tearDown() throws Exception {
		Host.stopServer();
	}

	/** Bob's plan "Dinner" at Central Park in an hour, made as the app makes it, with a photo and a message; Bob and Ann are friends. */
	private void bobsPlan() throws Exception {
		// The activity is created first because the plan refers to it by the aid in the response.
		int aid = Host.call(bob, "POST", "activities", "activity", "{\"name\":\"Dinner\"}").getJSONObject("activity").getInt("aid");
		// The plan runs from start to one hour later at the venue with id 1, which the first test
		// expects to read as Central Park; upid comes from the response.
		upid = Host.call(bob, "POST", "plans", "plan", "{\"aid\":" + aid + ",\"vid\":1,\"startDate\":" + start + ",\"endDate\":" + (start + 3600) + "}")
				.getJSONObject("plan").getString("upid");
		// Status 3 is the one joining posts, so Bob counts as an attendee, which is why the screen
		// shows "(1)".
		Host.call(bob, "POST", "plan-status", "planStatus", "{\"upid\":\"" + upid + "\",\"status\":3,\"visibility\":5000}");
		// The media URL sits under the server's s3Url and is marked default; the first test
		// expects it back as the event's image.
		Host.call(bob, "POST", "plan-media", "planMedia", "{\"upid\":\"" + upid + "\",\"uri\":\"" + Host.server.s3Url() + "/photos/dinner.jpg\",\"isDefault\":true}");
		Host.call(bob, "POST", "plan-messages", "planMessage", "{\"upid\":\"" + upid + "\",\"text\":\"Bring wine\",\"created\":0}");
		// Friendship is posted from both sides, Bob naming Ann and Ann naming Bob.
		Host.call(bob, "POST", "friends", "uuid", ann.getUuid());
		Host.call(ann, "POST", "friends", "uuid", bob.getUuid());
	}

	/** Ann starts the app and taps the feed row of Bob's plan (or, with comments, its comment row). */
	private Activity openFromFeed(boolean comments) {
		// Ann's login is stored before SplashActivity starts, and the activity that Host.next
		// hands back after the splash supplies the feed list.
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		feed = Host.next().findViewById(R.id.list);
		// A null convertView makes the adapter build a new row, so the clicks go to that row's
		// views, not to rows already on screen.
		View row = feed.getAdapter().getView(0, null, feed);
		// With comments set, the first child of the row's comments block is clicked; the test that
		// passes true receives a CommentsActivity.
		if (comments) {
			((ViewGroup) row.findViewById(R.id.event_list_comments_layout)).getChildAt(0).performClick();
		} else {
			row.findViewById(R.id.event_list_item_container).performClick();
		}
		// Returns whatever activity the click started, which callers cast to the screen they
		// expect.
		return Host.next();
	}

	private EventViewActivity openBobsPlan() throws Exception {
		bobsPlan();
		// The cast holds only because a tap on a plan row's container opens EventViewActivity.
		return (EventViewActivity) openFromFeed(false);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Message texts in list order, so callers can use contains or count duplicates with
	 * Collections.frequency.
	 */
	private static List<String> messages(EventData e) {
		List<String> res = new ArrayList<>();
		for (MessageData m : e.getMessagesList()) res.add(m.getMessage());
		return res;
	}

	/** The shown row of a comments list holding the given text, or null. */
	private static View row(ListView list, String text) {
		// Only MessageData items are compared, so status or photo items are skipped; the first
		// match wins and its view is built anew.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MessageData && text.equals(((MessageData) item).getMessage())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	/**
	 * Needs upid set first; tests take the last entry of the returned array as the newest status.
	 */
	private JSONArray statuses(CannonballUserData as) throws Exception {
		return Host.call(as, "GET", "plan-status/index?plan=" + upid, null, null).getJSONArray("planStatuses");
	}

	@Test
	public void planFromFeedRowShowsItsDetailsAndOpensVenueAuthorAndMembers() throws Exception {
		bobsPlan();
		CannonballUserData cid = Host.signUp("Cid", "Roe", "cid@example.com", "secret");
		// The JSONObject builder quotes the upid and uuid values, so the invite body is valid
		// JSON.
		Host.call(bob, "POST", "plan-invites", "planInvite", new JSONObject().put("upid", upid).put("invitee", cid.getUuid()).toString());
		EventViewActivity plan = (EventViewActivity) openFromFeed(false);
		assertEquals("Dinner", text(plan, R.id.event_activity_text_view));
		assertEquals("Central Park, 5th Ave, New York, NY", text(plan, R.id.event_venue_text_view));
		assertEquals("Bob Ray", text(plan, R.id.event_author_text_view));
		assertEquals(DateFormatUtil.formatTimeToFullTime(start) + "/" + DateFormatUtil.formatTimeToFullTime(start + 3600),
				text(plan, R.id.event_date_text_view));
		// Only Bob's going status counts here; Cid is invited but has posted no status.
		assertEquals("(1)", text(plan, R.id.event_attendees_text_view));
		assertEquals("(0)", text(plan, R.id.event_likes_text_view));
		// The image is read from the event data, not from a view.
		assertEquals(Host.server.s3Url() + "/photos/dinner.jpg", plan.getEventData().getImg());
		assertTrue(messages(plan.getEventData()).contains("Bring wine"));
		// Ann has no status on this plan yet, so join is still offered.
		assertTrue(plan.findViewById(R.id.event_join_button).isEnabled());

		// The map screen receives the whole event as a serializable extra; its eid is the server's
		// upid.
		plan.findViewById(R.id.event_venue_text_view).performClick();
		EventLocationActivity map = (EventLocationActivity) Host.next();
		assertEquals(upid, ((EventData) map.getIntent().getSerializableExtra("event")).getEid());
		plan.findViewById(R.id.event_author_text_view).performClick();
		ProfileUserActivity profile = (ProfileUserActivity) Host.next();
		assertEquals(bob.getUuid(), ((CannonballUserData) profile.getIntent().getSerializableExtra("EXTRA_USER")).getUuid());

		plan.findViewById(R.id.event_attendees_text_view).performClick();
		// Bob, who is going, fills the first list of the adapter and the invited Cid fills the
		// second.
		ListView list = ((EventMembersActivity) Host.next()).findViewById(R.id.event_members_list);
		EventViewMembersAdapter adapter = (EventViewMembersAdapter) list.getAdapter();
		assertEquals(bob.getUuid(), adapter.getFirstList().get(0).getUuid());
		assertEquals(cid.getUuid(), adapter.getSecondList().get(0).getUuid());
	}

	@Test
	public void tappingTheFirstAttendingMemberOpensThatMembersProfile() throws Exception {
		bobsPlan();
		CannonballUserData cy = Host.signUp("Cy", "Day", "cy@example.com", "secret");
		CannonballUserData dee = Host.signUp("Dee", "Fox", "dee@example.com", "secret");
		// Status 4 is the check-in status that the check-in test expects.
		Host.call(cy, "POST", "plan-status", "planStatus", "{\"upid\":\"" + upid + "\",\"status\":4,\"visibility\":5000}");
		// A second after Cy checked in, Bob says "going" again and Dee "maybe": the server lists them first, Dee with no attending row
		Thread.sleep(1000);
		Host.call(bob, "POST", "plan-status", "planStatus", "{\"upid\":\"" + upid + "\",\"status\":3,\"visibility\":5000}");
		Host.call(dee, "POST", "plan-status", "planStatus", "{\"upid\":\"" + upid + "\",\"status\":2,\"visibility\":5000}");
		openFromFeed(false).findViewById(R.id.event_attendees_text_view).performClick();
		EventMembersActivity members = (EventMembersActivity) Host.next();
		ListView list = members.findViewById(R.id.event_members_list);
		// The click is on the body layout of row 0 and the started intent is read from the members
		// activity's shadow, not through Host.next.
		list.getAdapter().getView(0, null, list).findViewById(R.id.event_view_members_list_item_body_layout).performClick();
		// members go by status, highest first: Cy, checked in, heads the list
		assertEquals(cy.getUuid(), ((CannonballUserData) shadowOf(members).getNextStartedActivity().getSerializableExtra("EXTRA_USER")).getUuid());
	}

	@Test
	public void joiningPostsGoingAndPutsMeAmongTheMembers() throws Exception {
		bobsPlan();
		// A second plan, Lunch, from start+7200 to start+9000, so the feed later holds two rows.
		int aid = Host.call(bob, "POST", "activities", "activity", "{\"name\":\"Lunch\"}").getJSONObject("activity").getInt("aid");
		Host.call(bob, "POST", "plans", "plan", "{\"aid\":" + aid + ",\"vid\":1,\"startDate\":" + (start + 7200) + ",\"endDate\":" + (start + 9000) + "}");
		EventViewActivity plan = (EventViewActivity) openFromFeed(false);
		plan.findViewById(R.id.event_join_button).performClick();
		Host.run();
		// statuses is called twice, making two separate GETs; the last entry must be Ann's going
		// status.
		JSONObject last = statuses(ann).getJSONObject(statuses(ann).length() - 1);
		assertEquals(ann.getUuid(), last.getString("uuid"));
		assertEquals(3, last.getInt("status"));
		// Joining disables the button, shows the joined toast and adds the current user to the
		// members, so the count becomes Bob plus Ann.
		assertFalse(plan.findViewById(R.id.event_join_button).isEnabled());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.joined_event), ShadowToast.getTextOfLatestToast());
		assertTrue(plan.getEventData().getMembersList().contains(LoginManager.getInstance().getCurrentUserData()));
		assertEquals("(2)", text(plan, R.id.event_attendees_text_view));

		// the next start shows the plans from the local database first
		plan = (EventViewActivity) openFromFeed(false);
		// Both of Bob's plans, Dinner and Lunch, appear on the feed.
		assertEquals(2, feed.getAdapter().getCount());
		// The feed row for Dinner also knows Ann has joined, so its own join button is disabled.
		assertFalse(feed.getAdapter().getView(0, null, feed).findViewById(R.id.event_adapter_join_button).isEnabled());
		assertTrue(plan.getEventData().getMembersList().contains(LoginManager.getInstance().getCurrentUserData()));
		assertFalse(plan.findViewById(R.id.event_join_button).isEnabled());
	}

	@Test
	public void checkingInPostsStatusFourAfterTheConfirmDialog() throws Exception {
		EventViewActivity plan = openBobsPlan();
		plan.findViewById(R.id.event_checkin_button).performClick();
		// Check-in waits for this confirm dialog; the status is posted only after its positive
		// button.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		JSONObject last = statuses(ann).getJSONObject(statuses(ann).length() - 1);
		assertEquals(ann.getUuid(), last.getString("uuid"));
		assertEquals(4, last.getInt("status"));
	}

	/** "Dentist", half an hour from the given time, in a synced calendar of the device; returns its row id. */
	private long dentist(long from) {
		// A calendar is inserted first so the event can point at it through CALENDAR_ID.
		ContentResolver provider = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues home = new ContentValues();
		home.put(CalendarContract.Calendars.NAME, "Home");
		long calendar = ContentUris.parseId(provider.insert(CalendarContract.Calendars.CONTENT_URI, home));
		ContentValues dentist = new ContentValues();
		dentist.put(CalendarContract.Events.CALENDAR_ID, calendar);
		dentist.put(CalendarContract.Events.TITLE, "Dentist");
		// Seconds become milliseconds; from=start gives start*1000 to (start+1800)*1000, thirty
		// minutes.
		dentist.put(CalendarContract.Events.DTSTART, from * 1000);
		dentist.put(CalendarContract.Events.DTEND, (from + 1800) * 1000);
		long id = ContentUris.parseId(provider.insert(CalendarContract.Events.CONTENT_URI, dentist));
		// the calendar sync that log-in does
		new Settings(RuntimeEnvironment.getApplication()).updateSyncedCalendarById((int) calendar, true);
		// Returned so a test can build the calendar URI of this event.
		return id;
	}

	@Test
	public void checkingInToADeviceCalendarEventSaysItIsAlreadyDone() throws Exception {
		// Without bobsPlan, the feed's first row is this device event, shown under its title.
		dentist(start);
		EventViewActivity plan = (EventViewActivity) openFromFeed(false);
		assertEquals("Dentist", text(plan, R.id.event_activity_text_view));
		plan.findViewById(R.id.event_checkin_button).performClick();
		// A device calendar event gets this toast on check-in.
		Host.run();
		assertEquals("You've already checked in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkButtonOpensThePlanImageOrTheDeviceEventInTheCalendar() throws Exception {
		bobsPlan();
		// The dentist starts half an hour after Dinner, so Dinner is feed row 0 and Dentist row 1.
		long dentist = dentist(start + 1800);
		EventViewActivity plan = (EventViewActivity) openFromFeed(false);
		// For a server plan, the link opens the full-screen image with the plan's image URL.
		plan.findViewById(R.id.event_link_button).performClick();
		Activity image = Host.next();
		assertEquals(FullScreenEventImage.class, image.getClass());
		assertEquals(Host.server.s3Url() + "/photos/dinner.jpg", image.getIntent().getStringExtra("imageUrl"));

		feed.getAdapter().getView(1, null, feed).findViewById(R.id.event_list_item_container).performClick();
		plan = (EventViewActivity) Host.next();
		assertEquals("Dentist", text(plan, R.id.event_activity_text_view));
		// For a device event, the link starts a VIEW intent on the calendar's event URI carrying
		// the row id from dentist.
		plan.findViewById(R.id.event_link_button).performClick();
		Intent calendar = shadowOf(plan).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, calendar.getAction());
		assertEquals(Uri.parse("content://com.android.calendar/events/" + dentist), calendar.getData());
	}

	@Test
	public void likingAndUnlikingFollowTheHeartTheCountTheServerAndTheDatabase() throws Exception {
		EventViewActivity plan = openBobsPlan();
		TextView likes = plan.findViewById(R.id.event_likes_text_view);
		// One tap sets the heart, raises the count to (1), stores one like on the server and one
		// in the local table, and marks the stored event as favorite.
		likes.performClick();
		Host.run();
		assertTrue(likes.isSelected());
		assertEquals("(1)", likes.getText().toString());
		JSONArray server = Host.call(ann, "GET", "plan-likes/index?upid=" + upid, null, null).getJSONArray("likes");
		assertEquals(1, server.length());
		assertEquals(ann.getUuid(), server.getJSONObject(0).getString("uuid"));
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		assertEquals(1, db.getPlanLikeDao().queryForAll().size());
		assertTrue(db.getEventDao().getEventById(upid).getFavorite());

		// A second tap undoes all four.
		likes.performClick();
		Host.run();
		assertFalse(likes.isSelected());
		assertEquals("(0)", likes.getText().toString());
		assertEquals(0, Host.call(ann, "GET", "plan-likes/index?upid=" + upid, null, null).getJSONArray("likes").length());
		assertEquals(0, db.getPlanLikeDao().queryForAll().size());
		assertFalse(db.getEventDao().getEventById(upid).getFavorite());
		// The helper from getHelper is released once the database checks are done.
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void planScreenCountsEveryLikeAndShowsTheHeartOnlyForMine() throws Exception {
		bobsPlan();
		Host.call(bob, "POST", "plan-likes", "planLike", "{\"upid\":\"" + upid + "\"}");
		// Likes from Bob and a third account give "(2)", and the heart stays off because Ann has
		// not liked.
		Host.call(Host.signUp("Cid", "Roe", "cid@example.com", "secret"), "POST", "plan-likes", "planLike", "{\"upid\":\"" + upid + "\"}");
		EventViewActivity plan = (EventViewActivity) openFromFeed(false);
		TextView likes = plan.findViewById(R.id.event_likes_text_view);
		assertEquals("(2)", likes.getText().toString());
		assertFalse(likes.isSelected());
		// The taps toggle: (3), then (2), and the third tap likes again, leaving (3) and the heart
		// on.
		likes.performClick();
		Host.run();
		assertEquals("(3)", likes.getText().toString());
		likes.performClick();
		Host.run();
		assertEquals("(2)", likes.getText().toString());
		likes.performClick();
		Host.run();
		// back on the feed, its row opens the plan again
		plan.onBackPressed();
		// Reopening from a rebuilt feed row must show the third tap's like as kept.
		feed.getAdapter().getView(0, null, feed).findViewById(R.id.event_list_item_container).performClick();
		likes = Host.next().findViewById(R.id.event_likes_text_view);
		assertEquals("(3)", likes.getText().toString());
		assertTrue(likes.isSelected());
	}

	@Test
	public void reminderMenuPostsAnAlertWithThePickedMinutes() throws Exception {
		EventViewActivity plan = openBobsPlan();
		// The button opens a context menu; the test then calls onContextItemSelected directly with
		// the 30-minute item instead of tapping a menu entry.
		plan.findViewById(R.id.event_reminder_button).performClick();
		plan.onContextItemSelected(new RoboMenuItem(R.id.context_menu_reminder_30));
		Host.run();
		assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
		// The server's alerts come back as a JSON array string; the first alert must carry the
		// plan, Ann and 30 minutes.
		JSONObject alert = new JSONArray(Host.server.alerts()).getJSONObject(0);
		assertEquals(upid, alert.getString("upid"));
		assertEquals(ann.getUuid(), alert.getString("uuid"));
		assertEquals(30, alert.getInt("timeDiff"));
	}

	@Test
	public void commentingWithTextAndWithAPhotoAppendsTheMessages() throws Exception {
		bobsPlan();
		CannonballUserData cid = Host.signUp("Cid", "Roe", "cid@example.com", "secret");
		// Cid posts going so that a status row joins the comment list.
		Host.call(cid, "POST", "plan-status", "planStatus", "{\"upid\":\"" + upid + "\",\"status\":3,\"visibility\":5000}");
		EventViewActivity plan = (EventViewActivity) openFromFeed(false);
		plan.findViewById(R.id.event_comment_button).performClick();
		// Sending with an empty field only shows the toast and posts nothing.
		plan.findViewById(R.id.send_message_layout).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_message_must_not_be_empty_toast), ShadowToast.getTextOfLatestToast());

		((TextView) plan.findViewById(R.id.comments_new_message_edit)).setText("On my way");
		plan.findViewById(R.id.send_message_layout).performClick();
		Host.run();
		assertTrue(messages(plan.getEventData()).contains("On my way"));
		ListView list = plan.findViewById(R.id.event_view_comments_list);
		assertEquals("@Ann Lee", ((TextView) row(list, "On my way").findViewById(R.id.event_view_messages_list_item_author)).getText().toString());
		// Cid's going status is shown as a row with its author and the attending action text.
		View going = row(list, "Cid Roe is going");
		assertEquals("@Cid Roe", ((TextView) going.findViewById(R.id.event_view_messages_list_item_author)).getText().toString());
		assertEquals(" is attending this event ", ((TextView) going.findViewById(R.id.event_view_messages_list_item_author_action)).getText().toString());

		// A photo is attached and sent; the server then holds Bob's media and Ann's, with Ann's
		// second.
		attachPhoto(plan);
		plan.findViewById(R.id.send_message_layout).performClick();
		Host.run();
		JSONArray media = Host.call(ann, "GET", "plan-media/index?upid=" + upid, null, null).getJSONArray("media");
		assertEquals(2, media.length());
		assertEquals(ann.getUuid(), media.getJSONObject(1).getString("uuid"));
		JSONArray server = Host.call(ann, "GET", "plan-messages/index?uuid=" + ann.getUuid() + "&upid=" + upid, null, null).getJSONArray("messages");
		assertEquals("On my way", server.getJSONObject(0).getString("text"));
		// After the second send, each message text appears once in the event data, so nothing is
		// added twice.
		assertEquals(1, Collections.frequency(messages(plan.getEventData()), "Bring wine"));
		assertEquals(1, Collections.frequency(messages(plan.getEventData()), "On my way"));
	}

	@Test
	public void commentingFromTheCommentsScreenAppendsTheMessage() throws Exception {
		bobsPlan();
		CommentsActivity comments = (CommentsActivity) openFromFeed(true);
		ListView list = comments.findViewById(R.id.comments_list);
		// Bob's status, his photo and his message
		assertEquals(3, list.getAdapter().getCount());
		((TextView) comments.findViewById(R.id.comments_new_message_edit)).setText("See you there");
		attachPhoto(comments);
		comments.findViewById(R.id.send_message_layout).performClick();
		Host.run();
		JSONArray server = Host.call(ann, "GET", "plan-messages/index?uuid=" + ann.getUuid() + "&upid=" + upid, null, null).getJSONArray("messages");
		assertEquals("See you there", server.getJSONObject(0).getString("text"));
		assertEquals(2, Host.call(ann, "GET", "plan-media/index?upid=" + upid, null, null).getJSONArray("media").length());
		assertEquals("@Ann Lee", ((TextView) row(list, "See you there").findViewById(R.id.event_view_messages_list_item_author)).getText().toString());
		assertEquals(5, list.getAdapter().getCount());

		// A photo alone adds one row, 5 to 6.
		attachPhoto(comments);
		comments.findViewById(R.id.send_message_layout).performClick();
		Host.run();
		assertEquals(6, list.getAdapter().getCount());

		// the camera, closed without a photo: the text alone is sent
		comments.findViewById(R.id.attachment_layout).performClick();
		// Item 0 of the attach dialog is the camera; the cancelled result carries no data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(comments).receiveResult(shadowOf(comments).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		((TextView) comments.findViewById(R.id.comments_new_message_edit)).setText("Running late");
		comments.findViewById(R.id.send_message_layout).performClick();
		Host.run();
		// Media stays at three, Bob's plus Ann's two, while the text adds the seventh row.
		assertEquals(3, Host.call(ann, "GET", "plan-media/index?upid=" + upid, null, null).getJSONArray("media").length());
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("@Ann Lee", ((TextView) row(list, "Running late").findViewById(R.id.event_view_messages_list_item_author)).getText().toString());
	}

	/** The attach dialog's gallery item, and a picture picked there. */
	private static void attachPhoto(Activity screen) throws Exception {
		// Item 1 of the attach dialog is the gallery, and its click must come before the started
		// intent is read so that intent is the pick.
		screen.findViewById(R.id.attachment_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 40x30 JPEG at quality 90 is written to the cache, replacing the file from any
			// earlier call.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent pick = shadowOf(screen).getNextStartedActivity();
		// The pick returns OK with the file's Uri as data.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	@Test
	public void quickPlanIsCreatedStoredAndSharedOrSkippedToItsScreen() throws Exception {
		// Permissions are granted and the network provider is on, but there is no fix yet.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NewMainActivity main = (NewMainActivity) Host.next();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_3");
		Host.run();
		((TextView) main.findViewById(R.id.add_plan_edit_text)).setText("Picnic");
		// Intents started during startup are drained, so the later assertNull sees only what the
		// create tap starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the permission requests of the start
		}
		main.findViewById(R.id.add_plan_button_create).performClick();
		Host.run();
		// Without a location the create tap shows this toast and starts nothing.
		assertEquals("We're not getting your location, make sure you have your GPS on.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// A network fix with the current time is fed to the location manager before the second
		// try.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.78);
		fix.setLongitude(-73.96);
		fix.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(fix);
		((TextView) main.findViewById(R.id.add_plan_edit_text)).setText("Picnic");
		main.findViewById(R.id.add_plan_button_create).performClick();
		Host.run();
		// Creation opens the share screen with the new plan as the plan extra, whose eid becomes
		// upid.
		ShareAfterQuickPlan share = (ShareAfterQuickPlan) Host.next();
		EventData made = (EventData) share.getIntent().getSerializableExtra("plan");
		upid = made.getEid();
		// The server's plan must point at an activity named Picnic, belong to Ann and have Ann's
		// going status first.
		JSONObject plan = Host.call(ann, "GET", "plans?id=" + upid, null, null).getJSONObject("plan");
		assertEquals("Picnic", Host.call(ann, "GET", "activities?id=" + plan.getInt("aid"), null, null).getJSONObject("activity").getString("name"));
		assertEquals(ann.getUuid(), plan.getString("uuid"));
		assertEquals(3, statuses(ann).getJSONObject(0).getInt("status"));
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// The local database stores the same activity id for the plan.
		assertEquals(plan.getInt("aid"), db.getEventDao().getEventById(upid).getAid());
		OpenHelperManager.releaseHelper();

		assertEquals("Congratulations! Your plan 'Picnic' has been created successfully!", text(share, R.id.plan_title));
		share.findViewById(R.id.plan_sms_button).performClick();
		Intent sms = shadowOf(share).getNextStartedActivity();
		// The SMS intent uses the mms-sms type and its body ends with the plan link.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith("?plan=" + upid));
		share.findViewById(R.id.plan_email_button).performClick();
		// The email button starts a chooser; the send intent sits inside it under EXTRA_INTENT.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("?plan=" + upid));
		// With no Facebook session, the button logs in to Facebook and posts with its token; the app's session stays Ann's.
		AccessToken.setCurrentAccessToken(null);
		share.findViewById(R.id.plan_facebook_button).performClick();
		Host.run();
		assertEquals("Shared on Facebook", ShadowToast.getTextOfLatestToast());
		// After the share, the Facebook token is the test account's token.
		assertEquals(TestAccount.token(), AccessToken.getCurrentAccessToken().getToken());
		CannonballUserData session = LoginManager.getInstance().getCurrentUserData();
		// The four session fields are joined into one string so that a single assert compares
		// them.
		assertEquals(ann.getUuid() + ann.getToken() + "Ann Lee ann@example.com", session.getUuid() + session.getToken() + session.getFullName() + " " + session.getEmail());
		// Skip opens the plan's screen and finishes the share screen.
		share.findViewById(R.id.plan_skip_button).performClick();
		EventViewActivity view = (EventViewActivity) Host.next();
		assertEquals("Picnic", text(view, R.id.event_activity_text_view));
		assertTrue(share.isFinishing());
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_1");
		Host.run();
		ListView home = main.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < home.getAdapter().getCount(); i++) rows.add(((EventData) home.getAdapter().getItem(i)).getEid());
		assertTrue(rows.toString(), rows.contains(upid));
	}
}
