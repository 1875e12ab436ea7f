/*
 * Drives the activity screen, the notification lists, push handling, the settings links and
 * check-in from end to end under Robolectric. Each test runs against a server that setUp starts
 * and tearDown stops. A test first creates users, friendships and plans through Host.call, acting
 * as those users. It then stores Ann's login, launches the app, and works its screens by clicks,
 * taps and recreations. The screen each step should open is read through Host.next or through the
 * application shadow's queue of started intents, and results are checked on screen and again by
 * querying the server as Ann.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.NotificationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.apiv2.GetVenuesCheckInCommand;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

/** Activity feed, notifications, push, the settings list's help pages and check-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	/**
	 * Fresh users from setUp: Bob acts only through direct server calls, while Ann also acts
	 * through the app.
	 */
	private CannonballUserData ann, bob;
	/**
	 * Id of the plan bobsPlan creates, used to query that plan's statuses, likes and invites.
	 */
	private String upid;

	@Before
	public void setUp() throws Exception {
		// The server must be up before signUp, which registers both users on it.
		Host.startServer();
		ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		bob = Host.signUp("Bob", "Ray", "bob@example.com", "secret");
	}

	@After
	public void tearDown() throws Exception {
		Host.stopServer();
	}

	/** Bob, on his own device: befriends Ann, makes a plan, invites her and comments on it. */
	private void bobsPlan() throws Exception {
		// Together with the plan, the invite and the message, this friend request gives Ann the
		// four notifications the tests split across two tabs: create-plan and message-in-plan in
		// the feed, invited-to-plan and friend-request in the notification list.
		Host.call(bob, "POST", "friends", "uuid", ann.getUuid());
		Host.call(ann, "POST", "friends", "uuid", bob.getUuid());
		upid = bobsNewPlan();
		Host.call(bob, "POST", "plan-invites", "planInvite", new JSONObject().put("upid", upid).put("invitee", ann.getUuid()).toString());
		Host.call(bob, "POST", "plan-messages", "planMessage", new JSONObject().put("upid", upid).put("text", "Who comes?").toString());
	}

	private String bobsNewPlan() throws Exception {
		// Times are Unix seconds: the plan starts an hour from now and ends an hour later, so it
		// is still upcoming when the screens load.
		long now = System.currentTimeMillis() / 1000;
		// The reply wraps the new plan, and its upid is the id every later call uses.
		return Host.call(bob, "POST", "plans", "plan", new JSONObject().put("aid", 1).put("startDate", now + 3600).put("endDate", now + 7200).toString())
				.getJSONObject("plan").getString("upid");
	}

	/**
	 * URL-encodes a value for a query string. For example, the JSON array ["p1"] becomes
	 * %5B%22p1%22%5D, the form in which plans/index takes its ids.
	 */
	private static String enc(Object o) throws Exception {
		return URLEncoder.encode(o.toString(), "UTF-8");
	}

	/** Logs Ann in, starts the app and opens the action bar's activity screen. */
	private ActivityCannonball openActivityScreen() {
		// With a login stored, the splash screen goes straight to the main screen rather than the
		// sign-in screen, which the cast below relies on.
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NewMainActivity main = (NewMainActivity) Host.next();
		// The action bar's right button starts the activity screen that the next cast expects.
		main.findViewById(R.id.action_bar_button_right_layout).performClick();
		return (ActivityCannonball) Host.next();
	}

	/** Starts a tab's screen as the TabHost does with its content intent. */
	private static <T extends Activity> T tab(ActivityCannonball screen, String tag, Class<T> type) {
		// Reads the tab's content intent through the Robolectric shadows and launches it directly,
		// so the screen runs with exactly the extras the tab would give it.
		Intent content = shadowOf(shadowOf((TabHost) screen.findViewById(android.R.id.tabhost)).getSpecByTag(tag)).getContentAsIntent();
		// Checks that the tag still maps to the expected screen before the result is cast to T.
		assertEquals(type.getName(), content.getComponent().getClassName());
		return Host.launch(type, content);
	}

	/** The position of the list's row for the notification type. */
	private static int row(ListView list, String type) {
		// Scans every adapter row and returns the first whose NotificationData type matches, so a
		// duplicated type yields its lowest position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((NotificationData) list.getAdapter().getItem(i)).getType().equals(type)) {
				return i;
			}
		}
		// A missing type fails the test with the type named, rather than returning a bad position.
		throw new AssertionError("no " + type + " row");
	}

	private static void tap(ListView list, int position) {
		// Builds the row view fresh from the adapter and passes the position as both position and
		// item id. Host.run follows, so callers assert only after the click's work.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.run();
	}

	private static void click(View row, int id) {
		// Clicks a child of a row or window by id, then calls Host.run before the caller checks
		// anything.
		row.findViewById(id).performClick();
		Host.run();
	}

	@Test
	public void activityFeedShowsFriendsPlansAndItsRowsActOnThem() throws Exception {
		bobsPlan();
		NotificationsActivity feed = tab(openActivityScreen(), "tab_1", NotificationsActivity.class);
		ListView list = feed.findViewById(R.id.list);
		// The feed tab expects only the two plan rows; the invite and the friend request belong to
		// the other tab.
		assertEquals(2, list.getAdapter().getCount());
		// OpenHelperManager counts references to its helper, so each getHelper is paired with the
		// releaseHelper just below.
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		assertEquals(0, db.getNotificationDao().getUnreadCount()); // the ones just fetched are read too
		OpenHelperManager.releaseHelper();
		View plan = list.getAdapter().getView(row(list, "create-plan"), null, list);
		// Bob's plan row shows him as author, the plan's activity name, and a comment count of 1
		// from his single message.
		assertEquals("Bob Ray", ((TextView) plan.findViewById(R.id.notifications_list_item_author)).getText().toString());
		assertEquals("created a plan: Dinner", ((TextView) plan.findViewById(R.id.notifications_list_item_message_text)).getText().toString());
		assertEquals("1", ((TextView) plan.findViewById(R.id.notifications_list_item_comment_text)).getText().toString());

		// Join and like go straight to the server. The last planStatuses entry is Ann's newest,
		// and the first like is hers because the plan had none before.
		click(plan, R.id.notifications_list_item_join_layout);
		click(plan, R.id.notifications_list_item_like_layout);
		// ids is a URL-encoded JSON array holding the one upid.
		JSONObject onServer = Host.call(ann, "GET", "plans/index?ids=" + enc("[\"" + upid + "\"]"), null, null);
		JSONArray statuses = onServer.getJSONArray("planStatuses");
		assertEquals(3, statuses.getJSONObject(statuses.length() - 1).getInt("status"));
		assertEquals(ann.getUuid(), onServer.getJSONArray("likes").getJSONObject(0).getString("uuid"));
		// Comment and share only open screens, and each assertion consumes that screen through
		// Host.next.
		click(plan, R.id.notifications_list_item_comment_layout);
		assertEquals(CommentsActivity.class, Host.next().getClass());
		click(plan, R.id.notifications_list_item_share_layout);
		assertEquals(NewPlanShareActivity.class, Host.next().getClass());
		click(plan, R.id.notifications_list_item_invite_layout);
		// The contact picker is built from a copy of the started intent, so the test holds its
		// controller and can recreate it.
		ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class, Host.copy(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())).setup();
		Host.run();
		ListView friends = picker.get().findViewById(R.id.contact_picker_fragment_list);
		assertEquals(bob.getUuid(), ((FriendUserData) friends.getAdapter().getItem(0)).getUuid()); // her friends, once loaded
		picker.recreate(); // a rotation: the plan and the friends stay, and inviting Bob still works
		friends = picker.get().findViewById(R.id.contact_picker_fragment_list);
		// Row 0 is Bob, Ann's only friend. Its invite button posts the invite, which the server
		// then lists last for the plan.
		friends.getAdapter().getView(0, null, friends).findViewById(R.id.event_view_members_list_item_invite_btn).performClick();
		Host.run();
		JSONArray invites = Host.call(ann, "GET", "plan-invites/index?plan=" + upid, null, null).getJSONArray("planInvites");
		assertEquals(bob.getUuid(), invites.getJSONObject(invites.length() - 1).getString("invitee"));

		// Tapping a row opens its screen and removes it. After both taps the list is empty, and
		// the server keeps only the other tab's two notifications, the newer one first.
		tap(list, row(list, "message-in-plan"));
		assertEquals(CommentsActivity.class, Host.next().getClass());
		tap(list, row(list, "create-plan"));
		assertEquals(EventViewActivity.class, Host.next().getClass());
		assertEquals(0, list.getAdapter().getCount());
		JSONArray left = Host.call(ann, "GET", "notifications/index", null, null).getJSONArray("notifications");
		assertEquals(2, left.length());
		assertEquals("invited-to-plan", left.getJSONObject(0).getString("type"));
		assertEquals("friend-request", left.getJSONObject(1).getString("type"));
	}

	@Test
	public void notificationsShowInvitesAndFriendRequestsAndOpenThem() throws Exception {
		bobsPlan();
		ActivityCannonball activities = openActivityScreen();
		NotificationsCannonballActivity screen = tab(activities, "tab_2", NotificationsCannonballActivity.class);
		ListView list = screen.findViewById(R.id.list);
		// The notification tab holds the friend request and the invite; the other two rows are in
		// the feed tab.
		assertEquals(2, list.getAdapter().getCount());

		// A friend request opens the sender's profile, passed in the EXTRA_USER extra.
		tap(list, row(list, "friend-request"));
		Activity profile = Host.next();
		assertEquals(ProfileUserActivity.class, profile.getClass());
		assertEquals(bob.getUuid(), ((CannonballUserData) profile.getIntent().getSerializableExtra("EXTRA_USER")).getUuid());
		// The invite opens the plan with EXTRA_ACTION set to 1 and the plan as EXTRA_EVENT_DATA,
		// its eid equal to the upid.
		tap(list, row(list, "invited-to-plan"));
		Activity plan = Host.next();
		assertEquals(EventViewActivity.class, plan.getClass());
		assertEquals(1, plan.getIntent().getIntExtra("EXTRA_ACTION", 0));
		assertEquals(upid, ((EventData) plan.getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
		assertEquals(0, list.getAdapter().getCount());
		ListView reopened = tab(activities, "tab_2", NotificationsCannonballActivity.class).findViewById(R.id.list); // opened ones stay gone
		assertEquals(0, reopened.getAdapter().getCount());
		// On the server, only the feed tab's two rows remain, the message ahead of the plan
		// creation.
		JSONArray left = Host.call(ann, "GET", "notifications/index", null, null).getJSONArray("notifications");
		assertEquals(2, left.length());
		assertEquals("message-in-plan", left.getJSONObject(0).getString("type"));
		assertEquals("create-plan", left.getJSONObject(1).getString("type"));
	}

	@Test
	public void pushRegistersTheDeviceAndAPushedPlanOpensAndNotifies() throws Exception {
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NewMainActivity main = (NewMainActivity) Host.next();
		Application app = RuntimeEnvironment.getApplication();
		// After start-up, the server holds exactly one device, Ann's, whose identifier is the C2DM
		// registration id stored on the phone.
		JSONObject device = new JSONArray(Host.server.devices()).getJSONObject(0);
		assertEquals(ann.getUuid(), device.getString("uuid"));
		assertEquals(C2DMessaging.getRegistrationId(app), device.getString("identifier"));
		// The user leaves the app with the home button and comes back to the main screen.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// These calls follow the platform's order for a return from the home screen. Afterwards
		// the test expects the registration to reach the server again, as the last device entry.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnRestart(main);
		instrumentation.callActivityOnStart(main);
		instrumentation.callActivityOnResume(main);
		Host.run();
		JSONArray devices = new JSONArray(Host.server.devices());
		assertTrue(C2DMessaging.getRegistrationId(app).length() > 0);
		assertEquals(C2DMessaging.getRegistrationId(app), devices.getJSONObject(devices.length() - 1).getString("identifier"));

		// The push service delivers a message about Bob's plan, then one about his next plan.
		String first = bobsNewPlan(), next = bobsNewPlan();
		// The same NotificationManager is read through its shadow after each push and after each
		// tap.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String plan : new String[]{first, next}) {
			// The broadcast uses the C2DM receive action with the app's package as its category.
			// actionId carries the plan's upid, and message carries the text that becomes the
			// notification title.
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
					.putExtra("actionId", plan).putExtra("message", "Bob: Who comes?"));
			Host.run();
			// Each push is expected to open that plan's screen at once.
			Activity shown = Host.next();
			assertEquals(EventViewActivity.class, shown.getClass());
			assertEquals(plan, ((EventData) shown.getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
			if (plan.equals(first)) { // tapped with the main screen open, which CLEAR_TOP | SINGLE_TOP hands the tap: it clears it and shows the plan
				// The posted notification's PendingIntent is read back through its shadow, and a
				// copy of its saved intent is handed to onNewIntent, as the platform does for a
				// single-top main screen.
				main.onNewIntent(Host.copy(shadowOf(shadowOf(nm).getNotification(C2DMReceiver.NOTIFICATION_ID).contentIntent).getSavedIntent()));
				Host.run();
				// Handling the tap clears the notification and opens the first plan once more.
				assertEquals(0, shadowOf(nm).size());
				assertEquals(first, ((EventData) Host.next().getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
				// Back on the main screen, another tab and then HOME again: the plan does not open a second time.
				((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
				((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
				// Switching to tab index 4 and back to 0 starts nothing new: the pushed plan is
				// not reopened.
				Host.run();
				assertNull(Host.next());
			}
		}
		// Only the second push's notification remains under C2DMReceiver.NOTIFICATION_ID, titled
		// with the pushed message.
		Notification posted = shadowOf(nm).getNotification(C2DMReceiver.NOTIFICATION_ID);
		assertEquals("Bob: Who comes?", shadowOf(posted).getContentTitle().toString());

		// Tapping it opens the app, which clears it and shows the plan.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		// Launching the main screen with the tap intent, as a cold start would, clears the
		// notification and opens the second plan.
		Host.launch(NewMainActivity.class, tap);
		assertEquals(0, shadowOf(nm).size());
		Activity shown = Host.next();
		assertEquals(EventViewActivity.class, shown.getClass());
		assertEquals(next, ((EventData) shown.getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
	}

	@Test
	public void settingsListOpensHelpLicenceTermsRateFeedbackSurveyAndFaq() {
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NewMainActivity main = (NewMainActivity) Host.next();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4); // what a tap on the PROFILE tab does
		Host.run();
		// The fifth tab's fragment, tagged tab_5, holds the action bar button that opens
		// ProfileActivity.
		click(main.getSupportFragmentManager().findFragmentByTag("tab_5").getView(), R.id.action_bar_button_right_layout);
		ProfileActivity settings = (ProfileActivity) Host.next();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		// Every settings button is found through the settings window's decor view. The click
		// helper runs Host.run after each one.
		click(settings.getWindow().getDecorView(), R.id.profile_settings_help_button);
		// HelpActivity is built from a copy of the started intent so that it can be recreated; its
		// pager holds eight pages.
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, Host.copy(app.getNextStartedActivity())).setup();
		assertEquals(8, ((ViewPager) help.get().findViewById(R.id.activity_help_pager)).getAdapter().getCount());
		help.recreate(); // a rotation: the platform makes the shown page anew
		assertTrue(((TextView) help.get().findViewById(R.id.help_fragment_title)).getText().toString().startsWith("What is"));
		click(settings.getWindow().getDecorView(), R.id.profile_settings_license_button);
		assertEquals(LicenseActivity.class, Host.next().getClass());
		click(settings.getWindow().getDecorView(), R.id.profile_settings_survey_button);
		assertEquals(SurveyActivity.class, Host.next().getClass());
		click(settings.getWindow().getDecorView(), R.id.profile_settings_faq_button);
		assertEquals(FaqActivity.class, Host.next().getClass());

		// Terms opens the string resource's URI with ACTION_VIEW, and rate opens the store page
		// for the app's package.
		click(settings.getWindow().getDecorView(), R.id.profile_settings_terms_button);
		Intent terms = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals(settings.getString(R.string.term_of_service_link_uri), terms.getDataString());
		click(settings.getWindow().getDecorView(), R.id.profile_settings_rate_button);
		assertEquals("http://play.google.com/store/apps/details?id=com.ixvefen", app.getNextStartedActivity().getDataString());
		click(settings.getWindow().getDecorView(), R.id.profile_settings_feedback_button);
		// Feedback starts a chooser whose EXTRA_INTENT is the mail itself. The test checks its
		// action, its MIME type, its first recipient, and a body naming the SDK level and then the
		// device.
		Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android Version: " + Build.VERSION.SDK_INT + "\nDevice: "));
	}

	/** CheckInActivity as the venue list starts it with a venue it found near Central Park (no Intent in the app reaches it). */
	private ActivityController<CheckInActivity> checkIn() {
		// execute(null) returns the venues the command finds around those coordinates, and the
		// first one is passed as EXTRA_LOCATION.
		LoginManager.storeLoginData(ann);
		Application app = RuntimeEnvironment.getApplication();
		LocationData park = new GetVenuesCheckInCommand(app, 40.78, -73.97, 5, "Central").execute(null).get(0);
		ActivityController<CheckInActivity> screen = Robolectric.buildActivity(CheckInActivity.class,
				new Intent(app, CheckInActivity.class).putExtra("EXTRA_LOCATION", park)).setup();
		// Lets the screen's start-up work finish before the test touches it.
		Host.run();
		return screen;
	}

	@Test
	public void checkInPostsPhotoAndMessageAsAPlanAndOpensIt() throws Exception {
		ActivityController<CheckInActivity> controller = checkIn();
		CheckInActivity screen = controller.get();
		View form = screen.getWindow().getDecorView();
		ViewGroup buttons = screen.findViewById(R.id.checkin_buttons_layout);
		// Scans the button row for a Switch without an id; the break keeps the click to the first
		// one found.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (buttons.getChildAt(i) instanceof Switch && buttons.getChildAt(i).getId() == View.NO_ID) {
				buttons.getChildAt(i).performClick(); // the first switch built in code: public or private
				break;
			}
		}
		assertEquals(screen.getString(R.string.checkin_mode_public_text), ((TextView) screen.findViewById(R.id.checkin_mode_text)).getText().toString());
		((EditText) screen.findViewById(R.id.checkin_message_edit)).setText("Sunny here");
		click(form, R.id.checkin_photo_image);
		// The positive button chooses the camera, whose intent is then taken from the activities
		// started for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // camera
		Host.run();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// EXTRA_OUTPUT names the file where the app expects the photo. The test writes a 40 by 30
		// JPEG at quality 90 there before delivering RESULT_OK.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// Check-in is pressed and the screen is recreated before Host.run, so the upload and the
		// plan creation complete under the new instance.
		form.findViewById(R.id.checkin_button_checkin).performClick();
		controller.recreate(); // turned while the photo uploads: the new screen, still public, goes on with the check-in
		assertEquals(screen.getString(R.string.checkin_mode_public_text), ((TextView) controller.get().findViewById(R.id.checkin_mode_text)).getText().toString());
		Host.run();

		Activity shown = Host.next();
		assertEquals(EventViewActivity.class, shown.getClass());
		String eid = ((EventData) shown.getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid();
		// The server's bundle for the new plan must show venue 1, the check-in activity name,
		// status 4 as the first status, the photo's umid and Ann's message.
		JSONObject bundle = Host.call(ann, "GET", "plans/index?ids=" + enc("[\"" + eid + "\"]"), null, null);
		JSONObject plan = bundle.getJSONArray("plans").getJSONObject(0);
		assertEquals(1, plan.getInt("vid"));
		assertEquals(screen.getString(R.string.checkin_text), bundle.getJSONArray("activities").getJSONObject(0).getString("name"));
		assertEquals(4, bundle.getJSONArray("planStatuses").getJSONObject(0).getInt("status"));
		JSONObject media = bundle.getJSONArray("media").getJSONObject(0);
		assertEquals(media.getString("umid"), plan.getString("umid"));
		// The key is the media uri from its last slash onward, slash included, so it appends
		// directly after the bucket name in the URL on the server's S3 endpoint.
		String key = media.getString("uri").substring(media.getString("uri").lastIndexOf('/'));
		// JPEG data begins with the byte 0xFF, so reading it shows a real image file reached
		// storage.
		try (InputStream photo = new URL(Host.server.s3Url() + "/" + screen.getString(R.string.s3_bucket) + key).openStream()) {
			assertEquals(0xFF, photo.read()); // the JPEG the camera wrote, scaled and uploaded
		}
		assertEquals("Sunny here", bundle.getJSONArray("messages").getJSONObject(0).getString("text"));
	}

	@Test
	public void checkInNeedsAPhotoOrAMessage() throws Exception {
		CheckInActivity screen = checkIn().get();
		((EditText) screen.findViewById(R.id.checkin_message_edit)).setText("  ");
		// A message of only spaces with no photo counts as empty: a toast appears, and Ann has no
		// plans on the server.
		click(screen.getWindow().getDecorView(), R.id.checkin_button_checkin);
		assertEquals(screen.getString(R.string.checkin_empty_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Host.call(ann, "GET", "plans/index", null, null).getJSONArray("plans").length());
	}
}
