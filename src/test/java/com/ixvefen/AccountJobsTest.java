/*
 * Robolectric tests that walk the account screens end to end against a StubServer. Each test
 * creates server data directly, clicks through the sign-in, log-in, sign-up, onboarding, settings
 * and server-address screens, and then checks the result on the server, in the local database, in
 * preferences and in toasts or dialogs. Host holds the server in its server field. setUp starts it
 * and tearDown stops it. After each click whose work must finish before results are read, the
 * tests call Host.run, and they read the next screen started with Host.next.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.apiv2.PutTimezoneCommand;
import com.ixvefen.util.Settings;
import com.facebook.TestAccount;
import com.j256.ormlite.android.apptools.OpenHelperManager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;
import java.util.function.Function;

import server.StubServer;

/** Sign-up, onboarding, log-in (e-mail and Facebook), password link, shared links, log-out, server address. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * JUnit builds a new instance for each test, so this holds the default zone as it was before
	 * that test; tearDown puts it back after tests that change it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// A server is started before every test and stopped in tearDown.
		Host.startServer();
		// The user's answers to the permission requests the sign-in screens make.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
	}

	@After
	public void tearDown() throws Exception {
		// The zone is restored before the server stops, so a failure in stopServer still leaves
		// the default zone right for the next test.
		TimeZone.setDefault(zone);
		Host.stopServer();
	}

	@Test
	public void logInWithEmailSendsTimezoneStoresPlansAndOpensMainScreen() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the device's zone: an id without '/'
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		// The plan is made on the server before log-in, so its later presence in the local
		// database can only come from the log-in download.
		String upid = newPlan(ann);

		UnregisteredUserActivity signIn = start();
		LoginActivity login = (LoginActivity) open(signIn, 1);
		((EditText) login.findViewById(R.id.login_user)).setText(" ann@example.com ");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		// The user field holds the address with spaces on both sides. The log-in still succeeding
		// shows the app trims them.
		login.findViewById(R.id.login_do_button).performClick();
		Host.run();
		// The log-in screen has finished with its result. It must be handed back to the sign-in
		// screen, which only then opens the main screen.
		returnResult(signIn, login);

		assertEquals(NewMainActivity.class, Host.next().getClass());
		assertEquals(ann.getUuid(), LoginManager.getInstance().getCurrentUserData().getUuid());
		// The server now has the zone id set as the default above, which the log-in sent.
		assertEquals("UTC", Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user").getString("timezone"));
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// Exactly one stored row matches the plan's id, so the log-in stored it once.
		assertEquals(1, db.getEventDao().queryForEq(EventData.EID, upid).size());
		// Releases the helper taken just above; the two calls must stay paired.
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void logInWithCalendarDeniedOpensMainScreenAndTheSharedPlan() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		String upid = newPlan(ann);
		// An empty calendar row gives a calendar id whose sync setting is checked at the end.
		Uri calendar = RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, new ContentValues());
		// setUp granted calendar access, so it is withdrawn here to make the app ask for it during
		// log-in.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);

		// The app starts from a shared plan link before anyone is logged in. The plan must still
		// open once log-in is done.
		Host.launch(SplashActivity.class, link("http://www.plans.example/v2/?plan=" + upid));
		UnregisteredUserActivity signIn = (UnregisteredUserActivity) Host.next();
		LoginActivity login = (LoginActivity) open(signIn, 1);
		((EditText) login.findViewById(R.id.login_user)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_do_button).performClick();
		Host.run();
		returnResult(signIn, login);
		assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(signIn).getLastRequestedPermission().requestedPermissions[0]);
		// The test answers the permission request as a user refusing it.
		signIn.onRequestPermissionsResult(UnregisteredUserActivity.LOGIN_REQUEST_CODE, new String[]{Manifest.permission.READ_CALENDAR},
				new int[]{PackageManager.PERMISSION_DENIED});

		assertEquals("Your calendar won't be used", ShadowToast.getTextOfLatestToast());
		assertEquals(NewMainActivity.class, Host.next().getClass());
		assertTrue(signIn.isFinishing());
		// The main screen is started first, then the plan screen carrying the linked plan.
		assertEquals(upid, ((EventData) Host.next().getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
		// After the refusal, the inserted calendar is not marked as synced.
		assertFalse(new Settings(signIn).isCalendarSynced((int) ContentUris.parseId(calendar)));
	}

	@Test
	public void logInChecksFieldsAndServerAnswer() {
		Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		LoginActivity login = (LoginActivity) open(start(), 1);
		EditText user = login.findViewById(R.id.login_user), pass = login.findViewById(R.id.login_password);
		// With both fields empty, the user-field check fires first. Each step below fixes the
		// previous error to reach the next check.
		login.findViewById(R.id.login_do_button).performClick();
		assertEquals(login.getString(R.string.login_login_is_not_set_toast), ShadowToast.getTextOfLatestToast());
		user.setText("ann@example.com");
		login.findViewById(R.id.login_do_button).performClick();
		assertEquals(login.getString(R.string.login_pass_is_not_set_toast), ShadowToast.getTextOfLatestToast());
		pass.setText("wrong");
		login.findViewById(R.id.login_do_button).performClick();
		// Only a wrong password reaches the server, so Host.run is needed before its answer shows
		// as a toast.
		Host.run();
		assertEquals(login.getString(R.string.invalid_login_or_password_dialog_text), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// The failed attempt leaves the screen open and stores no log-in.
		assertFalse(LoginManager.getInstance().checkLoggedIn());
	}

	@Test
	public void logInGoesOnWhenTheScreenIsRotatedWhileTheAnswerIsOnItsWay() {
		Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		UnregisteredUserActivity signIn = start();
		((ViewGroup) signIn.findViewById(R.id.login_form)).getChildAt(1).performClick();
		Host.run();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, Host.copy(shadowOf(signIn).getNextStartedActivity())).setup();
		((EditText) login.get().findViewById(R.id.login_user)).setText("ann@example.com");
		((EditText) login.get().findViewById(R.id.login_password)).setText("secret");
		login.get().findViewById(R.id.login_do_button).performClick();
		// The screen is recreated after the click but before Host.run, so the server's answer
		// arrives while the new instance is live. login.get() then returns that new instance.
		login.recreate();
		Host.run();
		assertTrue(login.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		assertTrue(LoginManager.getInstance().checkLoggedIn());
	}

	@Test
	public void forgotPasswordAndTermsOpenConfiguredAddressesOutsideTheApp() {
		UnregisteredUserActivity signIn = start();
		LoginActivity login = (LoginActivity) open(signIn, 1);
		login.findViewById(R.id.login_forgot_pass_textview).performClick();
		// The forgot-password link leaves the app for the configured address.
		assertOpensOutsideTheApp(shadowOf(login).getNextStartedActivity(), login.getString(R.string.forgot_password_link_uri));
		RegistrationActivity registration = (RegistrationActivity) open(signIn, 2);
		TextView terms = registration.findViewById(R.id.terms_of_service_text);
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		assertOpensOutsideTheApp(shadowOf(registration).getNextStartedActivity(), registration.getString(R.string.term_of_service_link_uri));
	}

	@Test
	public void signUpWithEmailAndGalleryPhotoOpensWelcomeScreen() throws Exception {
		// The negative button is the gallery. The fake gallery checks that it got a pick request
		// and returns a file Uri to a fresh JPEG.
		RegistrationActivity registration = signUpWithPhoto(AlertDialog.BUTTON_NEGATIVE, pick -> {
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			return new Intent().setData(Uri.fromFile(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"))));
		});

		assertEquals(registration.getString(R.string.registration_success_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
		Activity welcome = Host.next();
		assertEquals(WelcomeScreen.class, welcome.getClass());
		assertEquals("ACTION_REGISTRATION", welcome.getIntent().getAction());
		assertEquals("ann@example.com", LoginManager.getInstance().getCurrentUserData().getEmail());
		assertPhotoStored();
	}

	@Test
	public void signUpWithCameraPhotoUploadsIt() throws Exception {
		// The positive button is the camera. Like a camera app given an output Uri, the fake
		// writes the photo to that path and returns no data.
		signUpWithPhoto(AlertDialog.BUTTON_POSITIVE, shot -> {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
			jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			return null;
		});
		assertEquals(WelcomeScreen.class, Host.next().getClass());
		assertPhotoStored();
	}

	@Test
	public void signUpChecksFieldsTermsAndDuplicateEmail() {
		Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		RegistrationActivity registration = (RegistrationActivity) open(start(), 2);
		// An empty last name triggers the general fill-all-fields message.
		fill(registration, "Bob", "", "bob@example.com", "secret", "");
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		assertEquals(registration.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
		// A first name of one space passes the fill-all-fields check but fails the first-name
		// check.
		fill(registration, " ", "Ray", "bob@example.com", "secret", "");
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		assertEquals(registration.getString(R.string.registration_first_name_is_not_set_toast), ShadowToast.getTextOfLatestToast());
		// An address without a dot after the at sign is rejected.
		fill(registration, "Bob", "Ray", "bob@example", "secret", "");
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		assertEquals(registration.getString(R.string.invalid_mail_toast), ShadowToast.getTextOfLatestToast());
		// A phone number with dashes is rejected, while the ten plain digits used in
		// signUpWithPhoto are accepted.
		fill(registration, "Bob", "Ray", "bob@example.com", "secret", "555-123-4567");
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		assertEquals(registration.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
		// The e-mail is already taken, but with the terms unchecked the terms message comes first
		// and nothing reaches the server.
		fill(registration, "Bob", "Ray", "ann@example.com", "secret", "");
		((CheckBox) registration.findViewById(R.id.terms_of_service_checkbox)).setChecked(false);
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		assertEquals(registration.getString(R.string.invalid_mail_terms), ShadowToast.getTextOfLatestToast());
		((CheckBox) registration.findViewById(R.id.terms_of_service_checkbox)).setChecked(true);
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		Host.run();
		// The duplicate address comes back from the server and is shown in a dialog, not a toast.
		assertEquals(registration.getString(R.string.duplicate_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(registration.isFinishing());
		assertFalse(LoginManager.getInstance().checkLoggedIn());
	}

	@Test
	public void onboardingSendsInterestsFollowsDefaultAndRecommendedStreamsLoadsPlansAndShowsPopupOnce() throws Exception {
		CannonballUserData bob = Host.signUp("Bob", "Ray", "bob@example.com", "secret");
		// Another user's stream tagged news exists before sign-up, so it can be recommended during
		// onboarding.
		String brief = newStream(bob, "Daily Brief", "news");
		WelcomeScreen welcome = register();
		ListView streams = welcome.findViewById(R.id.intro_streams_listview);
		// Only two of the first three rows are chosen at first, which is below the minimum of
		// three.
		for (int i = 0; i < 2; i++) {
			streams.getChildAt(i).performClick();
		}
		welcome.findViewById(R.id.intro_next).performClick();
		assertEquals("Please, select at least 3 streams", ShadowToast.getTextOfLatestToast());
		streams.getChildAt(2).performClick();
		welcome.findViewById(R.id.intro_next).performClick();
		Host.run();

		NewMainActivity main = (NewMainActivity) Host.next();
		// The main screen is the last screen started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Onboarding Dialog"));
		CannonballUserData ann = LoginManager.getInstance().getCurrentUserData();
		JSONArray friends = Host.call(ann, "GET", "friends/index?id=" + ann.getUuid(), null, null).getJSONArray("friends");
		assertEquals(9, friends.length()); // the 8 default streams and the one recommended for "news"
		assertTrue(friends.toString().contains(brief));
		// The server keeps her interests (Life, News, Entertainment): its recommendations put a stream of one of them first.
		newStream(bob, "Fairway", "golf");
		String nightOut = newStream(bob, "Night Out", "entertainment");
		assertEquals(nightOut, Host.call(ann, "GET", "users/index/recommended/me", null, null).getJSONArray("users").getJSONObject(0).getString("uuid"));
		main = Host.launch(NewMainActivity.class, new Intent());
		// A fresh main screen no longer shows the popup, so it appears only once.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Onboarding Dialog"));
	}

	@Test
	public void facebookLogInOfKnownAccountOpensMainScreenOnce() {
		// The account is made with the test account's address, so the social log-in matches an
		// existing user.
		Host.signUp("Test", "User", TestAccount.email(), "secret");
		UnregisteredUserActivity signIn = start();
		// Button 0 logs a known account straight in, so open() returns the main screen with no
		// screen in between.
		assertEquals(NewMainActivity.class, open(signIn, 0).getClass());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(signIn.isFinishing());
		assertEquals(TestAccount.id(), LoginManager.getInstance().getCurrentUserData().getFbid());
	}

	@Test
	public void facebookLogInOfUnknownAccountOpensPrefilledSignUp() throws Exception {
		// For an unknown account, the same button opens sign-up instead, with name and address
		// filled from the test account.
		RegistrationActivity registration = (RegistrationActivity) open(start(), 0);
		assertEquals(TestAccount.name(), ((EditText) registration.findViewById(R.id.registration_firstname)).getText().toString());
		assertEquals(TestAccount.email(), ((EditText) registration.findViewById(R.id.registration_email)).getText().toString());
		((EditText) registration.findViewById(R.id.registration_lastname)).setText("User");
		((EditText) registration.findViewById(R.id.registration_password)).setText("secret");
		((CheckBox) registration.findViewById(R.id.terms_of_service_checkbox)).setChecked(true);
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		Host.run();

		assertEquals(WelcomeScreen.class, Host.next().getClass());
		CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
		// The server stores the test account's id on the new user.
		assertEquals(TestAccount.id(), Host.call(user, "GET", "users?id=" + user.getUuid(), null, null).getJSONObject("user").getString("fbid"));
	}

	@Test
	public void sharedProfileAndPlanLinksOpenTheirScreens() throws Exception {
		CannonballUserData bob = Host.signUp("Bob", "Ray", "bob@example.com", "secret");
		String upid = newPlan(bob);
		// The second user is stored as logged in without any screens, so links open content rather
		// than the sign-in screen.
		LoginManager.storeLoginData(Host.signUp("Ann", "Lee", "ann@example.com", "secret"));

		Activity profile = openLink("https://www.plans.example/v2/#profile=" + bob.getUuid());
		assertEquals(ProfileUserActivity.class, profile.getClass());
		assertEquals(bob.getUuid(), ((FriendUserData) profile.getIntent().getSerializableExtra("EXTRA_USER")).getUuid());
		// The links the app sends in invitations: from a new plan's SMS and from the contact picker.
		for (String link : new String[]{"https://www.plans.example/v2/#plan=", "https://www.planner.example/v2/#plan=",
				"http://www.plans.example/v2/?plan=", "https://www.planner.example/v2/?plan="}) {
			// Each form of the link, whether fragment or query, on either host and over http or
			// https, must open the same plan.
			Activity plan = openLink(link + upid);
			assertEquals(EventViewActivity.class, plan.getClass());
			assertEquals(upid, ((EventData) plan.getIntent().getSerializableExtra("EXTRA_EVENT_DATA")).getEid());
		}
	}

	@Test
	public void logOutSignsOffClearsLocalDataAndReturnsToSignIn() throws Exception {
		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		newPlan(ann);
		LoginManager.storeLoginData(ann);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NewMainActivity main = (NewMainActivity) Host.next();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4); // a tap on PROFILE (Robolectric keeps no tab views)
		Host.run();
		main.getSupportFragmentManager().findFragmentByTag("tab_5").getView().findViewById(R.id.action_bar_button_right_layout).performClick();
		// The right action-bar button of the profile tab opens the settings screen.
		ProfileActivity settings = (ProfileActivity) Host.next();
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// One plan is stored before log-out, so the zero count afterwards shows log-out deleted
		// it.
		assertEquals(1, db.getEventDao().countOf());
		settings.findViewById(R.id.profile_settings_logout_button).performClick();
		// Log-out asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run();

		assertEquals(UnregisteredUserActivity.class, Host.next().getClass());
		assertFalse(LoginManager.getInstance().checkLoggedIn());
		// The logged-out user's credentials no longer pass the server's check.
		assertFalse(Host.call(ann, "POST", "account/self/", null, null).getBoolean("success"));
		assertEquals(0, db.getEventDao().countOf());
		OpenHelperManager.releaseHelper();
		// The default preferences file is emptied as well.
		assertTrue(main.getSharedPreferences("default", 0).getAll().isEmpty());
		// Starting the app again lands on the sign-in screen.
		assertEquals(UnregisteredUserActivity.class, start().getClass());
	}

	@Test
	public void changedServerAddressTakesTheNextRequests() throws Exception {
		StubServer other = StubServer.start(0);
		ChangeServerAddress screen = Host.launch(ChangeServerAddress.class, new Intent());
		((EditText) screen.findViewById(R.id.login_address)).setText(other.baseUrl());
		((EditText) screen.findViewById(R.id.normal_address)).setText(other.baseUrl());
		screen.findViewById(R.id.save_address).performClick();
		assertTrue(screen.isFinishing());
		// The first server is stopped and the second one stored in Host.server, so later Host
		// calls and tearDown use the new one.
		Host.stopServer();
		Host.server = other;

		CannonballUserData ann = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		LoginManager.storeLoginData(ann);
		// The command runs on the test thread and sends the zone to the address saved above.
		assertTrue(new PutTimezoneCommand(RuntimeEnvironment.getApplication(), "Europe/Paris").execute(null));
		assertEquals("Europe/Paris", Host.call(ann, "GET", "users?id=" + ann.getUuid(), null, null).getJSONObject("user").getString("timezone"));
	}

	@Test
	public void changeServerAddressSavesDefaultsForEmptyFields() {
		ChangeServerAddress screen = Host.launch(ChangeServerAddress.class, new Intent());
		((EditText) screen.findViewById(R.id.login_address)).setText("");
		((EditText) screen.findViewById(R.id.normal_address)).setText("");
		screen.findViewById(R.id.save_address).performClick();
		SharedPreferences prefs = screen.getSharedPreferences(ChangeServerAddress.SERVER_PREFS, 0);
		// Empty fields are saved as built-in default addresses for both keys, not as empty
		// strings.
		assertEquals("https://api.service.example/", prefs.getString("login", null));
		assertEquals("https://apiv2.service.example/", prefs.getString("normal", null));
	}

	// ---- helpers

	/** The app's start with no saved log-in: the sign-in screen. */
	private static UnregisteredUserActivity start() {
		// With no saved log-in, the splash screen goes on to the sign-in screen.
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return (UnregisteredUserActivity) Host.next();
	}

	/** Opens a link as the host does (to the screen the manifest routes it to): the screen the app then shows over its main screen. */
	private static Activity openLink(String link) {
		Host.launch(SplashActivity.class, link(link));
		assertEquals(NewMainActivity.class, Host.next().getClass());
		// The main screen comes first, so the screen returned is the one the link asks for.
		return Host.next();
	}

	/** A link as a browser hands it on, checked to reach the splash screen through the manifest. */
	private static Intent link(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// The link must resolve to the splash screen through the manifest's filters; otherwise the
		// test would bypass them.
		assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return view;
	}

	/** An address the app opens: a VIEW of it that no screen of the app takes (a browser does). */
	private static void assertOpensOutsideTheApp(Intent view, String address) {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(address), view.getData());
		// No activity of the app accepts this VIEW with default matching, so only an outside app
		// can open it.
		assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY));
	}

	/** Clicks the sign-in screen's button at {@code index} (0 Facebook, 1 log in, 2 sign up) and opens the screen it asks for. */
	private static Activity open(UnregisteredUserActivity signIn, int index) {
		((ViewGroup) signIn.findViewById(R.id.login_form)).getChildAt(index).performClick();
		// The click's work must run before the started screen can be read.
		Host.run();
		return Host.next();
	}

	/** Signs up Ann through the sign-up screen, without a photo: the onboarding screen it opens. */
	private static WelcomeScreen register() {
		RegistrationActivity registration = (RegistrationActivity) open(start(), 2);
		fill(registration, "Ann", "Lee", "ann@example.com", "secret", "");
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		Host.run();
		return (WelcomeScreen) Host.next();
	}

	/**
	 * Always checks the terms box; tests that need it unchecked clear it afterwards.
	 */
	private static void fill(RegistrationActivity registration, String first, String last, String email, String password, String phone) {
		((EditText) registration.findViewById(R.id.registration_firstname)).setText(first);
		((EditText) registration.findViewById(R.id.registration_lastname)).setText(last);
		((EditText) registration.findViewById(R.id.registration_email)).setText(email);
		((EditText) registration.findViewById(R.id.registration_password)).setText(password);
		((EditText) registration.findViewById(R.id.registration_phone)).setText(phone);
		((CheckBox) registration.findViewById(R.id.terms_of_service_checkbox)).setChecked(true);
	}

	/**
	 * Fills in the sign-up form, adds a photo through the dialog's camera (positive) or gallery (negative)
	 * button, with {@code pictureApp} answering the app's request as the camera or gallery app would, and sends it.
	 */
	private static RegistrationActivity signUpWithPhoto(int button, Function<Intent, Intent> pictureApp) {
		// Camera and storage access are granted so that neither photo source stops at a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		RegistrationActivity registration = (RegistrationActivity) open(start(), 2);
		fill(registration, "Ann", "Lee", "ann@example.com", "secret", "5551234567");
		registration.findViewById(R.id.registration_add_photo_button).performClick();
		// Clicking add-photo shows a dialog, and this presses its camera or gallery button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.run();
		Intent request = shadowOf(registration).getNextStartedActivityForResult().intent;
		// The request the app started is answered with the Intent from pictureApp, which is null
		// in the camera case.
		shadowOf(registration).receiveResult(request, Activity.RESULT_OK, pictureApp.apply(request));
		registration.findViewById(R.id.new_account_confirm_button).performClick();
		Host.run();
		return registration;
	}

	private static File jpeg(File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			// Writes a blank 300 by 200 image as a JPEG at quality 90.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			// Rethrown unchecked so the lambdas passed as Function can call jpeg.
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/** The logged-in user's photo on the server is an object the app put in the S3 stand-in. */
	private static void assertPhotoStored() throws Exception {
		CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
		String photo = Host.call(user, "GET", "users?id=" + user.getUuid(), null, null).getJSONObject("user").getString("photo");
		// The object's address joins the server's storage address, the bucket name and the last
		// path segment of the photo URL. For example, a photo ending in /abc.jpg gives
		// bucket/abc.jpg.
		URL stored = new URL(Host.server.s3Url() + "/" + RuntimeEnvironment.getApplication().getString(R.string.s3_bucket) + photo.substring(photo.lastIndexOf('/')));
		// A response code of 200 shows the stored object exists.
		assertEquals(200, ((HttpURLConnection) stored.openConnection()).getResponseCode());
	}

	/** Hands a finished screen's result back to the screen that started it, as the host does. */
	private static void returnResult(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished screen's own start Intent is passed as the request, together with its
		// result code and data, and Host.run then lets the caller act on them.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Host.run();
	}

	/** A stream of the user's made on the server with the given tag: its uuid. */
	private static String newStream(CannonballUserData user, String name, String tag) throws Exception {
		return Host.call(user, "POST", "streams", "stream", new JSONObject().put("name", name).put("tags", tag).toString())
				.getJSONObject("stream").getString("uuid");
	}

	/**
	 * A plan of the user's made on the server, begun an hour ago: the log-in downloads it, the home feed
	 * (plans starting from now) leaves it out.
	 */
	private static String newPlan(CannonballUserData user) throws Exception {
		// Times are in seconds. With now at 1000000, the plan runs from 996400 to 1003600.
		long now = System.currentTimeMillis() / 1000;
		JSONObject plan = new JSONObject().put("aid", 1).put("vid", 1).put("startDate", now - 3600).put("endDate", now + 3600);
		return Host.call(user, "POST", "plans", "plan", plan.toString())
				.getJSONObject("plan").getString("upid");
	}
}
