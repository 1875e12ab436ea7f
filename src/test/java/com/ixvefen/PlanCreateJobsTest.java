/*
 * Runs the plan features end to end against a server that each test starts and stops. Each test
 * drives real screens from the app's start by clicking views, lets the host run queued work, and
 * takes the next screen the host started. A sub-screen's result reaches its caller only through
 * back(). Users are set up by calling the app's own commands through as(), which first stores that
 * user's login. Checks read the screens, the server, the device database and the content
 * providers.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.ListView;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.ixvefen.connection.LoginManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.map.MapFragment;
import com.ixvefen.service.HttpService;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.Command;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.task.apiv2.PostPlanMediaCommand;
import com.ixvefen.task.apiv2.PostPlansComplexCommand;
import com.ixvefen.task.apiv2.PostStreamCommand;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import provider.ContactsProviderStandIn;

/** Making, editing, inviting to, sharing and viewing plans, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlanCreateJobsTest {

	/**
	 * Users signed up on the fresh server in setUp; befriend() is called both ways between them
	 * before each test.
	 */
	private CannonballUserData ann;
	private CannonballUserData bob;

	/**
	 * Each test gets a new server, so ids and uuids never carry over between tests. Both users are
	 * signed up before any friend request is sent, because a request needs the other user's uuid.
	 */
	@Before
	public void setUp() throws Exception {
		Host.startServer();
		bob = Host.signUp("Bob", "Ray", "bob@example.com", "secret");
		ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		befriend(bob, ann);
		befriend(ann, bob);
	}

	@After
	public void tearDown() throws Exception {
		// Stops the server each setUp started, so the next test can start its own.
		Host.stopServer();
	}

	@Test
	public void detailedPlanIsPostedWithItsParts() throws Exception {
		// Creates a stream owned by `ann` so that the stream picker later has a row at index 0.
		as(ann, new PostStreamCommand(RuntimeEnvironment.getApplication(), "Ann's picks", ""));
		NewPlanMainActivity plan = newPlan("Picnic");
		// The name typed on the add-plan tab is carried into the What line of the new plan.
		assertEquals("Picnic", text(plan, R.id.add_event_wizard_main_what_text));

		NewPlanWhatActivity what = (NewPlanWhatActivity) open(plan, R.id.add_event_wizard_main_what_button);
		((EditText) what.findViewById(R.id.new_plan_whatactivity_edittext)).setText("Picnic in the park");
		right(what);
		back(plan, what);
		// The main plan screen shows the new What text only after back() has delivered the
		// sub-screen's result.
		assertEquals("Picnic in the park", text(plan, R.id.add_event_wizard_main_what_text));

		// When: weekly, first with no end, then until a picked day.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 2);
		// Two days ahead, so the picked start is never refused as a past date.
		NewPlanWhenActivity when = (NewPlanWhenActivity) open(plan, R.id.add_event_wizard_main_when_button);
		pickDate(when, R.id.when_start_date, start);
		// 3 PM, then the time picker opened again and confirmed as it is.
		when.findViewById(R.id.when_start_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(15, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Opening the time picker again and confirming it unchanged must keep the time set to
		// 15:00.
		when.findViewById(R.id.when_start_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		repeatWeekly(when);
		NewPlanWhenRepeatEndActivity repeatEnd = (NewPlanWhenRepeatEndActivity) open(when, R.id.when_repeat_end_right_label);
		// Confirming the repeat-end screen without picking a date gives an open-ended repeat,
		// shown as "Never".
		right(repeatEnd);
		back(when, repeatEnd);
		assertEquals("Never", text(when, R.id.when_repeat_end_right_label));
		right(when);
		// Start dates are stored in seconds, so they are multiplied by 1000 to get milliseconds.
		// 15:00 formats as "03:00 PM" in the US locale.
		assertEquals("03:00 PM", new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(saved(when).getStartDate() * 1000)));
		back(plan, when);

		Calendar until = Calendar.getInstance();
		until.add(Calendar.MONTH, 2);
		when = (NewPlanWhenActivity) open(plan, R.id.add_event_wizard_main_when_button);
		repeatWeekly(when);
		repeatEnd = (NewPlanWhenRepeatEndActivity) open(when, R.id.when_repeat_end_right_label);
		((DatePicker) repeatEnd.findViewById(R.id.repeat_date_timepicker)).updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
		right(repeatEnd);
		back(when, repeatEnd);
		right(when);
		Calendar end = Calendar.getInstance();
		// The repeat end is also in seconds. Only the month and the day are compared, because the
		// time of day on the picked end is not checked.
		end.setTimeInMillis(((EventData) shadowOf(when).getResultIntent().getSerializableExtra("EXTRA_EVENT")).getEndRepeatDate() * 1000);
		assertEquals(until.get(Calendar.MONTH), end.get(Calendar.MONTH));
		assertEquals(until.get(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH));
		back(plan, when);

		// Where: a venue found on the server, picked on the map.
		pickCentralPark(plan);
		assertEquals("Central Park, 5th Ave", text(plan, R.id.add_event_wizard_main_where_text));

		// Who: a friend from the server.
		NewPlanWhoActivity who = (NewPlanWhoActivity) open(plan, R.id.add_event_wizard_main_who_button);
		// Invites the row whose invite button is tagged with the friend named "Bob Ray".
		invite(who.findViewById(R.id.contact_picker_fragment_list), "Bob Ray");
		right(who);
		back(plan, who);

		NewPlanSayActivity say = (NewPlanSayActivity) open(plan, R.id.add_event_wizard_main_say_button);
		((EditText) say.findViewById(R.id.new_plan_sayactivity_edittext)).setText("Bring a blanket");
		right(say);
		back(plan, say);

		// Stream: one of mine.
		MyStreamsActivity streams = (MyStreamsActivity) open(plan, R.id.add_event_wizard_main_stream_button);
		((ListView) streams.findViewById(R.id.streams_list_view)).getAdapter().getView(0, null, null).findViewById(R.id.stream_button).performClick();
		// The stream screen is closed with its left action-bar button instead of the right one.
		streams.findViewById(R.id.action_bar_left_button).performClick();
		back(plan, streams);
		assertEquals("Ann's picks", text(plan, R.id.add_event_wizard_main_stream_text));

		// Photo: picked in the gallery.
		plan.findViewById(R.id.add_event_wizard_take_photo_button).performClick();
		// The negative button of the photo dialog leads to the gallery path, and the app then
		// starts a picker screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.run();
		// Sends the picker's result straight to the plan screen, with a file URI of a freshly
		// written JPEG as its data.
		shadowOf(plan).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpeg())));

		plan.findViewById(R.id.add_event_wizard_main_planit_button).performClick();
		// Lets the posting work finish before the test checks that the screen has closed.
		Host.run();
		assertTrue(plan.isFinishing());
		// After posting, the host starts the share screen first and then the event view screen.
		// That is why Host.next() is called twice, in this order.
		assertEquals("Picnic in the park", text(Host.next(), R.id.new_plan_share_title));
		EventViewActivity view = (EventViewActivity) Host.next();
		assertEquals("Picnic in the park", text(view, R.id.event_activity_text_view));
		assertEquals("Central Park, 5th Ave, New York, NY", text(view, R.id.event_venue_text_view));
		EventData made = view.getEventData();
		// The image URL is expected to point at the server's storage address, which shows that the
		// photo was uploaded and not linked locally.
		assertTrue(made.getImg().startsWith(Host.server.s3Url()));
		assertTrue(messages(made).contains("Bring a blanket"));
		// Reads the device's invitation rows for the new plan; the invited friend comes first.
		assertEquals(bob.getUuid(), invitees(made.getEid()).get(0));
	}

	@Test
	public void planIsPostedWithASuggestedImage() throws Exception {
		EventData earlier = new EventData();
		earlier.setActivity("Picnic");
		earlier.setVid(1);
		// Times are in seconds: 86400 seconds is one day ahead, and the end is 3600 seconds (one
		// hour) later.
		earlier.setStartDate(System.currentTimeMillis() / 1000 + 86400);
		earlier.setEndDate(earlier.getStartDate() + 3600);
		// Posted by `bob` with a JPEG so that a later plan titled "Picnic" at the same venue has
		// an image to be offered.
		as(bob, new PostPlansComplexCommand(RuntimeEnvironment.getApplication(), earlier, jpeg(), false, false, false, null));

		NewPlanMainActivity plan = newPlan("Picnic");
		pickCentralPark(plan);

		// The earlier plan's image, found once by the title and once by the place.
		plan.findViewById(R.id.add_event_wizard_take_photo_button).performClick();
		// The neutral button of the photo dialog asks for suggested images instead of the camera
		// or the gallery.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run();
		ViewGroup suggested = plan.findViewById(R.id.suggested_images_layout);
		assertEquals(2, suggested.getChildCount());
		suggested.getChildAt(0).performClick();
		// The suggested image is loaded on other threads, so the test waits until the photo button
		// is hidden, which marks an image as chosen.
		waitFor(() -> plan.findViewById(R.id.add_event_wizard_take_photo_button).getVisibility() == View.GONE);
		plan.findViewById(R.id.add_event_wizard_main_planit_button).performClick();
		waitFor(plan::isFinishing);
		Host.next();
		EventData made = ((EventViewActivity) Host.next()).getEventData();
		assertTrue(made.getImg().startsWith(Host.server.s3Url()));
		// The command is executed directly and returns the plan. Its media list must include the
		// image the new plan ended up with.
		assertTrue(mediaUrls(new GetPlanFromServerCommand(plan, made.getEid()).execute(null)).contains(made.getImg()));
	}

	@Test
	public void newPlanRefusesEmptyWhatPastStartEndBeforeStartAndNamelessVenue() throws Exception {
		// Sets a location fix before the screens open, so the location lookups used by the plan
		// screens have a position.
		locate(40.78, -73.96);
		NewPlanMainActivity plan = newPlan("Swim");
		View planIt = plan.findViewById(R.id.add_event_wizard_main_planit_button);
		// A new plan cannot be posted before it has a place; the button turns on at the end of
		// this test.
		assertFalse(planIt.isEnabled());

		NewPlanWhatActivity what = (NewPlanWhatActivity) open(plan, R.id.add_event_wizard_main_what_button);
		((EditText) what.findViewById(R.id.new_plan_whatactivity_edittext)).setText("  ");
		right(what);
		// Text made only of spaces is refused: the screen stays open instead of finishing.
		assertFalse(what.isFinishing());

		NewPlanWhenActivity when = (NewPlanWhenActivity) open(plan, R.id.add_event_wizard_main_when_button);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(when, R.id.when_start_date, day);
		// Yesterday is refused with the toast for a date earlier than now.
		assertEquals(plan.getString(R.string.date_below_current), ShadowToast.getTextOfLatestToast());
		// A start time already past today is refused too: the start saved is the one shown before.
		String start = text(when, R.id.when_start_date) + " " + text(when, R.id.when_start_time);
		when.findViewById(R.id.when_start_time).performClick();
		TimePickerDialog midnight = (TimePickerDialog) ShadowDialog.getLatestDialog();
		midnight.updateTime(0, 0);
		midnight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		right(when);
		// The saved start must equal the date and time shown before midnight was picked. The
		// format matches the date and time fields joined with a space.
		assertEquals(start, new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US).format(new Date(saved(when).getStartDate() * 1000)));
		back(plan, when);
		when = (NewPlanWhenActivity) open(plan, R.id.add_event_wizard_main_when_button);
		// Yesterday plus four days is three days ahead, a valid start.
		day.add(Calendar.DAY_OF_MONTH, 4);
		pickDate(when, R.id.when_start_date, day);
		String end = text(when, R.id.when_end_date);
		// Three days ahead minus two is one day ahead, which is before the start. The end field
		// must keep the text it had before.
		day.add(Calendar.DAY_OF_MONTH, -2);
		pickDate(when, R.id.when_end_date, day);
		assertEquals(end, text(when, R.id.when_end_date));

		// A new place, added from the venue list: it needs a name.
		NewPlanWhereActivity where = (NewPlanWhereActivity) open(plan, R.id.add_event_wizard_main_where_button);
		VenueListActivity venues = (VenueListActivity) open(where, R.id.new_plan_whereactivity_list_button);
		ListView list = venues.findViewById(R.id.venue_list_listview);
		// The last row of the venue list opens the screen for adding a new place.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		LocationEditActivity edit = (LocationEditActivity) Host.next();
		edit.findViewById(R.id.location_edit_button).performClick();
		// Saving a place with an empty name shows the empty-fields toast and keeps the screen
		// open.
		assertEquals(plan.getString(R.string.add_event_messaget_empty_fields), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.location_edit_name)).setText("Our spot");
		edit.findViewById(R.id.location_edit_button).performClick();
		Host.run();
		// Results go back one level at a time: edit to venue list, venue list to Where, Where to
		// the main plan screen.
		back(venues, edit);
		back(where, venues);
		back(plan, where);
		// The Where line starts with the place name followed by a comma, with the address after
		// it.
		assertTrue(text(plan, R.id.add_event_wizard_main_where_text).startsWith("Our spot, "));
		assertTrue(planIt.isEnabled());
	}

	@Test
	public void droppedPinIsGivenToThePlanAsANewPlace() throws Exception {
		locate(41.9, -87.65);
		NewPlanMainActivity plan = newPlan("Kayak trip on the Chicago River");
		NewPlanWhereActivity where = (NewPlanWhereActivity) open(plan, R.id.add_event_wizard_main_where_button);
		((EditText) where.findViewById(R.id.new_plan_whereactivity_edittext)).setText("Riverside Boathouse");
		Address address = new Address(Locale.US);
		address.setThoroughfare("N Halsted St");
		address.setSubThoroughfare("1010");
		address.setSubAdminArea("Chicago");
		// Reads the screen's private Geocoder field and gives it one address, so that reverse
		// lookups return it. The address is later split into street plus number, and city.
		shadowOf((Geocoder) field(where, "geocoder")).setFromLocation(Arrays.asList(address));

		// The add toggle, a tap on the map that drops the pin there, a tap on the pin, then "+".
		where.findViewById(R.id.new_plan_whereactivity_add_button).performClick();
		GoogleMap map = ((MapFragment) where.getSupportFragmentManager().findFragmentById(R.id.new_plan_whereactivity_map)).getMap();
		((GoogleMap.OnMapClickListener) field(map, "onMapClickListener")).onMapClick(new LatLng(41.9, -87.65));
		tapMarker(where, R.id.new_plan_whereactivity_map, "Tap to Move Pin");
		where.findViewById(R.id.new_plan_create_place).performClick();
		Host.run();
		// The next started intent is copied and given to a separately built LocationEditActivity.
		// setup() takes it through create, start and resume, and the controller allows recreate()
		// later.
		ActivityController<LocationEditActivity> screen = Robolectric.buildActivity(LocationEditActivity.class, Host.copy(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())).setup();
		LocationEditActivity edit = screen.get();
		// The name comes from the search box; the address is the thoroughfare followed by the
		// sub-thoroughfare, which gives "N Halsted St 1010".
		assertEquals("Riverside Boathouse|N Halsted St 1010|Chicago", text(edit, R.id.location_edit_name) + "|"
				+ text(edit, R.id.location_edit_address) + "|" + text(edit, R.id.location_edit_city));
		edit.findViewById(R.id.location_edit_button).performClick();
		screen.recreate(); // a rotation while the place is being posted: the new screen gets the answer
		Host.run();
		// The result is read from screen.get(), which is the instance created by recreate(), not
		// the first instance.
		back(where, screen.get());
		back(plan, where);
		assertEquals("Riverside Boathouse, N Halsted St 1010", text(plan, R.id.add_event_wizard_main_where_text));
	}

	@Test
	public void editedPlanReachesServerAndPlanScreen() throws Exception {
		locate(40.78, -73.96);
		// Quick create posts the plan and then skips the share screen, which opens the plan's
		// view.
		EventViewActivity view = quickPlan("Lunch");
		NewPlanMainActivity edit = (NewPlanMainActivity) open(view, R.id.edit_button);

		NewPlanWhatActivity what = (NewPlanWhatActivity) open(edit, R.id.add_event_wizard_main_what_button);
		((EditText) what.findViewById(R.id.new_plan_whatactivity_edittext)).setText("Long lunch");
		right(what);
		back(edit, what);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 3);
		NewPlanWhenActivity when = (NewPlanWhenActivity) open(edit, R.id.add_event_wizard_main_when_button);
		pickDate(when, R.id.when_start_date, start);
		// Captured after the new start was picked, because picking a start changes the end that
		// the When screen shows.
		String end = text(when, R.id.when_end_date) + " " + text(when, R.id.when_end_time);
		right(when);
		back(edit, when);
		pickCentralPark(edit);

		// Photo: taken with the camera, which writes where the app asked.
		edit.findViewById(R.id.add_event_wizard_take_photo_button).performClick();
		// The positive button of the photo dialog leads to the camera path.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Writes the JPEG to the file named in the capture intent's EXTRA_OUTPUT, as a camera
		// does. The result then carries no data intent, so the app has to read that file.
		Files.copy(jpeg().toPath(), Paths.get(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
		waitFor(() -> edit.findViewById(R.id.add_event_wizard_take_photo_button).getVisibility() == View.GONE);

		edit.findViewById(R.id.add_event_wizard_main_planit_button).performClick();
		waitFor(edit::isFinishing);
		back(view, edit);
		assertEquals("Long lunch", text(view, R.id.event_activity_text_view));
		// Reads the plan back from the server, so the checks below compare the stored plan with
		// what the plan screen shows.
		EventData onServer = new GetPlanFromServerCommand(view, view.getEventData().getEid()).execute(null);
		assertEquals("Long lunch", onServer.getActivity());
		assertEquals("Central Park", onServer.getLocation().getName());
		assertEquals(view.getEventData().getStartDate(), onServer.getStartDate());
		assertTrue(mediaUrls(onServer).contains(view.getEventData().getImg()));
		// The end the When screen showed; the plan screen shows the new day and times; Bob sees the new image.
		assertEquals(end, new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US).format(new Date(onServer.getEndDate() * 1000)));
		assertEquals(DateFormatUtil.formatTimeToDay(onServer.getStartDate()), text(view, R.id.event_list_item_day_number));
		assertEquals(DateFormatUtil.formatTimeToFullTime(onServer.getStartDate()) + "/" + DateFormatUtil.formatTimeToFullTime(onServer.getEndDate()),
				text(view, R.id.event_date_text_view));
		// Raw requests made as `bob`: first the plan's umid, then the media stored under that
		// umid. Its uri must match the image of the edited plan.
		String umid = Host.call(bob, "GET", "plans?id=" + onServer.getEid(), null, null).getJSONObject("plan").getString("umid");
		assertEquals(view.getEventData().getImg(), Host.call(bob, "GET", "plan-media?umid=" + umid, null, null).getJSONObject("planMedia").getString("uri"));

		// Edited again and saved with nothing changed: the image is not posted a second time.
		NewPlanMainActivity again = (NewPlanMainActivity) open(view, R.id.edit_button);
		again.findViewById(R.id.add_event_wizard_main_planit_button).performClick();
		waitFor(again::isFinishing);
		back(view, again);
		// The server's media index for the plan still has exactly one entry after the second save.
		assertEquals(1, Host.call(bob, "GET", "plan-media/index?upid=" + onServer.getEid(), null, null).getJSONArray("media").length());
	}

	@Test
	public void editedDeviceCalendarPlanIsWrittenBackAndShown() throws Exception {
		ContentResolver provider = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.NAME, "Home");
		// The calendar id is parsed from the URI that the insert returns. It is then marked as
		// synced in the app's Settings, narrowed to int.
		long home = ContentUris.parseId(provider.insert(CalendarContract.Calendars.CONTENT_URI, values));
		new Settings(RuntimeEnvironment.getApplication()).updateSyncedCalendarById((int) home, true);
		// Milliseconds here: the start is three hours from now and the end one hour after that.
		long start = System.currentTimeMillis() + 3 * 3600 * 1000;
		values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, home);
		values.put(CalendarContract.Events.TITLE, "Dentist");
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DTEND, start + 3600 * 1000);
		Uri dentist = provider.insert(CalendarContract.Events.CONTENT_URI, values);
		values.put(CalendarContract.Events.TITLE, "Standup");
		// The same values are reused with a new title, so the second event shares the calendar and
		// the times and differs only in its title.
		provider.insert(CalendarContract.Events.CONTENT_URI, values);

		ListView feed = start().findViewById(R.id.list);
		// Opens the plan screen by clicking the container of the first feed row.
		EventViewActivity view = (EventViewActivity) open(feed.getAdapter().getView(0, null, feed), R.id.event_list_item_container);
		NewPlanMainActivity edit = (NewPlanMainActivity) open(view, R.id.edit_button);
		NewPlanWhatActivity what = (NewPlanWhatActivity) open(edit, R.id.add_event_wizard_main_what_button);
		((EditText) what.findViewById(R.id.new_plan_whatactivity_edittext)).setText("Dentist at 3");
		right(what);
		back(edit, what);
		edit.findViewById(R.id.add_event_wizard_main_planit_button).performClick();
		Host.run();
		back(view, edit);
		assertEquals("Dentist at 3", text(view, R.id.event_activity_text_view));
		// Only the device calendar is written: no server update, so no error toast.
		assertEquals(0, ShadowToast.shownToastCount());
		// Reads the title and the time zone back from the inserted event's own URI. The zone
		// written back must be the JVM default.
		try (Cursor row = provider.query(dentist, new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_TIMEZONE}, null, null, null)) {
			row.moveToFirst();
			assertEquals("Dentist at 3", row.getString(0));
			assertEquals(java.util.TimeZone.getDefault().getID(), row.getString(1));
		}
	}

	@Test
	public void friendsAndPhoneContactsAreInvitedToAPlan() throws Exception {
		// Registers the contacts provider class from the test sources under the contacts
		// authority, so that the insert below and the contact picker use it.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContentValues carol = new ContentValues();
		carol.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		carol.put(Phone.IN_VISIBLE_GROUP, "1");
		carol.put(Phone.DISPLAY_NAME, "Carol Day");
		carol.put(Phone.NUMBER, "212-555-0100");
		carol.put(Phone.CONTACT_ID, "7");
		// A phone-only contact with a number, visible in the picker's list.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, carol);
		locate(40.78, -73.96);
		EventViewActivity view = quickPlan("Brunch");
		String upid = view.getEventData().getEid();

		ContactPickerActivity picker = (ContactPickerActivity) open(view, R.id.event_invite_button);
		ListView list = picker.findViewById(R.id.contact_picker_fragment_list);
		// A friend is invited through the server. The button is disabled and a toast confirms the
		// invitation.
		assertFalse(invite(list, "Bob Ray").isEnabled());
		assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
		assertFalse(invite(list, "Carol Day").isEnabled());
		// A phone contact is invited by SMS instead. The started intent is addressed to the
		// contact's number, and its body ends with the plan's link fragment.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("smsto:212-555-0100", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith("#plan=" + upid));
		// The plan is fetched again before invitees() reads the invitation rows on the device. The
		// returned plan is not used.
		new GetPlanFromServerCommand(view, upid).execute(null);
		// Newest first by a timestamp in seconds, so two invitations in one second come in either order.
		assertEquals(new HashSet<>(Arrays.asList(bob.getUuid(), "")), new HashSet<>(invitees(upid)));
	}

	@Test
	public void planIsSharedFromThePlanScreenAndAfterJoiningIt() throws Exception {
		EventData night = new EventData();
		night.setActivity("Game night");
		night.setVid(1);
		night.setStartDate(System.currentTimeMillis() / 1000 + 2 * 86400);
		night.setEndDate(night.getStartDate() + 7200);
		// Posted as `bob` with no image. The returned plan gives the id used in the shared link.
		String upid = ((EventData) as(bob, new PostPlansComplexCommand(RuntimeEnvironment.getApplication(), night, null, false, false, false, null))).getEid();

		// Ann opens Bob's plan from a shared link, and joins it.
		LoginManager.storeLoginData(ann);
		// The plan link arrives as a VIEW intent at the splash screen. The first started screen is
		// skipped and the second is the plan's view.
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.plans.example/v2/?plan=" + upid)));
		Host.next();
		EventViewActivity view = (EventViewActivity) Host.next();
		view.findViewById(R.id.event_join_button).performClick();
		Host.run();
		// Joining shows a confirmation dialog. Confirming it leads to the share screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		NewPlanShareActivity share = (NewPlanShareActivity) Host.next();
		assertEquals("Game night", text(share, R.id.new_plan_share_title));
		share.findViewById(R.id.new_plan_share_sms_button).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sms_body").endsWith("?plan=" + upid));

		share = (NewPlanShareActivity) open(view, R.id.event_share_button);
		share.findViewById(R.id.new_plan_share_email_button).performClick();
		// The email button starts a chooser, so the real email intent is the one stored under
		// EXTRA_INTENT.
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("?plan=" + upid));
	}

	@Test
	public void imagesAreShownFullScreen() throws Exception {
		EventData lunch = new EventData();
		lunch.setActivity("Lunch");
		lunch.setVid(1);
		lunch.setStartDate(System.currentTimeMillis() / 1000 + 2 * 86400);
		lunch.setEndDate(lunch.getStartDate() + 3600);
		String upid = ((EventData) as(ann, new PostPlansComplexCommand(RuntimeEnvironment.getApplication(), lunch, null, false, false, false, null))).getEid();
		String photo = Host.server.s3Url() + "/photo.jpg";
		// `bob` adds a photo to the plan, so its comment list has a row with an image.
		as(bob, new PostPlanMediaCommand(RuntimeEnvironment.getApplication(), upid, photo, false));

		// A comment's image, on the plan's screen.
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.plans.example/v2/?plan=" + upid)));
		Host.next();
		EventViewActivity view = (EventViewActivity) Host.next();
		ListView comments = view.findViewById(R.id.event_view_comments_list);
		View image = null;
		// Builds comment rows in turn until one shows its image view. Rows without media keep that
		// view hidden.
		for (int i = 0; image == null || image.getVisibility() != View.VISIBLE; i++) {
			image = comments.getAdapter().getView(i, null, comments).findViewById(R.id.event_view_messages_list_item_content_image);
		}
		// Passing the image's own id makes open() click the image itself.
		ImageViewer viewer = (ImageViewer) open(image, image.getId());
		assertFalse(viewer.isFinishing());
		assertEquals(photo, viewer.getIntent().getStringExtra(ImageViewer.EXTRA_IMAGE_URI));

		// The plan's own image, as the link button hands it over for a plan with no id of its own.
		FullScreenEventImage full = Host.launch(FullScreenEventImage.class, new Intent().putExtra("imageUrl", photo));
		assertFalse(full.isFinishing());
		assertEquals(photo, full.getIntent().getStringExtra(ImageViewer.EXTRA_IMAGE_URI));
	}

	// ---- the user's part

	/** The app started by Ann. */
	private NewMainActivity start() throws ClassNotFoundException {
		// Stores the login first, so the splash screen goes on to the main screen instead of a
		// sign-in screen.
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return (NewMainActivity) Host.next();
	}

	/** The app started by Ann, on the add-plan tab. */
	private NewMainActivity addPlanTab() throws ClassNotFoundException {
		NewMainActivity main = start();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		Host.run();
		return main;
	}

	private NewPlanMainActivity newPlan(String name) throws ClassNotFoundException {
		NewMainActivity main = addPlanTab();
		((EditText) main.findViewById(R.id.add_plan_edit_text)).setText(name);
		main.findViewById(R.id.add_plan_button_add_details).performClick();
		// "Add details" opens the full plan screen with the typed name.
		return (NewPlanMainActivity) Host.next();
	}

	/** A plan made with the home tab's quick create, then opened from the screen after it. */
	private EventViewActivity quickPlan(String name) throws ClassNotFoundException {
		NewMainActivity main = addPlanTab();
		((EditText) main.findViewById(R.id.add_plan_edit_text)).setText(name);
		main.findViewById(R.id.add_plan_button_create).performClick();
		Host.run();
		// The screen started after quick create is closed with its skip button, which opens the
		// plan's view.
		return (EventViewActivity) open(Host.next(), R.id.plan_skip_button);
	}

	/** The device's location fix, as the location service reports it. */
	private static void locate(double latitude, double longitude) {
		// A GPS fix with the current time, delivered through the shadow location manager to the
		// app's listeners.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Lets the host run (the image loader works on its own threads) until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of 25 ms each, roughly 10 seconds. The assertion after the loop fails
		// if the condition still does not hold.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			Host.run();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Clicks a view that opens a sub-screen for a result, and opens it as the host does. */
	/** Where: the server's venue search for "Central", then Central Park's marker on the map. */
	private static void pickCentralPark(NewPlanMainActivity plan) throws Exception {
		NewPlanWhereActivity where = (NewPlanWhereActivity) open(plan, R.id.add_event_wizard_main_where_button);
		EditText search = where.findViewById(R.id.new_plan_whereactivity_edittext);
		search.setText("Central");
		// The done action on the keyboard starts the server's venue search. Host.run lets the
		// search finish before the markers are read.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.run();
		tapMarker(where, R.id.new_plan_whereactivity_map, "Central Park");
		right(where);
		back(plan, where);
	}

	private static Activity open(Activity parent, int id) throws ClassNotFoundException {
		// Searches from the window's decor view, so any view on the screen can be clicked.
		return open(parent.getWindow().getDecorView(), id);
	}

	private static Activity open(View parent, int id) throws ClassNotFoundException {
		// The click starts the sub-screen. Running the host first makes it available to
		// Host.next().
		parent.findViewById(id).performClick();
		Host.run();
		return Host.next();
	}

	private static void right(Activity screen) {
		// The right action-bar button confirms a sub-screen; the tests then expect it to be
		// finishing.
		screen.findViewById(R.id.action_bar_button_right_layout).performClick();
		Host.run();
	}

	/** Hands a finished sub-screen's result back to the screen that asked for it, as the host does. */
	private static void back(Activity parent, Activity child) {
		// Only a finished screen has set its result. The parent receives the child's own intent as
		// the request, the child's result code, and a copy of its result intent.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), Host.copy(shadowOf(child).getResultIntent()));
		Host.run();
	}

	/** The event a finished sub-screen hands back. */
	private static EventData saved(Activity screen) {
		// Sub-screens put the edited event in the result intent under "EXTRA_EVENT".
		return (EventData) shadowOf(screen).getResultIntent().getSerializableExtra("EXTRA_EVENT");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void pickDate(Activity screen, int id, Calendar day) {
		// Clicking the field shows a date dialog. Its date is set directly and confirmed, then the
		// host runs so the screen can react.
		screen.findViewById(id).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
	}

	private static void repeatWeekly(NewPlanWhenActivity when) {
		when.findViewById(R.id.when_repeat_right_label).performClick();
		// Opens the repeat dialog and picks the item at index 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
	}

	/** Taps a map marker by its title, as the map renderer reports a tap. */
	@SuppressWarnings("unchecked")
	private static void tapMarker(FragmentActivity screen, int mapId, String title) throws Exception {
		GoogleMap map = ((MapFragment) screen.getSupportFragmentManager().findFragmentById(mapId)).getMap();
		// Reads the map's private marker list by reflection and loops over a copy, so markers the
		// listener adds or removes do not disturb the loop. Only the first marker with a matching
		// title is tapped.
		for (Marker marker : new ArrayList<>((List<Marker>) field(map, "markers"))) {
			if (title.equals(marker.getTitle())) {
				((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(marker);
				return;
			}
		}
		// No marker carries the title, for example because the venue search returned nothing.
		throw new AssertionError("no marker " + title);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's exact runtime class, not its superclasses. A
		// field declared higher up throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Clicks the invite button of the list row of the named person, and returns the button. */
	private static View invite(ListView list, String name) {
		// Builds the list's child views; without this, getChildCount would be 0 and no row could
		// be found.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.event_view_members_list_item_invite_btn);
			// A row counts only when its invite button is tagged with a FriendUserData whose name
			// matches. The first match is clicked and returned.
			if (button != null && button.getTag() instanceof FriendUserData && name.equals(((FriendUserData) button.getTag()).getName())) {
				button.performClick();
				Host.run();
				return button;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** A photo as the gallery or camera hands it over. */
	private static File jpeg() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40 by 30 ARGB bitmap compressed as JPEG at quality 90 gives a small valid image
			// file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static List<String> messages(EventData plan) {
		List<String> texts = new ArrayList<>();
		for (MessageData message : plan.getMessagesList()) {
			texts.add(message.getMessage());
		}
		return texts;
	}

	private static List<String> mediaUrls(EventData plan) {
		List<String> urls = new ArrayList<>();
		for (MessageData message : plan.getMessagesList()) {
			// Messages without media are skipped, so the list holds only media URLs.
			if (message.getMediaData() != null) {
				urls.add(message.getMediaData().getUrl());
			}
		}
		return urls;
	}

	/** Whom the plan's invitations stored on the device are for. */
	private static List<String> invitees(String upid) throws Exception {
		List<String> uuids = new ArrayList<>();
		// Takes the app's database helper and releases it after reading. OrmLite counts getHelper
		// and releaseHelper calls, so the two must be paired.
		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		for (InvitationData invite : helper.getInvitationDao().getInvitationById(upid)) {
			uuids.add(invite.getUuid());
		}
		OpenHelperManager.releaseHelper();
		return uuids;
	}

	/** {@code from} asks {@code to} to be friends, through the app's own command. */
	private static void befriend(CannonballUserData from, CannonballUserData to) {
		as(from, new PostFriendRequestCommand(RuntimeEnvironment.getApplication(), to.getUuid()));
	}

	/** Sends one of the app's commands as {@code user}, and returns its result. */
	private static Serializable as(CannonballUserData user, Command<?> command) {
		LoginManager.storeLoginData(user);
		// A one-element array holds the result, because the lambda can only capture effectively
		// final variables.
		Serializable[] result = new Serializable[1];
		DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
		// Only the Serializable stored under HttpService.EXTRA_RESULT is kept; the result code is
		// ignored.
		receiver.setReceiver((code, data) -> result[0] = data.getSerializable(HttpService.EXTRA_RESULT));
		HttpService.request(RuntimeEnvironment.getApplication(), receiver, command);
		Host.run();
		// Still null if the receiver has not been called by the time Host.run returns.
		return result[0];
	}
}
