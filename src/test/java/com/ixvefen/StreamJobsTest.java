/*
 * Drives the stream, discover and challenge screens end to end, each test starting from the
 * launcher path against the server Host starts per test. Fixture data comes either from the app's
 * own commands through send, which pushes a command through HttpService and pumps the main looper
 * with Host.run, or from raw Host.call requests. The helpers start, tab and settings reach screens
 * the way a user would, and Host.next hands back each newly started screen. The ann field is set
 * by start and read later by annsStatuses and the friends lookup, so start must run before those.
 */
package com.ixvefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.data.Stream;
import com.ixvefen.data.StreamCategory;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.Command;
import com.ixvefen.task.apiv2.GetMyStreamsCommand;
import com.ixvefen.task.apiv2.GetPlanStatusIndexCommand;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.task.apiv2.PostPlansComplexCommand;
import com.ixvefen.task.apiv2.PostStreamCommand;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;

/** Streams, discover and challenges, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

	/**
	 * Ann's account from the latest start call; it stays null until start runs.
	 */
	private CannonballUserData ann;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopServer();
	}

	@Test
	public void discoverShowsUpcomingPlansAndOpensOne() {
		// bobsStreamPlans stores Bob's login, so it must run before start, which replaces that
		// login with Ann's for the rest of the test.
		EventData plan = bobsStreamPlans(false, "Jazz Night").get(0);
		NewMainActivity main = start();
		// Index 3 is the discover tab, whose fragment tag is tab_4.
		Fragment discover = tab(main, 3);
		AdapterView<?> grid = discover.getView().findViewById(R.id.contact_picker_fragment_list_browse);
		// Only Bob's one plan exists, so the grid must hold exactly one entry.
		assertEquals(1, grid.getAdapter().getCount());
		// The adapter's own view for position 0 is passed in, so the grid's item listener fires as
		// it would on a tap.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		EventViewActivity view = (EventViewActivity) Host.next();
		// The opened screen's event is compared by eid, not by object identity.
		assertEquals(plan.getEid(), ((EventData) view.getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
		assertEquals("Jazz Night", ((TextView) view.findViewById(R.id.event_activity_text_view)).getText().toString());
	}

	@Test
	public void discoverListsStreamCategoriesAndTrendingStreams() {
		bobsStreamPlans(false, "Jazz Night");
		View discover = tab(start(), 3).getView();
		discover.findViewById(R.id.contact_picker_fragment_streams_button).performClick();
		ListAdapter categories = ((ListView) discover.findViewById(R.id.contact_picker_fragment_list_streams)).getAdapter();
		// The category list is not loaded from any plan made here, so its count of 14 and Music at
		// position 2 come from the app's own list.
		assertEquals(14, categories.getCount());
		assertEquals("Music", ((StreamCategory) categories.getItem(2)).getName());

		discover.findViewById(R.id.contact_picker_fragment_trending_button).performClick();
		// The trending list is filled by a request after the click, so the looper is pumped before
		// the adapter is read.
		Host.run();
		ListAdapter trending = ((ListView) discover.findViewById(R.id.contact_picker_fragment_list_trending)).getAdapter();
		assertEquals("Bob's Club", ((FriendUserData) trending.getItem(0)).getName().trim());
	}

	@Test
	public void browseCategoryFollowAStreamAndSearchStreamsByName() {
		NewMainActivity main = start();
		ProfileActivity settings = settings(main);
		settings.findViewById(R.id.profile_settings_interesting_calendars_button).performClick();
		InterestingCalendarsActivity categories = (InterestingCalendarsActivity) Host.next();
		ListView rows = categories.findViewById(R.id.interesting_calendar_categories_list);
		rows.getAdapter().getView(1, null, rows).performClick(); // Music
		PickNewStreamsActivity pick = (PickNewStreamsActivity) Host.next();
		ListView streams = pick.findViewById(R.id.streams_calendar_list);
		// This test creates no stream, so the single Live Music row comes from the server's own
		// data.
		assertEquals(1, streams.getAdapter().getCount());
		FriendUserData music = (FriendUserData) streams.getAdapter().getItem(0);
		assertEquals("Live Music", music.getName().trim());
		// Following goes out as a request; Host.run lets it finish so the toast is shown.
		streams.getAdapter().getView(0, null, streams).findViewById(R.id.stream_button).performClick();
		Host.run();
		assertEquals("Stream Added", ShadowToast.getTextOfLatestToast());
		// The follow is checked on the server side: Ann's streams list must now start with the
		// followed stream.
		FriendsData mine = (FriendsData) send(new GetUserFriendsCommand(main, ann.getUuid(), 0, 100, false));
		assertEquals(music.getUuid(), mine.streamsList.get(0).getUuid());

		Fragment discover = tab(main, 3);
		// The screen goes off and on again: the tab is paused and resumed, its view kept.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// Pumps any work queued by the resume before the search text is typed.
		Host.run();
		((EditText) discover.getView().findViewById(R.id.contact_picker_fragment_search_edit)).setText("news");
		// Setting the text fires the search; pumping lets its results replace the streams list,
		// and only World News matches "news".
		Host.run();
		ListAdapter found = ((ListView) discover.getView().findViewById(R.id.contact_picker_fragment_list_streams)).getAdapter();
		assertEquals(1, found.getCount());
		assertEquals("World News", ((FriendUserData) found.getItem(0)).getName().trim());
	}

	@Test
	public void createStreamWithNameAndImage() throws Exception {
		NewMainActivity main = start();
		// Tab index 2 holds the create-stream button.
		tab(main, 2).getView().findViewById(R.id.add_plan_button_create_stream).performClick();
		CreateStreamsActivity create = (CreateStreamsActivity) Host.next();
		EditText name = create.findViewById(R.id.stream_name);
		// With neither image nor name set, saving is refused with the combined message.
		create.findViewById(R.id.action_bar_right_button).performClick();
		assertEquals("Please, select an image and a name", ShadowToast.getTextOfLatestToast());
		create.findViewById(R.id.stream_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral choice needs a name first, so with the field empty it only shows the name
		// toast.
		Host.run();
		assertEquals("Please, give a name to your stream", ShadowToast.getTextOfLatestToast());
		name.setText("Book Club");
		create.findViewById(R.id.action_bar_right_button).performClick();
		Host.run();
		// A name alone passes validation, and saving then stops at the image upload with this
		// toast.
		assertEquals("Problem uploading image", ShadowToast.getTextOfLatestToast());

		// A three-byte file serves as the gallery photo; its bytes are checked later to show that
		// nothing overwrote it.
		File photo = File.createTempFile("book", ".jpg");
		Files.write(photo.toPath(), new byte[]{1, 2, 3});
		create.findViewById(R.id.stream_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run();
		// The negative choice starts a picker intent, which is answered here with the photo's file
		// URI.
		Intent gallery = shadowOf(create).getNextStartedActivity();
		shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// A suggested image, from a plan of that name, chosen after the gallery photo: the photo is left as it was.
		File picture = File.createTempFile("club", ".jpg");
		// A real 40 by 30 JPEG, so the image loader can decode the suggested picture.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The suggestion is built with raw calls: an activity named Book Club, a plan for that
		// aid, then default media pointing at the JPEG, so the neutral dialog has an image to
		// offer.
		int aid = Host.call(ann, "POST", "activities", "activity", "{\"name\":\"Book Club\"}").getJSONObject("activity").getInt("aid");
		String upid = Host.call(ann, "POST", "plans", "plan", "{\"aid\":" + aid + ",\"vid\":1}").getJSONObject("plan").getString("upid");
		Host.call(ann, "POST", "plan-media", "planMedia", "{\"upid\":\"" + upid + "\",\"uri\":\"" + Uri.fromFile(picture) + "\",\"isDefault\":true}");
		create.findViewById(R.id.stream_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run();
		((ViewGroup) create.findViewById(R.id.suggested_images_layout)).getChildAt(0).performClick();
		// Polls at most 400 times with a 25 ms sleep, about 10 seconds in all, until the attached
		// file is no longer the gallery photo.
		for (int i = 0; i < 400 && create.getAttachedImageFile().equals(photo); i++) {
			Thread.sleep(25); // the image loader works on its own threads
			Host.run();
		}
		// The photo still holds 1, 2, 3, so the chosen suggestion was written to a different file.
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
		assertTrue(create.getAttachedImageFile().length() > 0 && !create.getAttachedImageFile().equals(photo));
		// The gallery photo is picked again, so the stream is created from it.
		create.findViewById(R.id.stream_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run();
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		create.findViewById(R.id.action_bar_right_button).performClick();
		Host.run();
		assertEquals("Stream Book Club created", ShadowToast.getTextOfLatestToast());
		// A successful creation finishes the screen.
		assertTrue(create.isFinishing());
		assertTrue(photo.exists()); // the user's own gallery photo stays on the device
		@SuppressWarnings("unchecked")
		ArrayList<Stream> mine = (ArrayList<Stream>) send(new GetMyStreamsCommand(main));
		// Ann made no other stream, so exactly one is listed.
		assertEquals(1, mine.size());
		assertEquals("Book Club", mine.get(0).getName());
		// The image URL begins with the server's S3 address, so the file went through the upload.
		assertTrue(mine.get(0).getImage().startsWith(Host.server.s3Url()));
	}

	@Test
	public void aCameraPhotoTakenWhileTheScreenIsRecreatedMakesTheStream() throws Exception {
		tab(start(), 2).getView().findViewById(R.id.add_plan_button_create_stream).performClick();
		// The screen is rebuilt under an ActivityController from a copy of the started intent, so
		// the test can recreate it.
		ActivityController<CreateStreamsActivity> create = Robolectric.buildActivity(CreateStreamsActivity.class,
				Host.copy(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())).setup();
		((EditText) create.get().findViewById(R.id.stream_name)).setText("Book Club");
		create.get().findViewById(R.id.stream_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run();
		Intent camera = shadowOf(create.get()).getNextStartedActivity();
		create.recreate(); // the phone is turned while the camera is open
		// Writes three bytes to the EXTRA_OUTPUT path the camera intent carries, after the
		// recreate, so the new instance must have kept that path to find the photo.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{1, 2, 3});
		// The result data is null, so the image can only be found at the output path given
		// earlier.
		shadowOf(create.get()).receiveResult(camera, Activity.RESULT_OK, null);
		create.get().findViewById(R.id.action_bar_right_button).performClick();
		// The dialog shown once saving has begun.
		Dialog uploading = ShadowDialog.getLatestDialog();
		create.recreate(); // turned again while the photo uploads: the new screen makes the stream
		// Recreating the screen must dismiss the old instance's upload dialog.
		assertFalse(uploading.isShowing());
		Host.run();
		assertEquals("Stream Book Club created", ShadowToast.getTextOfLatestToast());
		assertTrue(create.get().isFinishing());
	}

	@Test
	public void myStreamsListsMineAndARowOpensItsProfile() {
		NewMainActivity main = start();
		// The stream is made directly by command, not through the create screen.
		Stream stream = (Stream) send(new PostStreamCommand(main, "Book Club", "https://uploads.example/k"));
		ProfileActivity settings = settings(main);
		settings.findViewById(R.id.profile_settings_my_streams).performClick();
		FragmentActivity mine = (FragmentActivity) Host.next();
		ListView list = mine.findViewById(R.id.streams_list_view);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		ProfileUserActivity profile = (ProfileUserActivity) Host.next();
		// The stream's profile is opened as a user whose uuid is the stream's sid.
		assertEquals(stream.getSid(), ((CannonballUserData) profile.getIntent().getSerializableExtra("EXTRA_USER")).getUuid());
		assertEquals("Book Club", ((TextView) profile.findViewById(R.id.action_bar_label)).getText().toString().trim());
	}

	@Test
	public void challengesTabListsThemAndPopupJoinsSkipsOrMakesOwn() {
		ArrayList<EventData> plans = bobsStreamPlans(true, "Run 5k", "Swim 1k");
		NewMainActivity main = start();
		// Ann sends a friend request to the uuid on Bob's first plan; after that the challenges
		// tab lists both plans.
		send(new PostFriendRequestCommand(main, plans.get(0).getUuid()));
		View challenges = tab(main, 1).getView();
		ListView list = challenges.findViewById(R.id.challenges_list);
		assertEquals(2, list.getAdapter().getCount());
		// With rows present, the empty view is hidden.
		assertEquals(View.GONE, challenges.findViewById(R.id.challenge_empty).getVisibility());

		tab(main, 0);
		// On the first tab, the action bar's extra right button opens today's challenge popup.
		main.findViewById(R.id.action_bar_extra_button_right_layout).performClick();
		Host.run();
		Dialog popup = ShadowDialog.getLatestDialog();
		TextView title = popup.findViewById(R.id.event_title);
		assertEquals("Today's crazy event is Run 5k", title.getText().toString());
		// Joining relabels the popup's second button and records status "3" for Ann on that plan
		// on the server.
		popup.findViewById(R.id.sign_me_button).performClick();
		Host.run();
		assertEquals("Find me a match", ((TextView) popup.findViewById(R.id.my_challenge_button)).getText().toString());
		assertEquals("3", annsStatuses(main, plans.get(0).getEid()));
		// The second button moves to the next challenge, Swim 1k.
		popup.findViewById(R.id.my_challenge_button).performClick();
		assertEquals("Today's crazy event is Swim 1k", title.getText().toString());
		// Pressed again, it starts NewPlanMainActivity with the challenge-plan flag set.
		popup.findViewById(R.id.my_challenge_button).performClick();
		Intent own = shadowOf(main).getNextStartedActivity();
		assertEquals(NewPlanMainActivity.class.getName(), own.getComponent().getClassName());
		assertTrue(own.getBooleanExtra(NewPlanMainActivity.EXTRA_CHALLENGE_PLAN, false));
	}

	@Test
	public void challengesTabWithNoneShowsItsEmptyView() {
		// No challenge plans were made, so the empty view is visible.
		assertEquals(View.VISIBLE, tab(start(), 1).getView().findViewById(R.id.challenge_empty).getVisibility());
	}

	/** Ann signed up and logged in, on the main screen the start opens. */
	private NewMainActivity start() {
		// Each test gets a fresh server, so the same email can be signed up once per test.
		ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return (NewMainActivity) Host.next();
	}

	/** Bob's stream and its plans from tomorrow on, made through the app's commands as Bob. */
	private ArrayList<EventData> bobsStreamPlans(boolean challenge, String... names) {
		// The commands below run while Bob's login is stored, so his stream and plans are created
		// as Bob.
		LoginManager.storeLoginData(Host.signUp("Bob", "Ray", "bob@example.com", "secret"));
		Stream stream = (Stream) send(new PostStreamCommand(RuntimeEnvironment.getApplication(), "Bob's Club", ""));
		ArrayList<EventData> plans = new ArrayList<>();
		// Starts one day ahead in epoch seconds; each plan first adds 3600, so two plans start at
		// now+90000 and now+93600, each ending 1800 s after its start.
		long day = System.currentTimeMillis() / 1000 + 86400;
		for (String name : names) {
			EventData plan = new EventData();
			plan.setEid("new_plan");
			plan.setActivity(name);
			plan.setStartDate(day += 3600);
			plan.setEndDate(day + 1800);
			plan.setMyStream(stream);
			plan.setIsChallenge(challenge);
			// The list keeps the server's returned plans, not the local drafts.
			plans.add((EventData) send(new PostPlansComplexCommand(RuntimeEnvironment.getApplication(), plan, null, false, false, false, null)));
		}
		return plans;
	}

	/** Opens the tab at index, as its tab click does, and returns its fragment. */
	private static Fragment tab(NewMainActivity main, int index) {
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(index); // Robolectric's TabHost keeps no tab views to click
		// Pumping commits the tab's fragment transaction, so findFragmentByTag can find it.
		Host.run();
		return main.getSupportFragmentManager().findFragmentByTag("tab_" + (index + 1));
	}

	/** PROFILE tab, then its settings button. */
	private static ProfileActivity settings(NewMainActivity main) {
		// Index 4 is the profile tab; its right action-bar button opens settings.
		tab(main, 4).getView().findViewById(R.id.action_bar_button_right_layout).performClick();
		return (ProfileActivity) Host.next();
	}

	/** The statuses Ann has on the plan, as the server keeps them. */
	private String annsStatuses(Activity context, String upid) {
		@SuppressWarnings("unchecked")
		ArrayList<PlanStatus> rows = (ArrayList<PlanStatus>) send(new GetPlanStatusIndexCommand(context, null, upid, null, null, false));
		StringBuilder mine = new StringBuilder();
		// Appends the status of every row that belongs to Ann, so one row gives "3" and none gives
		// "".
		for (PlanStatus row : rows) {
			if (row.getUuid().equals(ann.getUuid())) {
				mine.append(row.getStatus());
			}
		}
		return mine.toString();
	}

	/** Runs one of the app's commands in HttpService and returns its result. */
	private static Serializable send(Command<?> command) {
		// A one-element array lets the lambda store the result.
		final Bundle[] result = new Bundle[1];
		// The handler is on the main looper, so callbacks arrive only when Host.run pumps it.
		DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
		receiver.setReceiver((code, data) -> {
			// Only the finished status is kept; any other code leaves the result null, and the
			// assertion then fails with the command's class name.
			if (code == HttpService.STATUS_FINISHED) {
				result[0] = data;
			}
		});
		HttpService.request(RuntimeEnvironment.getApplication(), receiver, command);
		Host.run();
		assertNotNull(command.getClass().getSimpleName(), result[0]);
		return result[0].getSerializable(HttpService.EXTRA_RESULT);
	}
}
