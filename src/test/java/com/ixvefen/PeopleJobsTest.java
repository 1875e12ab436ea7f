package com.ixvefen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.widget.AddSocialNetworkView;
import com.facebook.TestAccount;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/** Profiles, account settings, follows and people search, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	/**
	 * Every test gets a new server on a new port, server settings pointing at it, a reset image
	 * loader and calendar provider, and a dropped database helper, so no user or plan carries over
	 * between tests.
	 */
	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	/**
	 * stopServer does nothing when no server is held.
	 */
	@After
	public void tearDown() throws Exception {
		Host.stopServer();
	}

	@Test
	public void profileShowsMineWithPlansBadgesAndStreamsAndAFriendsWithTheirPlans() throws Exception {
		// signUp goes through the app's own CreateAccountCommand; the returned user's uuid and
		// token become the X-Uuid and X-Token headers of every later Host.call made as that user.
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		CannonballUserData bob = Host.signUp("Bob", "Kim", "bob@example.com", "secret");
		// A follow in each direction makes Ann and Bob friends; the later tests show that a
		// one-way follow only reaches the other user as a request.
		follow(ann, bob);
		follow(bob, ann);
		plan(ann);
		plan(bob);
		plan(ann, 5);
		plan(bob, 40); // past her own profile's 30 days: only his profile fetches it
		// The app starts only after all server-side setup, so its first fetch already sees both
		// follows and all four plans.
		NewMainActivity main = start(ann);
		View profile = profileTab(main);

		assertEquals("1", text(profile, R.id.profile_user_friends_count_text_view));
		assertEquals("2", text(profile, R.id.profile_user_events_count_text_view));
		assertEquals(2, ((ViewGroup) profile.findViewById(R.id.calendar_month_container)).getChildCount()); // month title + one day tile
		assertEquals(1, ((ViewGroup) profile.findViewById(R.id.profile_badges_layout)).getChildCount()); // "First Plan"
		ListView recommended = profile.findViewById(R.id.recommended_list_view);
		assertEquals(8, recommended.getAdapter().getCount());
		// getView builds a new row, so the click goes through that row's own listener; Host.run
		// lets the resulting request finish before the toast is read.
		recommended.getAdapter().getView(0, null, recommended).findViewById(R.id.stream_button).performClick();
		Host.run();
		assertEquals("Stream Added", ShadowToast.getTextOfLatestToast());
		// Checked on the server rather than on the device: after the stream is added, Ann's friend
		// index counts two.
		assertEquals(2, Host.call(ann, "GET", "friends/index/id/" + ann.getUuid(), null, null).getInt("friendCount"));
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		profile = profileTab(main); // opened again: her plan in 5 days was stored by the first visit
		assertEquals("3", text(profile, R.id.profile_user_events_count_text_view));

		// Clicking the friends counter only records the request for FriendsActivity; Host.next
		// opens it with a parcel copy of the Intent.
		profile.findViewById(R.id.profile_user_friends_layout).performClick();
		FriendsActivity friends = (FriendsActivity) Host.next();
		ListView list = friends.findViewById(R.id.cannonball_friends_list);
		// Row 0 is Bob, Ann's only friend.
		list.getAdapter().getView(0, null, list).findViewById(R.id.event_view_members_list_item_body_layout).performClick();
		ProfileUserActivity bobs = (ProfileUserActivity) Host.next();
		// The profile lives in a fragment tagged profileFragmentTag inside ProfileUserActivity, so
		// its view comes from the fragment manager.
		View bobsProfile = bobs.getSupportFragmentManager().findFragmentByTag("profileFragmentTag").getView();
		assertEquals("Bob Kim", text(bobsProfile, R.id.action_bar_label));
		assertEquals(View.VISIBLE, bobsProfile.findViewById(R.id.action_bar_button_left).getVisibility()); // back
		assertEquals("2", text(bobsProfile, R.id.profile_user_events_count_text_view));
		assertEquals(4, ((ViewGroup) bobsProfile.findViewById(R.id.calendar_month_container)).getChildCount()); // two months, a day tile each
	}

	@Test
	public void followingsListUnfollowsAFriendAndAcceptsARequest() throws Exception {
		// Ann and Bob follow each other, while Cat only follows Ann and so stays a pending
		// request.
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		CannonballUserData bob = Host.signUp("Bob", "Kim", "bob@example.com", "secret");
		CannonballUserData cat = Host.signUp("Cat", "Ray", "cat@example.com", "secret");
		follow(ann, bob);
		follow(bob, ann);
		follow(cat, ann);
		// Settings are opened before Bob's plan exists, so the device's stored plans leave it out
		// and only the server has it.
		ProfileActivity settings = settings(start(ann));
		plan(bob); // after her app stored its plans: on the server only
		settings.findViewById(R.id.profile_settings_followings_button).performClick();
		Host.run();
		FriendsActivity friends = (FriendsActivity) Host.next();
		ListView list = friends.findViewById(R.id.cannonball_friends_list);
		// The pending request from Cat comes before the friend Bob.
		assertEquals(asList("Cat Ray", "Bob Kim"), names(list));
		list.getAdapter().getView(1, null, list).findViewById(R.id.event_view_members_list_item_body_layout).performClick();
		View bobsProfile = ((ProfileUserActivity) Host.next()).getSupportFragmentManager().findFragmentByTag("profileFragmentTag").getView();
		// The two values are joined into one string so that a failure reports both: Bob's profile
		// counts the server-only plan, and the no-events notice is hidden.
		assertEquals("1 " + View.GONE, text(bobsProfile, R.id.profile_user_events_count_text_view) + " " + bobsProfile.findViewById(R.id.activitiy_user_no_events).getVisibility());

		// Rows are rebuilt on each call, so button(list, 0) always hits whoever is first now;
		// after Cat is accepted, the order becomes Bob then Cat.
		button(list, 0).performClick(); // Cat's request: accept
		Host.run();
		assertEquals(asList("Bob Kim", "Cat Ray"), names(list));
		button(list, 0).performClick(); // Bob: unfollow
		Host.run();
		assertEquals(asList("Cat Ray"), names(list));
		// The server's friend list for Ann now holds Cat alone.
		assertEquals("[\"" + cat.getUuid() + "\"]", Host.call(ann, "GET", "friends/index/id/" + ann.getUuid(), null, null).getJSONArray("friends").toString());
		button(list, 0).performClick(); // Cat, just accepted and not stored on the device: unfollow
		Host.run();
		assertEquals(asList(), names(list));
		assertEquals("[]", Host.call(ann, "GET", "friends/index/id/" + ann.getUuid(), null, null).getJSONArray("friends").toString());
	}

	@Test
	public void requestsAreAcceptedOrIgnored() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		CannonballUserData bob = Host.signUp("Bob", "Kim", "bob@example.com", "secret");
		CannonballUserData cat = Host.signUp("Cat", "Ray", "cat@example.com", "secret");
		// Bob and Cat both ask to befriend Ann; she follows neither of them back.
		follow(bob, ann);
		follow(cat, ann);
		ProfileActivity settings = settings(start(ann));
		settings.findViewById(R.id.profile_settings_requests_button).performClick();
		Host.run();
		RequestsActivity requests = (RequestsActivity) Host.next();
		ListView list = requests.findViewById(R.id.cannonball_friends_list);
		assertEquals(asList("Bob Kim", "Cat Ray"), names(list));

		// Once Bob is accepted he leaves the requests list, which puts Cat at position 0.
		button(list, 0).performClick(); // Bob: accept
		Host.run();
		// The secondary button is the ignore button, and the test checks that it is shown on a
		// request row.
		View ignore = list.getAdapter().getView(0, null, list).findViewById(R.id.event_view_members_list_item_secondary_btn);
		assertEquals(View.VISIBLE, ignore.getVisibility());
		ignore.performClick(); // Cat: ignore
		Host.run();
		assertEquals(asList(), names(list));
		// Only Bob is a friend and no requests are left, so ignoring Cat removed her request
		// without befriending her.
		JSONObject index = Host.call(ann, "GET", "friends/index/id/" + ann.getUuid(), null, null);
		assertEquals("[\"" + bob.getUuid() + "\"]", index.getJSONArray("friends").toString());
		assertEquals("[]", index.getJSONArray("requests").toString());
	}

	@Test
	public void editProfileChangesNameEmailPhoneAndPhotoOnServerAndLocally() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		plan(ann); // so that the feed stores her as a local user
		View profile = profileTab(start(ann));
		// The edit screen opens with her current details filled in.
		profile.findViewById(R.id.profile_edit_button).performClick();
		ProfileChangeActivity edit = (ProfileChangeActivity) Host.next();
		assertEquals("Ann", text(edit, R.id.registration_firstname));
		// The ten-digit phone comes back from the server as 15551234567, with a 1 put in front, as
		// the assertion below shows.
		fill(edit, "Anna", "Lee-Park", "anna@example.com", "5551234567");
		// The photo button opens a chooser dialog, and its positive button picks the camera.
		edit.findViewById(R.id.registration_add_photo_button).performClick();
		Host.run();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // camera
		Host.run();
		// The camera Intent is only recorded, since no camera app exists here. The test itself
		// writes a 40 by 30 JPEG to the EXTRA_OUTPUT path and then returns RESULT_OK with no data,
		// as a camera that saved to that uri would.
		Intent camera = shadowOf(edit).getNextStartedActivity();
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		edit.findViewById(R.id.new_account_confirm_button).performClick();
		Host.run();

		assertEquals(edit.getString(R.string.profile_change_success_toast), ShadowToast.getTextOfLatestToast());
		// The query is part of the path, and a null key sends no body.
		JSONObject onServer = Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user");
		assertEquals("Anna Lee-Park anna@example.com 15551234567", onServer.getString("firstname") + " " + onServer.getString("lastname")
				+ " " + onServer.getString("email") + " " + onServer.getString("mobilenum"));
		String photo = onServer.getString("photo");
		assertFalse(photo.isEmpty()); // the uploaded image's address
		// The logged-in user kept by LoginManager takes the same name, email and photo address as
		// the server.
		CannonballUserData stored = LoginManager.getInstance().getCurrentUserData();
		assertEquals("Anna anna@example.com " + photo, stored.getFirstName() + " " + stored.getEmail() + " " + stored.getPhoto());
		// This reads the local database row; releaseHelper balances ORMLite's reference count
		// taken by getHelper.
		CannonballUserData local = OpenHelperManager.getHelper(edit, DatabaseHelper.class).getUserDao().queryBuilder().where().eq("uuid", ann.getUuid()).queryForFirst();
		OpenHelperManager.releaseHelper();
		assertEquals("Anna Lee-Park", local.getFirstName() + " " + local.getLastName());

		profile.findViewById(R.id.profile_edit_button).performClick(); // reopened: the saved phone, saved again as it is
		ProfileChangeActivity again = (ProfileChangeActivity) Host.next();
		assertEquals("5551234567", text(again, R.id.registration_phone));
		// Resetting the toasts makes shownToastCount count only the second save: exactly one
		// toast, the success one.
		ShadowToast.reset();
		again.findViewById(R.id.new_account_confirm_button).performClick();
		Host.run();
		assertEquals("1 " + again.getString(R.string.profile_change_success_toast), ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editProfileRefusesEmptyFieldsABadEmailAndABadPhone() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		profileTab(start(ann)).findViewById(R.id.profile_edit_button).performClick();
		ProfileChangeActivity edit = (ProfileChangeActivity) Host.next();
		// Each case has exactly one bad field. A last name of a single space counts as empty, and
		// a nine-digit phone or one with dashes is rejected.
		String[][] cases = {
				{"", "Lee", "ann@example.com", "5551234567", edit.getString(R.string.profile_change_info_first_empty_toast)},
				{"Ann", " ", "ann@example.com", "5551234567", edit.getString(R.string.profile_change_info_last_empty_toast)},
				{"Ann", "Lee", "", "5551234567", edit.getString(R.string.profile_change_info_email_empty_toast)},
				{"Ann", "Lee", "ann@example", "5551234567", edit.getString(R.string.invalid_mail_toast)},
				{"Ann", "Lee", "ann@example.com", "555123456", edit.getString(R.string.invalid_phone_number)},
				{"Ann", "Lee", "ann@example.com", "555-123-45", edit.getString(R.string.invalid_phone_number)}};
		// The same screen is used for every case; fill rewrites all four fields, so earlier cases
		// leave nothing behind.
		for (String[] c : cases) {
			fill(edit, c[0], c[1], c[2], c[3]);
			edit.findViewById(R.id.new_account_confirm_button).performClick();
			Host.run();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// The phone on the server is still empty, so none of the cases was saved.
		assertEquals("", Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user").getString("mobilenum"));
	}

	@Test
	public void changedPasswordIsTheOneTheNextLogInTakes() {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		ProfileActivity settings = settings(start(ann));
		settings.findViewById(R.id.profile_settings_password_button).performClick();
		EditPasswordActivity password = (EditPasswordActivity) Host.next();
		// passwords clicks confirm but does not run the host; Host.run then lets the change reach
		// the server.
		passwords(password, "secret", "n3w-secret", "n3w-secret");
		Host.run();
		assertEquals(password.getString(R.string.profile_change_success_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(password.isFinishing());

		// Logging out asks for confirmation; the positive button carries it out, and the app then
		// asks for the signed-out screen.
		settings.findViewById(R.id.profile_settings_logout_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run();
		UnregisteredUserActivity signIn = (UnregisteredUserActivity) Host.next();
		((ViewGroup) signIn.findViewById(R.id.login_form)).getChildAt(1).performClick(); // "log in"
		LoginActivity login = (LoginActivity) Host.next();
		((EditText) login.findViewById(R.id.login_user)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		// The old password is refused now, so only the new one is stored on the server.
		login.findViewById(R.id.login_do_button).performClick();
		Host.run();
		assertEquals(login.getString(R.string.invalid_login_or_password_dialog_text), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_password)).setText("n3w-secret");
		login.findViewById(R.id.login_do_button).performClick();
		Host.run();
		// The second login succeeds as Ann's own account.
		assertEquals(ann.getUuid(), LoginManager.getInstance().getCurrentUserData().getUuid());
	}

	@Test
	public void passwordChangeNeedsCurrentAndNewAndAMatchingConfirmation() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		settings(start(ann)).findViewById(R.id.profile_settings_password_button).performClick();
		EditPasswordActivity password = (EditPasswordActivity) Host.next();
		// A current password of one space counts as empty, and the third case's confirmation
		// differs by one letter.
		String[][] cases = {
				{" ", "n3w", "n3w", password.getString(R.string.profile_change_password_current_empty_toast)},
				{"secret", "", "", password.getString(R.string.profile_change_password_new_empty_toast)},
				{"secret", "n3w", "new", password.getString(R.string.profile_change_password_confirm_isnt_correct_toast)}};
		for (String[] c : cases) {
			passwords(password, c[0], c[1], c[2]);
			Host.run();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// After three refusals the screen is still open.
		assertFalse(password.isFinishing());
	}

	@Test
	public void facebookAndTwitterAreLinkedAndUnlinkedByTheirSwitches() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		settings(start(ann)).findViewById(R.id.profile_settings_networks_button).performClick();
		ProfileSocialActivity social = (ProfileSocialActivity) Host.next();
		Switch facebook = ((AddSocialNetworkView) social.findViewById(R.id.profile_social_add_facebook)).getSharePlansSwitch();
		Switch twitter = ((AddSocialNetworkView) social.findViewById(R.id.profile_social_add_twitter)).getSharePlansSwitch();
		// Switching Facebook on stores TestAccount's id and token on the server as fbid and
		// fbtoken.
		facebook.performClick();
		Host.run();
		JSONObject onServer = Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user");
		assertEquals(TestAccount.id() + " " + TestAccount.token(), onServer.getString("fbid") + " " + onServer.getString("fbtoken"));
		twitter.performClick();
		Host.run();
		onServer = Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user");
		// The Twitter token has no fixed value here, so the test only checks that one was saved
		// and then that the same one was stored on the device.
		assertFalse(onServer.getString("twtoken").isEmpty());
		CannonballUserData stored = LoginManager.getInstance().getCurrentUserData();
		assertEquals(ann.getUuid() + " " + TestAccount.id() + " " + onServer.getString("twtoken"), stored.getUuid() + " " + stored.getFbid() + " " + stored.getTwtoken());
		// A default of false means a missing key fails this check.
		assertTrue(App.getAppSettings().getBoolean("share_fb", false) && App.getAppSettings().getBoolean("share_tw", false));

		// A second click on each switch unlinks that network, emptying its tokens on the server
		// and the device.
		facebook.performClick();
		Host.run();
		twitter.performClick();
		Host.run();
		onServer = Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user");
		assertEquals("", onServer.getString("fbtoken") + onServer.getString("twtoken"));
		stored = LoginManager.getInstance().getCurrentUserData();
		assertEquals("", stored.getFbtoken() + stored.getTwtoken());
		// A default of true means a missing key fails here too, so both flags must have been
		// written as false.
		assertFalse(App.getAppSettings().getBoolean("share_fb", true) || App.getAppSettings().getBoolean("share_tw", true));
	}

	@Test
	public void peopleFoundByNameAreFollowed() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		CannonballUserData bob = Host.signUp("Bob", "Kim", "bob@example.com", "secret");
		start(ann);
		// The add-friends screen is launched directly with an empty Intent once Ann is logged in.
		AddFriendsActivity add = Host.launch(AddFriendsActivity.class, new Intent());
		// The lowercase query finds Bob Kim.
		search(add, "bob");
		ListView list = add.findViewById(R.id.contact_picker_fragment_list);
		assertEquals(asList("Bob Kim"), names(list));
		button(list, 0).performClick();
		Host.run();
		// The follow arrives at Bob as a request from Ann.
		assertEquals("[\"" + ann.getUuid() + "\"]", Host.call(bob, "GET", "friends/index/id/" + bob.getUuid(), null, null).getJSONArray("requests").toString());
	}

	@Test
	public void peopleSearchRefusesABlankOrShortQuery() {
		start(Host.signUp("Ann", "Lee", "ann@example.com", "secret"));
		AddFriendsActivity add = Host.launch(AddFriendsActivity.class, new Intent());
		// A blank query and a query of two characters are refused with different toasts; the
		// second toast carries the minimum length 3.
		search(add, "   ");
		assertEquals(add.getString(R.string.search_friends_wrong_query_text), ShadowToast.getTextOfLatestToast());
		search(add, "bo");
		assertEquals(add.getString(R.string.search_friends_fragment_length_error_toast, 3), ShadowToast.getTextOfLatestToast());
	}

	/** Logs in through the stored login and starts the app as the launcher does; returns the main screen. */
	private static NewMainActivity start(CannonballUserData user) {
		// Storing the login first lets SplashActivity find a logged-in user and ask for
		// NewMainActivity, which Host.next then opens.
		LoginManager.storeLoginData(user);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return (NewMainActivity) Host.next();
	}

	/** Opens the PROFILE tab and returns its view. */
	private static View profileTab(NewMainActivity main) {
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(4); // what a tap on the tab does (Robolectric keeps tab indicators out of the TabWidget)
		Host.run();
		return main.getSupportFragmentManager().findFragmentByTag("tab_5").getView();
	}

	/** The PROFILE tab's settings button: the settings list. */
	private static ProfileActivity settings(NewMainActivity main) {
		// The right action bar button on the profile tab asks for the settings screen.
		profileTab(main).findViewById(R.id.action_bar_button_right_layout).performClick();
		return (ProfileActivity) Host.next();
	}

	/**
	 * Names in adapter order, each read from a newly built row, so the list reflects the adapter's
	 * current data.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.event_view_members_list_item_name_text));
		}
		return names;
	}

	/** The row's own button. */
	private static View button(ListView list, int position) {
		// The same button accepts, unfollows or follows, depending on the row, as the tests use
		// it.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.event_view_members_list_item_invite_btn);
	}

	/** Types the query and presses the keyboard's action key. */
	private static void search(AddFriendsActivity add, String query) {
		EditText box = add.findViewById(R.id.contact_picker_fragment_search_edit);
		box.setText(query);
		// Calling onEditorAction with the search action fires the box's editor listener just as
		// the keyboard key would, and Host.run lets the search request finish.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.run();
	}

	/**
	 * Callers run the host themselves, so they can check the toast after each attempt.
	 */
	private static void passwords(EditPasswordActivity screen, String current, String changed, String confirmation) {
		((EditText) screen.findViewById(R.id.activity_edit_password_current_edit)).setText(current);
		((EditText) screen.findViewById(R.id.activity_edit_password_new_edit)).setText(changed);
		((EditText) screen.findViewById(R.id.activity_edit_password_confirm_edit)).setText(confirmation);
		screen.findViewById(R.id.change_password_confirm_button).performClick();
	}

	/**
	 * Only fills the fields; callers press confirm.
	 */
	private static void fill(ProfileChangeActivity edit, String first, String last, String email, String phone) {
		((EditText) edit.findViewById(R.id.registration_firstname)).setText(first);
		((EditText) edit.findViewById(R.id.registration_lastname)).setText(last);
		((EditText) edit.findViewById(R.id.registration_email)).setText(email);
		((EditText) edit.findViewById(R.id.registration_phone)).setText(phone);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** {@code from} follows (or asks to befriend) {@code to}: the other user's part of the scene, from their device. */
	private static void follow(CannonballUserData from, CannonballUserData to) throws Exception {
		// A POST to friends with the form field uuid set to the target user.
		Host.call(from, "POST", "friends", "uuid", to.getUuid());
	}

	/** A plan of the user's starting tomorrow, made from their device. */
	private static void plan(CannonballUserData user) throws Exception {
		plan(user, 1);
	}

	/** A plan of the user's starting in that many days, made from their device. */
	private static void plan(CannonballUserData user, int days) throws Exception {
		// Seconds since the epoch; for 40 days the offset is 40 × 24 × 3600 = 3,456,000 seconds,
		// and the plan ends one hour after it starts.
		long start = System.currentTimeMillis() / 1000 + days * 24 * 3600;
		JSONObject plan = new JSONObject().put("aid", 1).put("vid", 1).put("startDate", start).put("endDate", start + 3600);
		// The plan's JSON text is sent as the form field plan.
		Host.call(user, "POST", "plans", "plan", plan.toString());
	}
}
