/*
 * Exercises the home feed, its search and filter toggles, the day, week and month calendar
 * screens, and the sync with the device calendar, all against a per-test server. setUp shifts the
 * default time zone so local time is about six in the morning, which puts plans a few hours ahead
 * on today's date; tearDown restores the zone. Plans are created as Ann or Bob through Host.call
 * at offsets from now. The app is then opened as Ann, and each list is read back as activity names
 * in row order. Screens started for a result get their results handed back by the test.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.util.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;


/** The home feed, its filters, the calendar views and the device calendar. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

	/**
	 * One hour in seconds, the unit of every time sent to the server.
	 */
	private static final long HOUR = 3600;
	/**
	 * Unix seconds, taken per test because JUnit creates a new instance for each test.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	/**
	 * The zone in force before setUp changes it, restored in tearDown.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private CannonballUserData ann, bob;

	@Before
	public void setUp() throws Exception {
		// A zone where it is about 6 in the morning, so that the plans below fall on one day.
		int utcHour = (int) (now / HOUR % 24);
		// Picks the GMT offset that brings local time to hour 6. With utcHour 10, (6 - 10 + 36) %
		// 24 - 12 = -4, so GMT-4 and 10 - 4 = 6. With utcHour 20 the offset is +10, and 20 + 10 =
		// 30, which is hour 6 of the next day. Adding 36 keeps the remainder nonnegative, and
		// subtracting 12 keeps the offset within -12 to +11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (6 - utcHour + 36) % 24 - 12)));
		Host.startServer();
		bob = Host.signUp("Bob", "Ray", "bob@example.com", "secret");
		ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
	}

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(zone);
		// pullingTheFeedDown turns on real draw traversals, so they are turned off again for later
		// tests.
		if (ShadowView.useRealGraphics()) {
			ShadowView.setUseRealDrawTraversals(false);
		}
		Host.stopServer();
	}

	private String plan(CannonballUserData as, String stream, String what, int vid, long start) throws Exception {
		// Each plan gets its own activity named after it, because the rows list the activity name.
		int aid = Host.call(as, "POST", "activities", "activity", new JSONObject().put("name", what).toString()).getJSONObject("activity").getInt("aid");
		// Each plan lasts one hour; with no stream, slaveUuid is sent as an empty string.
		return Host.call(as, "POST", "plans", "plan", new JSONObject().put("aid", aid).put("vid", vid).put("startDate", start).put("endDate", start + HOUR)
				.put("slaveUuid", stream == null ? "" : stream).toString()).getJSONObject("plan").getString("upid");
	}

	/** Ann and Bob are friends, Ann follows Bob's stream; plans of each kind, two outside the next 24 hours. Returns Bob's coffee. */
	private String plans() throws Exception {
		// Friend requests go both ways, then Ann follows the stream by sending its uuid to the
		// friends endpoint.
		Host.call(ann, "POST", "friends", "uuid", bob.getUuid());
		Host.call(bob, "POST", "friends", "uuid", ann.getUuid());
		String stream = Host.call(bob, "POST", "streams", "stream", new JSONObject().put("name", "Jazz").put("photo", "").put("tags", "").toString())
				.getJSONObject("stream").getString("uuid");
		Host.call(ann, "POST", "friends", "uuid", stream);
		// With the six o'clock set-up, Breakfast falls near 8, Coffee near 10 and Concert near
		// noon today. Hike falls near noon tomorrow, and Lunch near 3 this morning, already past.
		plan(ann, null, "Breakfast", 1, now + 2 * HOUR);
		String coffee = plan(bob, null, "Coffee", 1, now + 4 * HOUR);
		String concert = plan(bob, stream, "Concert", 1, now + 6 * HOUR);
		// Ann sets status 3 with visibility 5000 on the stream's concert.
		Host.call(ann, "POST", "plan-status", "planStatus", new JSONObject().put("upid", concert).put("status", 3).put("visibility", 5000).toString());
		plan(ann, null, "Hike", 1, now + 30 * HOUR);
		plan(ann, null, "Lunch", 1, now - 3 * HOUR);
		return coffee;
	}

	private NewMainActivity openMain() {
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return (NewMainActivity) Host.next();
	}

	private static List<String> rows(ListView list) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Names each row by its EventData activity; a row holding another type would throw
			// ClassCastException.
			res.add(((EventData) list.getAdapter().getItem(i)).getActivity());
		}
		return res;
	}

	private static int colour(ListView list, int position, int markup) {
		// Builds the row view and reads its marker's background as an ARGB colour, so that
		// background must be a ColorDrawable.
		View row = list.getAdapter().getView(position, null, list);
		return ((ColorDrawable) row.findViewById(markup).getBackground()).getColor();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.run();
	}

	private static void tap(View view, float x) {
		// Sends a down and an up 50 ms apart at x, halfway down the view's height, then runs
		// Host.run.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
		Host.run();
	}

	/** A finger drags the view down from its top, then frames are drawn until the spinner settles. */
	private static void pull(View view) {
		// The finger goes down at y 10 and moves in 20 steps of 30 px to y 610, 10 ms apart,
		// lifting at 210 ms. The main looper is then idled for 500 ms so the spinner can finish
		// before Host.run.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 30 * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, 610, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.run();
	}

	/** The screen the app asked for last. */
	private static Class<?> started() {
		try {
			// Resolves the component of the next started intent to a class. A missing class
			// becomes an IllegalStateException, so tests need not declare a checked exception.
			return Class.forName(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void feedShowsTheNextDaysPlansColourCodedAndLoadsTheNextDayAtTheEnd() throws Exception {
		String coffee = plans();
		// Bob and Cid like Bob's coffee.
		Host.call(bob, "POST", "plan-likes", "planLike", new JSONObject().put("upid", coffee).toString());
		// With Bob's like, coffee has two likes before Ann's.
		Host.call(Host.signUp("Cid", "Roe", "cid@example.com", "secret"), "POST", "plan-likes", "planLike", new JSONObject().put("upid", coffee).toString());
		ListView list = openMain().findViewById(R.id.list);
		// Only plans within the next 24 hours show, in start order, so Hike and the past Lunch are
		// left out.
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert"), rows(list));
		// Each of the three rows carries its own marker colour, compared as an exact ARGB int.
		assertEquals(0xff2384fb, colour(list, 0, R.id.home_item_markup));
		assertEquals(0xff25b53d, colour(list, 1, R.id.home_item_markup));
		assertEquals(0xffeec22d, colour(list, 2, R.id.home_item_markup));
		// Going to the stream's plan I joined, not to the others.
		assertEquals(EventData.STATUS_NOT_ATTENDING, ((EventData) list.getItemAtPosition(1)).getStatus());
		assertEquals(EventData.STATUS_ATTENDING, ((EventData) list.getItemAtPosition(2)).getStatus());
		// My like on the coffee adds to the two there.
		list.getAdapter().getView(1, null, list).findViewById(R.id.event_list_item_likes_text_view).performClick();
		// Ann's click on the likes count raises it to (3).
		Host.run();
		assertEquals("(3)", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.event_list_item_likes_text_view)).getText().toString());

		// Scrolling past the end loads the following day, which adds Hike; Lunch stays out.
		list.scrollListBy(10000);
		Host.run();
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert", "Hike"), rows(list));
	}

	@Test
	public void aWeeklyPlanShowsInTheFeedOnTheDayItStarts() throws Exception {
		// The weekly repeat runs to 30 days ahead, yet the feed lists the plan once, at its start
		// 8 hours from now.
		int yoga = Host.call(ann, "POST", "activities", "activity", new JSONObject().put("name", "Yoga").toString()).getJSONObject("activity").getInt("aid");
		Host.call(ann, "POST", "plans", "plan", new JSONObject().put("aid", yoga).put("vid", 1).put("startDate", now + 8 * HOUR).put("endDate", now + 9 * HOUR)
				.put("repeat", new JSONObject().put("frequency", "weekly").put("every", 1).put("end", now + 30 * 24 * HOUR)).toString());
		assertEquals(Arrays.asList("Yoga"), rows(openMain().findViewById(R.id.list)));
	}

	@Test
	public void aFeedWithNoPlansSaysSoUntilPlansCome() throws Exception {
		NewMainActivity main = openMain();
		View noPlans = main.findViewById(R.id.no_events_layout);
		// With no plans at all, the empty layout is shown.
		assertEquals(View.VISIBLE, noPlans.getVisibility());
		Host.call(ann, "POST", "friends", "uuid", bob.getUuid());
		Host.call(bob, "POST", "friends", "uuid", ann.getUuid());
		// Bob's coffee is created after the feed has loaded, so only a new search can bring it in.
		plan(bob, null, "Coffee", 1, now + 4 * HOUR);
		// The slider's search brings the friend's new plan.
		click(main, R.id.action_bar_button_left);
		// A tap at x 1 puts the slider at its left end, which starts a new search.
		tap(main.findViewById(R.id.nearby_seek_bar), 1);
		assertEquals(View.GONE, noPlans.getVisibility());
		assertEquals(Arrays.asList("Coffee"), rows(main.findViewById(R.id.list)));
		assertTrue(main.findViewById(R.id.list).isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pullingTheFeedDownReloadsIt() throws Exception {
		// Frames are drawn as on a device: the spinner's animation ends in a draw, and its end starts the reload.
		ShadowView.setUseRealDrawTraversals(true);
		// More plans than the screen holds: with the list's end in view, each layout loads the next day, without end.
		for (int i = 1; i <= 10; i++) {
			// Ten plans two hours apart, at 2 to 20 hours. Late, at 21 hours, is created after the
			// feed loads, so only the reload can bring it, and it sorts last.
			plan(ann, null, "Plan " + i, 1, now + 2 * i * HOUR);
		}
		NewMainActivity main = openMain();
		ListView list = main.findViewById(R.id.list);
		plan(ann, null, "Late", 1, now + 21 * HOUR);
		pull(main.findViewById(R.id.swipe_refresh_layout));
		assertEquals(11, rows(list).size());
		assertEquals("Late", rows(list).get(10));
	}

	@Test
	public void filterRadiusAndTogglesChangeWhatTheFeedShows() throws Exception {
		plans();
		NewMainActivity main = openMain();
		ListView list = main.findViewById(R.id.list);
		// The left action button opens the filter panel.
		click(main, R.id.action_bar_button_left);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_filter_fragment).getVisibility());

		// The search box keeps the plans whose name starts with its text; with a text, the list's end loads nothing.
		EditText search = main.findViewById(R.id.feed_search_edittext);
		// Matching is by prefix, so "Co" keeps Coffee and Concert.
		search.setText("Co");
		Host.run();
		list.scrollListBy(10000);
		Host.run();
		assertEquals(Arrays.asList("Coffee", "Concert"), rows(list));
		// At the defaults it loads the next day: the filters then work on every plan the feed has loaded.
		search.setText("");
		// Clearing the text and scrolling loads the next day, so Hike is in the feed before the
		// filters are tried again.
		Host.run();
		list.scrollListBy(10000);
		Host.run();
		search.setText("Co");
		Host.run();
		assertEquals(Arrays.asList("Coffee", "Concert"), rows(list));
		// Each toggle flips on every click. My invites alone keeps Coffee; adding my plans while
		// searching "zzz" leaves nothing and shows the empty layout.
		click(main, R.id.event_filter_my_invites);
		assertEquals(Arrays.asList("Coffee"), rows(list));
		click(main, R.id.event_filter_my_plans);
		search.setText("zzz");
		Host.run();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_events_layout).getVisibility());
		search.setText("");
		Host.run();
		// With the text cleared, Coffee returns. A second click on my plans gives Breakfast,
		// Coffee and Hike, and a second click on my invites gives all four.
		assertEquals(Arrays.asList("Coffee"), rows(list));
		click(main, R.id.event_filter_my_plans);
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Hike"), rows(list));
		click(main, R.id.event_filter_my_invites);
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert", "Hike"), rows(list));

		// The slider to its left end (10 miles): the list is filtered, then a search from six hours ago adds to it
		// (the feed request carries no location or radius).
		tap(main.findViewById(R.id.nearby_seek_bar), 1);
		// Lunch, three hours past, joins the list after the slider's search.
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert", "Hike", "Lunch"), rows(list));
	}

	@Test
	public void calendarViewsShowTheDaysPlansAndOpenThemOrANewPlan() throws Exception {
		plans();
		// Night walk falls near 2 a.m. tomorrow, and Dinner six days and twelve hours ahead, near
		// 6 p.m.; both lie beyond today but within the coming week.
		plan(bob, null, "Night walk", 1, now + 20 * HOUR); // early tomorrow
		plan(ann, null, "Dinner", 1, now + 156 * HOUR); // six and a half days ahead
		NewMainActivity main = openMain();
		click(main, R.id.action_bar_button_left);

		click(main, R.id.cannonball_view_layout);
		DayViewActivity day = (DayViewActivity) Host.next();
		ListView hours = day.findViewById(R.id.day_list_view);
		// The day view lists today's three plans.
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert"), rows(hours));
		assertEquals(0xff25b53d, colour(hours, 1, R.id.hour_category));
		// Tapping row 1 starts the plan screen, and the add button starts the new-plan wizard.
		// started() consumes each intent.
		hours.getAdapter().getView(1, null, hours).performClick();
		assertEquals(EventViewActivity.class, started());
		click(day, R.id.day_add_button);
		assertEquals(NewPlanMainActivity.class, started());
		ViewGroup week = day.findViewById(R.id.day_days_layout);
		// The seventh day in the strip has no plans and answers with a toast.
		week.getChildAt(6).performClick();
		assertEquals("There's no events for this day", ShadowToast.getTextOfLatestToast());

		click(main, R.id.stream_view_layout);
		NewWeekViewActivity weekView = (NewWeekViewActivity) Host.next();
		// Four plans this week: a row of three tiles and a row of one.
		ListView weekRows = weekView.findViewById(R.id.day_list_view);
		assertEquals(2, weekRows.getAdapter().getCount());
		assertEquals(1, ((ViewGroup) weekRows.getAdapter().getView(1, null, weekRows).findViewById(R.id.week_event_row_layout)).getChildCount());
		// The week view's add button also starts the new-plan wizard.
		click(weekView, R.id.day_add_button);
		assertEquals(NewPlanMainActivity.class, started());

		click(main, R.id.calendar_view_layout);
		NewCalendarActivity month = (NewCalendarActivity) Host.next();
		ListView months = month.findViewById(R.id.calendar_list_view);
		ViewGroup grid = months.getAdapter().getView(0, null, months).findViewById(R.id.calendar_row_container);
		// Clicks the first cell in the month's first row whose events marker is visible, which
		// opens a day view with the same three plans.
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.day_has_events).getVisibility() == View.VISIBLE) {
				grid.getChildAt(i).performClick();
				break;
			}
		}
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert"), rows(((DayViewActivity) Host.next()).findViewById(R.id.day_list_view)));

		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(4); // a tap on PROFILE (Robolectric keeps no tab views)
		Host.run();
		// It fetched the coming month's plans; they show once it is opened again.
		tabs.setCurrentTab(0);
		// Leaving and reselecting the profile tab shows the plans the first visit fetched.
		tabs.setCurrentTab(4);
		Host.run();
		ViewGroup tiles = main.getSupportFragmentManager().findFragmentByTag("tab_5").getView().findViewById(R.id.calendar_month_container);
		// The first tile with a click listener opens a day view listing today's three plans.
		for (int i = 0; i < tiles.getChildCount(); i++) {
			if (tiles.getChildAt(i).hasOnClickListeners()) {
				tiles.getChildAt(i).performClick();
				break;
			}
		}
		DayViewActivity profileDay = (DayViewActivity) Host.next();
		assertEquals(Arrays.asList("Breakfast", "Coffee", "Concert"), rows(profileDay.findViewById(R.id.day_list_view)));
		// Its week view holds all six coming plans, Dinner too: two full rows of three.
		click(profileDay, R.id.day_week_button);
		// The six coming plans are Breakfast, Coffee, Concert, Night walk, Hike and Dinner, which
		// make two rows of three, so row 1 holds three tiles.
		weekRows = ((NewWeekViewActivity) Host.next()).findViewById(R.id.day_list_view);
		assertEquals(3, ((ViewGroup) weekRows.getAdapter().getView(1, null, weekRows).findViewById(R.id.week_event_row_layout)).getChildCount());
	}

	private static ContentValues event(long calendarId, String title, long start) {
		// Builds a one-hour calendar event; the provider takes milliseconds, so the test's seconds
		// are multiplied by 1000.
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		event.put(CalendarContract.Events.TITLE, title);
		event.put(CalendarContract.Events.DTSTART, start * 1000);
		event.put(CalendarContract.Events.DTEND, (start + HOUR) * 1000);
		return event;
	}

	private static long calendar(ContentResolver provider, String name) {
		// Inserts a calendar with only a name and parses its id from the returned row URI.
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.NAME, name);
		return ContentUris.parseId(provider.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
	}

	@Test
	public void deviceCalendarsAreSyncedAtLogInJoinTheFeedPurpleAreChosenAndWrittenBack() throws Exception {
		// The device's calendars, and the user's answer to the calendar permission request.
		ContentResolver provider = RuntimeEnvironment.getApplication().getContentResolver();
		// The permission is granted before log-in so that the sync can read the calendars.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		long home = calendar(provider, "Home"), work = calendar(provider, "Work");
		// Dentist falls at 3 hours on Home, Standup at 5 hours on Work, and Gym daily from 7 hours
		// on Home.
		Uri dentist = provider.insert(CalendarContract.Events.CONTENT_URI, event(home, "Dentist", now + 3 * HOUR));
		provider.insert(CalendarContract.Events.CONTENT_URI, event(work, "Standup", now + 5 * HOUR));
		ContentValues gym = event(home, "Gym", now + 7 * HOUR);
		gym.put(CalendarContract.Events.RRULE, "FREQ=DAILY"); // from today on
		provider.insert(CalendarContract.Events.CONTENT_URI, gym);
		// Monthly since a year ago on this day: one at its own time of day, one that ended a month ago.
		Calendar yearAgo = Calendar.getInstance(), monthAgo = Calendar.getInstance();
		// Book club repeats monthly from this date a year back, at the time 4 hours from now, so
		// one occurrence lands today at 4 hours. Old club would land at 6 hours, but its UNTIL a
		// month ago ends it first.
		yearAgo.setTimeInMillis((now + 4 * HOUR) * 1000);
		yearAgo.add(Calendar.YEAR, -1);
		monthAgo.add(Calendar.MONTH, -1);
		ContentValues club = event(work, "Book club", yearAgo.getTimeInMillis() / 1000);
		club.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY");
		provider.insert(CalendarContract.Events.CONTENT_URI, club);
		ContentValues ended = event(work, "Old club", yearAgo.getTimeInMillis() / 1000 + 2 * HOUR);
		// UNTIL is formatted as yyyyMMdd in the default zone that setUp shifted.
		ended.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;UNTIL=" + new SimpleDateFormat("yyyyMMdd").format(monthAgo.getTime()));
		provider.insert(CalendarContract.Events.CONTENT_URI, ended);

		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		UnregisteredUserActivity signIn = (UnregisteredUserActivity) Host.next();
		((ViewGroup) signIn.findViewById(R.id.login_form)).getChildAt(1).performClick();
		// The second child of login_form opens the log-in screen.
		Host.run();
		LoginActivity login = (LoginActivity) Host.next();
		((EditText) login.findViewById(R.id.login_user)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		click(login, R.id.login_do_button);
		// The log-in screen's result is handed back to the sign-in screen by hand, and the sign-in
		// screen then starts the main screen.
		shadowOf(signIn).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Host.run();
		// The main screen is built from a copy of that intent, so the test keeps a controller it
		// can recreate.
		ActivityController<NewMainActivity> mainScreen = Robolectric.buildActivity(NewMainActivity.class,
				Host.copy(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())).setup();
		Host.run();
		NewMainActivity main = mainScreen.get();
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		assertTrue(settings.isCalendarSynced((int) home) && settings.isCalendarSynced((int) work));
		ListView list = main.findViewById(R.id.list);
		// Device events fill the feed in start order, at 3, 4, 5 and 7 hours, while Old club is
		// absent.
		assertEquals(Arrays.asList("Dentist", "Book club", "Standup", "Gym"), rows(list));
		// Device events get their own marker colour in both the feed and the day view.
		assertEquals(0xff8b49ab, colour(list, 0, R.id.home_item_markup));
		click(main, R.id.action_bar_button_left);
		click(main, R.id.cannonball_view_layout);
		ListView hours = Host.next().findViewById(R.id.day_list_view);
		assertEquals(Arrays.asList("Dentist", "Book club", "Standup", "Gym"), rows(hours));
		assertEquals(0xff8b49ab, colour(hours, 0, R.id.hour_category));
		// A gallery photo for the Dentist row, picked while the phone is turned, becomes its picture.
		list.getAdapter().getView(0, null, list).findViewById(R.id.event_list_item_change_image).performClick();
		// The negative button chooses the gallery. The screen is recreated before the result
		// arrives, and the photo's file name must then appear in the calendarPlans preferences
		// list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run();
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		mainScreen.recreate();
		File photo = File.createTempFile("teeth", ".jpg");
		shadowOf(mainScreen.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("calendarPlans", 0).getString("list", "").contains(photo.getName()));

		LinkedCalendarsActivity linked = Host.launch(LinkedCalendarsActivity.class, new Intent());
		ListView calendars = linked.findViewById(R.id.linked_calendar_list_view);
		// Unchecking row 1 and leaving with the left button turns Work off while Home stays
		// synced.
		calendars.getAdapter().getView(1, null, calendars).findViewById(R.id.linked_calendar_list_item_checked).performClick();
		click(linked, R.id.action_bar_button_left);
		assertTrue(settings.isCalendarSynced((int) home));
		assertFalse(settings.isCalendarSynced((int) work));

		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		list = Host.next().findViewById(R.id.list);
		// After a relaunch, only Home's Dentist and Gym remain.
		assertEquals(Arrays.asList("Dentist", "Gym"), rows(list));
		list.getAdapter().getView(0, null, list).findViewById(R.id.event_list_item_container).performClick();
		EventViewActivity plan = (EventViewActivity) Host.next();
		click(plan, R.id.edit_button);
		NewPlanMainActivity edit = (NewPlanMainActivity) Host.next();
		click(edit, R.id.add_event_wizard_main_what_button);
		NewPlanWhatActivity what = (NewPlanWhatActivity) Host.next();
		((EditText) what.findViewById(R.id.new_plan_whatactivity_edittext)).setText("Dentist at 3");
		// Confirming the new name ends the what-screen, and its result is handed back to the edit
		// screen before planning.
		click(what, R.id.action_bar_button_right_layout);
		shadowOf(edit).receiveResult(what.getIntent(), shadowOf(what).getResultCode(), shadowOf(what).getResultIntent());
		Host.run();
		click(edit, R.id.add_event_wizard_main_planit_button);
		// Walks the provider's rows until the Dentist's id. The title read there shows the edit
		// was written back to the device calendar.
		try (Cursor rows = provider.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE}, null, null, null)) {
			while (rows.moveToNext() && rows.getLong(0) != ContentUris.parseId(dentist)) {
			}
			assertEquals("Dentist at 3", rows.getString(1));
		}
	}
}
