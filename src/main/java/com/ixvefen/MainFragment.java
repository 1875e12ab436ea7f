/*
 * Shows the home feed of plans for the next day and keeps it in step with its filters, the server
 * and a local store. When the view is made, it reads the launch intent and asks DBService for
 * stored plans, which arrive at LoadFromBaseReceiver. That receiver then starts a server search,
 * and the AsyncTask's result fills the list and is written back to the database. Filter callbacks
 * filter the merged plan pool in memory and may start a new search. ActivityState holds the
 * running tasks and result receivers; the lifecycle methods attach the fragment to them or detach
 * it, so results that arrive late skip their UI work.
 */
package com.ixvefen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvefen.adapter.EventsAdapter;
import com.ixvefen.analytic.GoogleAnalytics;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.PlanAlert;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.fragment.ChallengePopupFragment;
import com.ixvefen.fragment.EventListFragment;
import com.ixvefen.fragment.OnboardingPopup;
import com.ixvefen.service.DBService;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DataUtil;
import com.ixvefen.task.apiv2.GetFriendUserDataCommand;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.GetPlansFromBase;
import com.ixvefen.task.apiv2.GetPlansIndexComplexCommand;
import com.ixvefen.task.apiv2.PostPlanAlertCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.EventsConverter;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.EventsFilterView;
import com.ixvefen.widget.NewPlanActionBar;
import com.ixvefen.widget.PickSuggestedImage;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements CalendarUtil.ListViewScrollListennerCallback, LocationListener, CalendarUtil.ChangeTabListener {

	private static final String TAG = MainFragment.class.getSimpleName();

	public static final String EXTRA_CREATE = "EXTRA_CREATE";
	public static final String EXTRA_SHOW_POSITION_DATE = "EXTRA_SHOW_POSITION_DATE";
	/**
	 * Carries the SocialDay read in takeExtra; when this extra is present, the screen shows only
	 * that day.
	 */
	private static final String EXTRA_SHOW_POSITION_OBJECT = "EXTRA_SHOW_POSITION_OBJECT";
	private static final String EXTRA_ACTION = "EXTRA_ACTION";
	/**
	 * Only the presence of this extra is checked; it sets state.activateFilter.
	 */
	private static final String EXTRA_ACTION_SEARCH = "EXTRA_ACTION_SEARCH";

	/**
	 * Boolean result extra; when it is true, onActivityResult starts a new server search.
	 */
	public static final String NEED_REFRESH = "NEED_REFRESH";
	/**
	 * The radius used when none is saved in settings, and the value that the top slider range maps
	 * to in changeFlags.
	 */
	public static final float MAX_RADIUS = 24900;


	/**
	 * Request codes for the permission dialogs; only the GPS code has a branch in
	 * onRequestPermissionsResult.
	 */
	public static final int MY_PERMISSIONS_REQUEST_GPS = 1;
	public static final int MY_PERMISSIONS_REQUEST_CALENDAR = 2;
	/**
	 * Created once in onCreate; attach points its tasks and receivers at this fragment and detach
	 * cuts them loose.
	 */
	private ActivityState state;
	private EventListFragment eventListFragment;
	private EventsFilterView filtersView;
	private RelativeLayout noEventsLayout;
	/**
	 * Set from EXTRA_SHOW_POSITION_OBJECT; onResume shows the events of this day.
	 */
	private SocialDay day;
	/**
	 * True when the screen was opened for one social day; loadAllFromBase and startSearch then do
	 * nothing, so no stored or server plans replace that day's list.
	 */
	public boolean fromSocialCalendar;

	private NewPlanActionBar actionBar;

	/**
	 * Kept across onCreateView calls; a kept view is taken out of its old parent before a new one
	 * is inflated.
	 */
	private View view;

	private RelativeLayout progressLayout;

	public C2DMMessageReceiver receiver;

	/**
	 * Counts re-registrations after push errors; it grows only while below RETRY.
	 */
	private int counter = 0;
	private static final int RETRY = 5;

	/**
	 * Request codes for the photo pickers, matched in onActivityResult.
	 */
	protected static final int PHOTO_GALLERY = 21;
	protected static final int CAPTURE_IMAGE = 22;
	
	private PickSuggestedImage pickSuggestedImageLayout;

	/**
	 * Filter state: the four category flags, the slider position (0 to 100, default 100) that
	 * changeFlags maps to a radius, and the search text matched as a prefix.
	 */
	private boolean mFlagMyEvents;
	private boolean mFlagFriends;
	private boolean mFlagStreams;
	private boolean mFlagCalendar;
	private int mRadius;
	private String mSearchText;

	/**
	 * Made when permission is granted or lazily in startSearch; while it is null, onPause has no
	 * updates to remove.
	 */
	private LocationManager locationManager;
	private CalendarUtil.ChangeTabListener mChangeTabListener;
	
	/**
	 * The target file and plan of the calendar photo change in progress; both must be set before a
	 * picker result arrives.
	 */
	private File calendarImageFile;
	private EventData calendarPlan;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Attaching here wires the new receivers to this fragment before onCreateView asks
		// DBService for stored plans.
		state = new ActivityState();
		state.attach(this);
		
		// These defaults are the "all on, slider at 100, no text" case that changeFlags treats as
		// unfiltered.
		mFlagMyEvents = true;
		mFlagFriends = true;
		mFlagStreams = true;
		mFlagCalendar = true;
		mSearchText = "";
		mRadius = 100;
		// Restores what onSaveInstanceState kept, so a camera result after recreation still finds
		// its file and its plan.
		if (savedInstanceState != null) {
			calendarPlan = (EventData) savedInstanceState.getSerializable("calendarPlan");
			calendarImageFile = (File) savedInstanceState.getSerializable("calendarImageFile");
		}
	}

	/**
	 * Keeps the plan and file of a calendar photo being picked, so that the picker's result also
	 * reaches a screen recreated meanwhile (a rotation).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("calendarPlan", calendarPlan);
		outState.putSerializable("calendarImageFile", calendarImageFile);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A pending deep link is stored in the "schemes" preferences as an action and a value:
		// "friend" opens the profile for the uuid in value, and "plan" opens the plan with that
		// id. Both go through AsyncTasks.
		SharedPreferences prefs = getActivity().getSharedPreferences("schemes", 0);
		String action = prefs.getString("action", null);
		String value = prefs.getString("value", null);
		if (action != null && value != null) {
			if (action.equals("friend")) {
				prepareForProfile(value);
			} else if (action.equals("plan")) {
				prepareForEventDetail(value);
			}
			// Cleared after it is handled so the link fires once; an entry with one of the two
			// keys null is left in place.
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.apply();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The fragment may build its view again, for example on a tab switch, so the old view must
		// leave its parent before it is reused.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		// If inflating fails, the previous view, which may be null, is returned without being
		// wired again.
		try {
			view = inflater.inflate(R.layout.main, null);
		} catch (InflateException e) {
			return view;
		}

		actionBar = (NewPlanActionBar) view.findViewById(R.id.action_bar);
		noEventsLayout = (RelativeLayout) view.findViewById(R.id.no_events_layout);
		progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
		filtersView = (EventsFilterView) view.findViewById(R.id.main_filter_fragment);

		// The list is a child fragment declared in the layout, so it exists right after inflating.
		eventListFragment = (EventListFragment) getChildFragmentManager().findFragmentById(R.id.main_eventlistfragment);

		pickSuggestedImageLayout = (PickSuggestedImage) view.findViewById(R.id.suggested_image);
		pickSuggestedImageLayout.setParent(getActivity());
		
		eventListFragment.setFragment(this);
		eventListFragment.setListener(this);
		eventListFragment.setChangeCalendarPhotoCallback(new EventsAdapter.ChangeCalendarPhotoCallback() {
			
			@Override
			public void changeCalendarPhotoCallback(EventData event) {
				changeCalendarPhoto(event);
			}
		});
		eventListFragment.setOpenReminderMenuCallback(new EventsAdapter.OpenReminderMenuCallback() {
			
			@Override
			public void openReminderMenuCallback(EventData event) {
				state.event = event;
				// The view is registered only while the menu opens; state.event keeps the plan so
				// that onContextItemSelected and setReminder know which plan the reminder is for.
				registerForContextMenu(view);
				getActivity().openContextMenu(view);
				unregisterForContextMenu(view);
			}
		});

		// takeExtra must run before loadAllFromBase: it sets fromSocialCalendar, which stops
		// stored and server plans from replacing a social day's list.
		takeExtra(getActivity().getIntent());
		setData();
		initListeners();

		// Calendar.MONTH starts at 0 for January, so adding 1 passes 1 to 12.
		String monthName = DateUtil.getMonthName(Calendar.getInstance().get(Calendar.MONTH) + 1);
		currentMonth(monthName);

		// Stored plans come first; the receiver then fetches fresh plans from the server.
		this.loadAllFromBase();
		
		// Each callback changes one part of the filter and passes the current values for the other
		// parts.
		filtersView.setFlagsCallback(new EventsFilterView.FlagsChangeCallback() {
			
			@Override
			public void flagsChanged(boolean flagMyEvents, boolean flagFriendsEvents, boolean flagInvationEvents, boolean flagCalendarEvents) {
				changeFlags(flagMyEvents, flagFriendsEvents, flagInvationEvents, flagCalendarEvents, mRadius, mSearchText);
			}
		});
		filtersView.setRadiusCallback(new EventsFilterView.RadiusChangeCallback() {
			
			@Override
			public void radiusChanged(int radius) {
				changeFlags(mFlagMyEvents, mFlagFriends, mFlagStreams, mFlagCalendar, radius, mSearchText);
			}
		});
		filtersView.setTextFilterCallback(new EventsFilterView.TextChangeCallback() {
			
			@Override
			public void textChanged(String text) {
				// The box also reports its text when its view is restored (a tab switch): only a
				// new text filters the list again.
				if (!text.equals(mSearchText))
					changeFlags(mFlagMyEvents, mFlagFriends, mFlagStreams, mFlagCalendar, mRadius, text);
			}
		});
		
		// Location updates start here only when permission is already granted; otherwise
		// onRequestPermissionsResult starts them after the user agrees. When a rationale is due,
		// only a toast is shown and no request is made.
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				Toast.makeText(getActivity(), "Please allow the use of GPS in this app", Toast.LENGTH_LONG).show();

			} else {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_GPS);
			}
		}else {
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// Updates come every 2000 ms or 10 m; onLocationChanged ignores them, and searches
			// read getLastKnownLocation instead.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
		}

		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.READ_CALENDAR)) {
				Toast.makeText(getActivity(), "Please allow the use of Calendar in this app", Toast.LENGTH_LONG).show();

			} else {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.READ_CALENDAR},
						MY_PERMISSIONS_REQUEST_CALENDAR);
			}
		}

		// Show the onboarding popup once right after registration
		SharedPreferences settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		final boolean fromRegister = settings.getBoolean("fromRegister", false);
		if(fromRegister) {
			// The flag is cleared with commit before the popup is shown, so a later view creation
			// does not show it again.
			settings.edit().putBoolean("fromRegister", false).commit();

			OnboardingPopup onboardingDialog = new OnboardingPopup();
			onboardingDialog.show(getFragmentManager(), "Onboarding Dialog");


		}

		return view;
	}

	/**
	 * The results come to LoadFromBaseReceiver through state.loadFromBaseReceiver; a social-day
	 * screen loads nothing.
	 */
	private void loadAllFromBase() {
		if (!this.fromSocialCalendar) {
			GetPlansFromBase command = new GetPlansFromBase(getContext());
			DBService.request(getActivity(), state.loadFromBaseReceiver, command);
		}

	}

	private void currentMonth(String month) {
		actionBar.setTitleHideIcon(month);
	}

	/**
	 * Runs on every view creation and copies the intent's extras into fields and state.
	 */
	void takeExtra(Intent intent) {
		// Dismiss the app's pending notification
		int id = 1049856;
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);

		Bundle extras = intent.getExtras();
		if (intent.hasExtra(EXTRA_ACTION)) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		// A plan from registration is kept until the first finishDownloadPlans, which broadcasts
		// it once.
		if (intent.hasExtra(EXTRA_CREATE) && intent.hasExtra("EXTRA_EVENT_DATA")) {
			state.event = (EventData) intent.getSerializableExtra("EXTRA_EVENT_DATA");
			state.hasRegistrationEvent = true;
		}

		if (intent.hasExtra(EXTRA_SHOW_POSITION_OBJECT)) {
			this.fromSocialCalendar = true;
			this.day = (SocialDay) extras.getSerializable(EXTRA_SHOW_POSITION_OBJECT);
		}
		if (intent.hasExtra(EXTRA_ACTION) && intent.hasExtra("EXTRA_ID")) {
			final EventData event = (EventData) extras.getSerializable("EXTRA_EVENT");
			// Taken once: the HOME tab's view, made again on each return to it, does not reopen it.
			intent.removeExtra("EXTRA_ID");
			// Posted to the main thread's queue, so the detail screen starts after the current
			// view setup returns.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					showEvent(event);
				}
			});
		}

		if (intent.hasExtra(EXTRA_ACTION_SEARCH)) {
			state.activateFilter = true;
		}

	}

	/**
	 * Sets up the action bar buttons and registers the push receiver; onDestroyView unregisters
	 * it.
	 */
	private void setData() {
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LOGO_ICON);
		actionBar.setLeftButtonImageResource(R.drawable.ic_filter_pressed);
		actionBar.setRightButtonImageResource(R.drawable.ic_nav_notifications_pressed);
		actionBar.addExtraRightButtonsLayout();
		actionBar.setExtraRightButtonImageResource(R.drawable.ic_nav_star);

		receiver = new C2DMMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixvefen.action.EVENT_MESSAGE");
		filter.addAction("com.ixvefen.action.POD_MESSAGE");
		filter.addAction("com.ixvefen.action.ERROR");
		filter.addAction("com.ixvefen.action.REGISTERED");
		// From API 33 the receiver is registered as not exported, so it only gets broadcasts sent
		// from within this app. Below 33 the sender must hold the app's signature permission.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(this.receiver, filter, "com.ixvefen.permission.C2D_MESSAGE", null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Push messaging is unregistered on every stop; the ERROR branch of the receiver registers
		// it again.
		C2DMessaging.unregister(getActivity());
	}

	public void setChangeTabListener(CalendarUtil.ChangeTabListener listener) {
		this.mChangeTabListener = listener;
	}
	
	private void initListeners() {
		
		actionBar.setLeftButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button shows or hides the filter panel.
				if (filtersView.getVisibility() == View.VISIBLE) {
					filtersView.setVisibility(View.GONE);
				} else {
					filtersView.setVisibility(View.VISIBLE);
				}

			}
		});

		actionBar.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ActivityCannonball.class);
				startActivity(i);
			}
		});

		actionBar.setExtraRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup gets the location manager, which is null if location was never
				// granted, and this fragment as its tab-change listener.
				ChallengePopupFragment challengeDialog = new ChallengePopupFragment();
				challengeDialog.show(getFragmentManager(), "Challenge Dialog");
				challengeDialog.setLocation(locationManager);
				challengeDialog.setListener(MainFragment.this);
			}

		});

	}

	@Override
	public void onScroll() {
		// Keeps the action bar title on the month that the list reports for its visible rows.
		currentMonth(eventListFragment.getCurrentMonth());
	}


	@Override
	public void onPause() {
		// Detaching first makes task results that arrive while paused skip their UI work; onResume
		// attaches again.
		state.detach();
		if (locationManager != null) {
			// GPS stops while the fragment is paused and restarts in onResume.
			locationManager.removeUpdates(this);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		state.detach();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (receiver != null) {
			// Setting the field to null keeps a second onDestroyView from unregistering again,
			// which would throw.
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		state.attach(this);
		// Only a manager made earlier is restarted, with the same 2000 ms / 10 m as onCreateView.
		if (locationManager != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
		}

		Handler handler = new Handler();
		// One second later, a social-day screen shows that day's events through the usual finish
		// path, and state.list is set to what the day returns.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (day != null) {
					state.list = day.getEvents();
					finishDownloadPlans(state.list, true);
				}
			}
		}, 1000);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Gallery result: the content Uri is turned into a file path; a null path shows a toast
		// and keeps the previous file.
		case PHOTO_GALLERY: {
			if (resultCode == Activity.RESULT_OK) {
				String path = StorageUtil.getRealPathFromURI(getActivity(), data.getData());
				if (path != null) {
					calendarImageFile = new File(path);
					setPictureInList(0, calendarImageFile);
				} else {
					UiUtil.showToast(getActivity(), R.string.attach_image_not_found);
				}
			}
			break;
		}
		// Camera result: the photo was written to the calendarImageFile set in
		// changeCalendarPhoto, so no data Uri is read.
		case CAPTURE_IMAGE: {
			if (resultCode == Activity.RESULT_OK) {
				setPictureInList(1, calendarImageFile);
			}
			break;
		}
		default: {
			// Any other request: a screen that returns NEED_REFRESH true starts a server search
			// over the next day, from now (in seconds) to now + 86400, with the saved radius or
			// MAX_RADIUS.
			if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra(NEED_REFRESH, false)) {
				long timestampStartMax = System.currentTimeMillis() / 1000L;
				Settings settings = new Settings(getActivity());
				Float radius = settings.getFloat("event_radius", MAX_RADIUS);
				startSearch(false, timestampStartMax, timestampStartMax + 86400L, radius);
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_GPS: {

				// An empty grantResults means the request was interrupted; it falls to the toast
				// branch.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Updates here are slower than in onCreateView: every 10000 ms or 30 m.
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 30, MainFragment.this);
					}

				} else {
					Toast.makeText(getActivity(), "Your gps won't be used",
							Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	}

	private void showEvent(EventData event) {
		// A null plan is ignored.
		if (event != null) {
			Intent intent = new Intent(getActivity(), EventViewActivity.class);
			intent.putExtra("EXTRA_EVENT_DATA", event);
			intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, event.getFbBirthday());
			startActivity(intent);
		}
	}

	/**
	 * Hands a plan list to the list fragment and the filter view; the full-screen progress is
	 * hidden even when the list fragment is missing.
	 */
	private void finishDownloadPlans(ArrayList<EventData> result, boolean withClearing) {
		if (eventListFragment != null) {
			// The registration plan is broadcast to the list with action 3, and then the flag is
			// cleared so it goes out only once.
			if (state.hasRegistrationEvent) {
				Intent intent = new Intent("com.ixvefen.action.UPDATE_LIST");
				intent.putExtra("EXTRA_EVENT_DATA", state.event);
				intent.putExtra(EXTRA_ACTION, 3);
				getActivity().sendBroadcast(intent);

				state.hasRegistrationEvent = false;
			}
			// Every caller passes withClearing true.
			eventListFragment.afterEventsSearch(result, withClearing);
			sendEventsToFilter(result);
			// The "No plans" layout shows while the feed has no rows; rows show the list again.
			if (eventListFragment.getItemsList().size() > 0) {
				noEventsLayout.setVisibility(View.GONE);
				eventListFragment.mView.setVisibility(View.VISIBLE);
			} else {
				noEventsLayout.setVisibility(View.VISIBLE);
			}
		}
		progressLayout.setVisibility(View.GONE);
	}

	private void insidePreExecute() {
		// Counts searches between onPreExecute and onPostExecute; both run on the main thread.
		state.asyncTaskCounter++;
	}

	private void insidePostExecute() {
		state.asyncTaskCounter--;
	}

	private void sendEventsToFilter(ArrayList<EventData> result) {
		// Turns the plans into SocialMonth entries for the filter view.
		ArrayList<SocialMonth> months = EventsConverter.eventsToSocialMonths(result);
		filtersView.setMonths(months);
	}

	/**
	 * Timestamps are in seconds. On a social-day screen this does nothing.
	 */
	public void startSearch(boolean showLoading, Long timestampStartMin, Long timestampStartMax, Float radius) {
		if (!this.fromSocialCalendar) {
			// A new Location has latitude and longitude 0, the values that the check below rejects
			// as "no fix".
			Location loc = new Location("fakeLocation");
			Location location = null;
			if (locationManager == null) locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			// From API 23, both fine and coarse permission must be granted at runtime before the
			// last fix is read; below that, install-time grants are enough.
			if (Build.VERSION.SDK_INT >= 23){
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED){

					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}else {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			// Fall back to an empty location when no usable GPS fix is available
			if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
				// A fix with one coordinate exactly 0, on the equator or the prime meridian, also
				// counts as missing.
				searchEvents(location, showLoading, timestampStartMin, timestampStartMax, radius);
			} else {
				searchEvents(loc, showLoading, timestampStartMin, timestampStartMax, radius);
			}
		}
	}

	private void searchEvents(Location location, boolean refresh, Long startMin, Long startMax, Float radius) {
		if (location != null) {
			// Only the newest search delivers: the running task is cancelled, and a cancelled
			// AsyncTask gets onCancelled instead of onPostExecute.
			if (state.searchAsyncTask != null) state.searchAsyncTask.cancel(true);
			state.searchAsyncTask = new SearchEventsAsyncTasks(this, refresh);
			state.searchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location, startMin, startMax, radius);

			// The full-screen progress shows when refresh is false, and finishDownloadPlans hides
			// it. startSearch always passes a location, so from there the null check never skips.
			if (!refresh) {
				progressLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void saveToDB(String responseString) {
		// Writes the raw server response to the database in the background; a newer save cancels
		// an older one.
		if (state.saveToDBAsyncTask != null) state.saveToDBAsyncTask.cancel(true);
		state.saveToDBAsyncTask = new SaveToDBAsyncTasks(this, responseString);
		state.saveToDBAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadEvents(ArrayList<EventData> eventList, boolean refresh) {
		// Takes a search result: it replaces the contents of state.list, shows them, and merges
		// the result into state.eventList.
		state.refresh = refresh;
		eventListFragment.showProgress(false);
		state.list.clear();

		state.list.addAll(eventList);
		finishDownloadPlans(state.list, true);
		eventListFragment.setEventsLoaded(true);
		// The search results join state.eventList, newer copies replacing older ones, so filterList
		// works on every plan the feed has loaded.
		state.eventList.removeAll(eventList);
		state.eventList.addAll(eventList);
		// removeAll uses EventData.equals and the sort uses its natural order. For example,
		// eventList [A, B] with the result [B2, C], where B2 equals B, gives [A, B2, C] before
		// sorting.
		Collections.sort(state.eventList);
	}

	public void changeFlags(boolean flagMyEvents, boolean flagFriendsEvents, boolean flagStreamEvents, boolean flagCalendarEvents,  int radius, String searchText) {
		
		// Pull-to-refresh and loading at the list's end are enabled only when the filters are at their defaults: all four flags
		// on, slider at 100 and no search text.
		if (flagMyEvents && flagFriendsEvents && flagStreamEvents && flagCalendarEvents && radius == 100 && searchText.isEmpty()) {
			eventListFragment.toggleRefresh(true);
		} else {
			eventListFragment.toggleRefresh(false);
		}
		mFlagMyEvents = flagMyEvents;
		mFlagFriends = flagFriendsEvents;
		mFlagStreams = flagStreamEvents;
		mFlagCalendar = flagCalendarEvents;
		mRadius = radius;
		mSearchText = searchText;

		// Map the slider position to the radius sent to the server
		float newRadius = 0;

		// Slider to radius: 0–24 gives 10, 25–49 gives 70, 50–74 gives 150, 75–94 gives 250, and
		// 95–100 gives 24900; for example, 60 sends 150.
		if (mRadius < 25) {
			newRadius = 10;
		} else if (mRadius < 50) {
			newRadius = 70;
		} else if (mRadius < 75) {
			newRadius = 150;
		} else if (mRadius < 95) {
			newRadius = 250;
		} else if (mRadius >= 95 && mRadius <= 100) {
			newRadius = 24900;
		}

		// The top range equals MAX_RADIUS and starts no new search, so the loaded plans are only
		// filtered. Other ranges search from the time getSixHourAgoTime returns over the next
		// 86400.
		if(newRadius != 24900){
			long timestampStartMax = DateUtil.getSixHourAgoTime(System.currentTimeMillis());
			startSearch(true, timestampStartMax, timestampStartMax + 86400L, newRadius);
		}

		// While the list shows its progress bar, filtering is skipped; the search result then
		// arrives through loadEvents, which does not filter.
		if (!eventListFragment.hasActiveProgressBar()) {
			filterList();
		}
	}

	private void filterList() {
		eventListFragment.showProgress(true);

		// Works on a copy, so filtering never drops plans from the merged pool.
		ArrayList<EventData> filteredList = new ArrayList<EventData>(state.eventList);

		if (!mSearchText.isEmpty()) {
			// Case-insensitive prefix match on the activity text: "bo" keeps "Bowling" and "Board
			// games" but drops "Go bowling". The i-- keeps the index on the element that moved
			// into the removed slot.
			for (int i = 0; i < filteredList.size(); i++) {
				if (!filteredList.get(i).getActivity().toLowerCase().startsWith(mSearchText.toLowerCase())) {
					filteredList.remove(i);
					i--;
				}
			}
		}

		checkForFilters(filteredList);

		// afterEventsSearch clears only after a pull-to-refresh, so the shown list is emptied here.
		eventListFragment.getItemsList().clear();
		eventListFragment.afterEventsSearch(filteredList, true);
		eventListFragment.showProgress(false);
		sendEventsToFilter(filteredList);

		// Unlike finishDownloadPlans, this branch also hides the list itself when nothing matches.
		if (filteredList.size() > 0) {
			noEventsLayout.setVisibility(View.GONE);
			eventListFragment.mView.setVisibility(View.VISIBLE);
		} else {
			noEventsLayout.setVisibility(View.VISIBLE);
			eventListFragment.mView.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes, in place, every plan that no enabled category claims; a plan stays if any one
	 * enabled flag matches it. The current user's uuid is read, so a logged-in user is needed. For
	 * example, with only mFlagCalendar on, the user's own calendar plan stays and the user's own
	 * ordinary plan is removed.
	 */
	public void checkForFilters(ArrayList<EventData> filteredList) {
		for (int i = 0; i < filteredList.size(); i++) {
			EventData eventData = filteredList.get(i);

			// Each plan starts as removed, and each enabled category may keep it.
			boolean remove = true;
			// Own plans: the current user is the author, and the plan is not a birthday, an Fb
			// event or a calendar event.
			if (mFlagMyEvents) {
				if(eventData.getAuthor() != null) {
					if (eventData.getAuthor().getUuid().equals(
							LoginManager.getInstance().getCurrentUserData().getUuid())
							&& !eventData.getFbBirthday()
							&& !eventData.getFbEvent() && !eventData.isCalendarEvent()) {
						remove = false;
					}
				}
			}

			// Events with no author, Facebook birthdays and events, and other users' events that
			// are neither external nor calendar events count as friends' events.
			if (mFlagFriends && remove) {
				if ((eventData.getAuthor() == null) || eventData.getFbBirthday() || eventData.getFbEvent()
						|| (!LoginManager.getInstance().getCurrentUserData().getUuid().equals(eventData.getAuthor().getUuid())
						&& !isExternal(eventData) && !eventData.isCalendarEvent()))
					remove = false;
			}

			// Plans with an external author are kept by this flag.
			if (mFlagStreams && remove) {
				if (isExternal(eventData))
					remove = false;
			}

			if (mFlagCalendar && remove) {
				if (eventData.isCalendarEvent())
					remove = false;
			}

			if (remove) {
				// remove(Object) drops the first equal element, and the i-- then reads the same
				// slot again.
				filteredList.remove(eventData);
				i--;
			}
		}
	}
	public boolean isExternal(EventData eventData) {

		// A plan without an author is never external.
		return eventData.getAuthor() != null && eventData.getAuthor().getIsExternal();
	}

	public void changeCalendarPhoto(final EventData event) {
		// The target plan and a new output file are fixed before the dialog, so whichever source
		// is picked stores its image for this plan.
		this.calendarPlan = event;
		calendarImageFile = StorageUtil.getOutputMediaFile(getActivity(), 1);
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getString(R.string.profile_change_avatar_dialog_title));
		alertDialog.setMessage(getString(R.string.profile_change_avatar_dialog_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.profile_change_avatar_dialog_camera_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				startCamera();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.profile_change_avatar_dialog_gallery_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				startGallery();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.profile_change_avatar_dialog_suggested_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				startSuggestedImages(event);
			}
		});

		alertDialog.show();
	}

	protected void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full image to calendarImageFile, and the result arrives as
		// CAPTURE_IMAGE.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(calendarImageFile));
		startActivityForResult(intent, CAPTURE_IMAGE);
	}

	protected void startGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PHOTO_GALLERY);
		} catch (Exception e) {
			// Any failure to start the picker, such as no app that handles it, shows this toast.
			Toast.makeText(getActivity(), "Make sure you have an external memory card", Toast.LENGTH_LONG).show();
		}
	}

	private void startSuggestedImages(EventData eventData) {
		String query = eventData.getActivity(); 
		// Searches suggested images by the plan's activity text and its location text, which is
		// empty when the plan has no location.
		String location = eventData.getLocation() != null ? eventData.getLocation().toString() : "";
		pickSuggestedImageLayout.searchForImages(query, location);
	}

	/**
	 * Options: 0 is a gallery File, 1 a camera File, and 2 an image URL; other values do nothing.
	 * Every branch ends in storeImage for calendarPlan, which must be set.
	 */
	public void setPictureInList(int option, Object image) {
		switch (option) {
			case 0:
				calendarImageFile = (File) image;
				storeImage(calendarImageFile.getAbsolutePath(), calendarPlan.getEid());
				break;
			case 1:
				calendarImageFile = (File) image;
				storeImage(calendarImageFile.getAbsolutePath(), calendarPlan.getEid());
				break;
			case 2:
				String imageUrl = (String) image;
				// The URL is loaded through the shared ImageLoader; only a completed load writes
				// the file.
				ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View imageView) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View imageView, Bitmap bitmap) {
						// Save the downloaded image into the calendar image file
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(calendarImageFile);
							// Saves a JPEG at quality 80 into calendarImageFile. A failed compress
							// or write returns before storeImage, and the finally block still
							// closes the stream.
							if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						storeImage(calendarImageFile.getAbsolutePath(), calendarPlan.getEid());
					}

					@Override
					public void onLoadingCancelled(String imageUri, View imageView) {
					}
				});
				break;
			default:
				break;
		}
	}

	// Stores the image path for the event in a JSON list of {eventId: path} objects
	private void storeImage(String path, String eventId) {
		SharedPreferences prefs = getActivity().getSharedPreferences("calendarPlans", Context.MODE_PRIVATE);
		String value = prefs.getString("list", null);
		try {
			JSONArray jsonArray;
			// An existing entry for the plan is overwritten in place; otherwise a new object is
			// appended. For example, [{"a":"/x.jpg"}] with plan a and /y.jpg becomes
			// [{"a":"/y.jpg"}], and with plan b it becomes [{"a":"/x.jpg"},{"b":"/y.jpg"}].
			if (value != null) {
				jsonArray = new JSONArray(value);
				boolean hasEvent = false;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					// opt returns null when the object has no such key.
					if (jsonObject.opt(eventId) != null) {
						jsonObject.put(eventId, path);
						hasEvent = true;
						break;
					}
				}
				if (!hasEvent) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(eventId, path);
					jsonArray.put(jsonObject);
				}
			} else {
				jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(eventId, path);
				jsonArray.put(jsonObject);
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("list", jsonArray.toString());
			editor.apply();
		} catch (JSONException e) {
			// On bad JSON nothing is saved, but the list below still redraws.
			e.printStackTrace();
		}
		eventListFragment.getAdapter().notifyDataSetChanged();
	}

	private void prepareForProfile(String uuid) {
		// Kept in state so that attach and detach reach the task across pauses.
		state.loadFriendAsyncTasks = new LoadFriendAsyncTasks(this, uuid);
		state.loadFriendAsyncTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void prepareForEventDetail(String upid) {
		// The -1 is passed to the detail screen as EXTRA_FLAG.
		state.loadEventAsynctask = new LoadEventAsyncTasks(this, upid, -1);
		state.loadEventAsynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * A one-method contract for something that can reload itself.
	 */
	public static interface Refreshable {

		public void refresh();

	}

	/**
	 * Holds what outlives a single view: the running tasks, the plan lists and two result
	 * receivers. attach points all of them at a fragment, and detach cuts them loose.
	 */
	protected class ActivityState {
		public EventData event;
		public boolean hasRegistrationEvent = false;
		/**
		 * list holds what was last shown; eventList is the merged pool that filterList works on.
		 */
		public ArrayList<EventData> list = new ArrayList<>();
		public boolean refresh = true;
		public LoadFriendAsyncTasks loadFriendAsyncTasks;
		public LoadEventAsyncTasks loadEventAsynctask;
		public int asyncTaskCounter = 0;
		public SearchEventsAsyncTasks searchAsyncTask;
		public SaveToDBAsyncTasks saveToDBAsyncTask;
		public List<EventData> eventList = new ArrayList<EventData>();
		public DetachableResultReceiver loadFromBaseReceiver;
		public DetachableResultReceiver postPlanAlertReceiver;
		public boolean activateFilter = false;



		public ActivityState() {
			// A Handler made without arguments binds to the creating thread's Looper (here the
			// main thread), so receiver callbacks run there.
			Handler handler = new Handler();
			loadFromBaseReceiver = new DetachableResultReceiver(handler);
			postPlanAlertReceiver = new DetachableResultReceiver(handler);

		}

		public void attach(MainFragment mainFragment) {
			if (this.searchAsyncTask != null) {
				this.searchAsyncTask.attach(mainFragment);
			}

			if (this.saveToDBAsyncTask != null) {
				this.saveToDBAsyncTask.attach(mainFragment);
			}

			if (this.loadEventAsynctask != null) {
				this.loadEventAsynctask.attach(mainFragment);
			}

			if (this.loadFriendAsyncTasks != null) {
				this.loadFriendAsyncTasks.attach(mainFragment);
			}

			// New receiver objects are made on each attach, bound to the given fragment instance.
			this.loadFromBaseReceiver.setReceiver(mainFragment.new LoadFromBaseReceiver());
			this.postPlanAlertReceiver.setReceiver(mainFragment.new PostPlanAlertReceiver());

		}

		public void detach() {
			if (this.searchAsyncTask != null) {
				this.searchAsyncTask.detach();
			}

			if (this.saveToDBAsyncTask != null) {
				this.saveToDBAsyncTask.detach();
			}

			if (this.loadEventAsynctask != null) {
				this.loadEventAsynctask.detach();
			}

			if (this.loadFriendAsyncTasks != null) {
				this.loadFriendAsyncTasks.detach();
			}

			this.loadFromBaseReceiver.clearReceiver();
			this.postPlanAlertReceiver.clearReceiver();
		}

	}

	/**
	 * Fetches one user's data by uuid off the main thread, then opens the profile screen; failures
	 * go to TransportErrorUtil.
	 */
	private class LoadFriendAsyncTasks extends AsyncTask<Void, Void, Message> {

		private String uuid;
		private MainFragment fragment;

		public LoadFriendAsyncTasks(MainFragment mainFragment, String uuid) {
			this.fragment = mainFragment;
			this.uuid = uuid;
		}

		@Override
		protected Message doInBackground(Void... unused) {
			// what is 0 on success with the data in obj, 1 on an authentication failure, and 2 on
			// any other failure; both failure codes carry the exception message.
			Message message = new Message();
			try {
				message.obj = new GetFriendUserDataCommand(getActivity(), uuid).execute(null);
				message.what = 0;
			} catch (AuthenticationException e) {
				LogUtil.log(getActivity(), TAG, "AuthenticationException while load friend for SC", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(getActivity(), TAG, "Problem while load events for SC", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message message) {
			// A null fragment means the task was detached, so the result is dropped.
			if (fragment != null) {
				switch (message.what) {
					case 0:

						FriendUserData friendUserData = (FriendUserData) message.obj;


						Intent profileIntent = new Intent(getActivity(), ProfileUserActivity.class);
						profileIntent.putExtra("EXTRA_USER", friendUserData);
						profileIntent.putExtra("IS_ACTIVITY", true);
						startActivity(profileIntent);
						break;
					default:
						TransportErrorUtil.processError(message, fragment.getActivity());
				}
			}
		}

		public void attach(MainFragment mainFragment) {
			this.fragment = mainFragment;
		}

		public void detach() {
			fragment = null;
		}

	}

	/**
	 * Fetches one plan by upid off the main thread and opens its detail screen, passing flag
	 * along; it uses the same what codes as LoadFriendAsyncTasks.
	 */
	private class LoadEventAsyncTasks extends AsyncTask<Void, Void, Message> {

		private String upid;
		private MainFragment fragment;
		private int flag = -1;

		public LoadEventAsyncTasks(MainFragment mainFragment, String upid, int flag) {
			this.fragment = mainFragment;
			this.upid = upid;
			this.flag = flag;
		}

		@Override
		protected Message doInBackground(Void... unused) {
			Message message = new Message();
			try {
				message.obj = new GetPlanFromServerCommand(getActivity(), upid).execute(null);
				message.what = 0;
			} catch (AuthenticationException e) {
				LogUtil.log(getActivity(), TAG, "AuthenticationException while load events for SC", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(getActivity(), TAG, "Problem while load events for SC", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message message) {
			if (fragment != null) {
				switch (message.what) {
					case 0:
						EventData plan = (EventData) message.obj;
						Intent eventIntent = new Intent(getActivity(), EventViewActivity.class);
						eventIntent.putExtra("EXTRA_EVENT_DATA", plan);
						eventIntent.putExtra("EXTRA_FLAG", flag);
						eventIntent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, plan.getFbBirthday());
						startActivity(eventIntent);
						break;
					default:
						TransportErrorUtil.processError(message, fragment.getActivity());
				}
			}
		}

		public void attach(MainFragment mainFragment) {
			this.fragment = mainFragment;
		}

		public void detach() {
			fragment = null;
		}

	}

	private class SearchEventsAsyncTasks extends AsyncTask<Object, Void, Message> {

		private boolean refresh;
		private MainFragment fragment;
		private Long startMin;

		public SearchEventsAsyncTasks(MainFragment fragment, boolean refresh) {
			this.fragment = fragment;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			insidePreExecute();
		}

		@Override
		protected Message doInBackground(Object... args) {
			Message message = new Message();
			try {
				// The arguments arrive in the order searchEvents passes them: location, start min,
				// start max, radius. A wrong type ends in a what 2 message through the general
				// catch.
				Location location = (Location) args[0];
				this.startMin = (Long) args[1];
				Long startMax = (Long) args[2];
				float radius = (Float) args[3];
				message.obj = new GetPlansIndexComplexCommand(getActivity().getApplicationContext(), startMin, startMax, location.getLatitude(), location.getLongitude(),
						radius, false).execute(null);
				message.what = 0;
			} catch (AuthenticationException e) {
				LogUtil.log(getActivity(), TAG, "AuthenticationException while search events request", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(getActivity(), TAG, "Problem while search events request", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}


		@SuppressWarnings({ "unchecked" })
		@Override
		protected void onPostExecute(Message message) {
			if (fragment != null) {
				switch (message.what) {
					case 0:
						ArrayList<EventData> eventList = (ArrayList<EventData>) message.obj;
						loadEvents(eventList, refresh);
						// save to DB
						SharedPreferences spResponseString = getActivity().getSharedPreferences("RESPONSE_STRING", Context.MODE_PRIVATE);
						// A stored raw response is saved to the database only when it is not
						// empty.
						String responseStringJson = spResponseString.getString("responseString", "");
						if (!responseStringJson.isEmpty()) {
							saveToDB(responseStringJson);
						}
						break;
					default:
						TransportErrorUtil.processError(message, getActivity());
				}
			}
			// Runs whether or not the fragment is attached, so the counter still drops.
			insidePostExecute();
		}


		public void attach(MainFragment mainFragment) {
			this.fragment = mainFragment;
		}

		public void detach() {
			fragment = null;
		}

	}

	private class SaveToDBAsyncTasks extends AsyncTask<Void, Void, Void> {

		private String responseString;
		private MainFragment fragment;
		/**
		 * The activity is taken at construction, so the background save uses it even after detach.
		 */
		private FragmentActivity activity;

		public SaveToDBAsyncTasks(MainFragment fragment, String responseString) {
			this.fragment = fragment;
			this.activity = fragment.getActivity();
			this.responseString = responseString;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... args) {
			DataUtil.saveDataToDatabase(activity, responseString);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}

		public void attach(MainFragment mainFragment) {
			this.fragment = mainFragment;
		}

		public void detach() {
			fragment = null;
		}

	}

	/**
	 * Handles DBService results: 0 means loading, 1 goes straight to a server search, and 2 shows
	 * the stored plans and then searches the server.
	 */
	private class LoadFromBaseReceiver implements DetachableResultReceiver.Receiver {

		@SuppressWarnings({ "unchecked" })
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				case 0:
					eventListFragment.showProgress(true);
					break;
				case 1:
					eventListFragment.showProgress(false);
					long curentDate = System.currentTimeMillis()/1000L;
					Settings settings = new Settings(getActivity());
					Float radius = settings.getFloat("event_radius", MAX_RADIUS);
					// Same one-day window and saved radius as case 2.
					startSearch(false, curentDate, curentDate + 86400L, radius);
					break;
				case 2:
					eventListFragment.showProgress(false);
					state.list = (ArrayList<EventData>) resultData.getSerializable("EXTRA_RESULT");

					// The search flag from takeExtra is reset only here.
					if (state.activateFilter)
						state.activateFilter = false;

					curentDate = System.currentTimeMillis()/1000L;
					Iterator<EventData> iterator = state.list.iterator();

					// Keep only events taking place within the next day
					while (iterator.hasNext()) {
						EventData event = iterator.next();
						// With now = 1000, a plan from 2000 to 50000 stays, while one that starts
						// at 500 or ends at 90000 (past 87400) is removed.
						if (event.getStartDate() < curentDate || event.getEndDate() > curentDate + 86400L) {
							iterator.remove();
						}
					}

					finishDownloadPlans(state.list, true);
					eventListFragment.setEventsLoaded(true);
					// eventList is replaced by a copy, so later merges in loadEvents start from
					// the stored plans.
					state.eventList = new ArrayList<EventData>(state.list);
					settings = new Settings(getActivity());
					radius = settings.getFloat("event_radius", MAX_RADIUS);
					startSearch(false, curentDate, curentDate + 86400L, radius);

					GoogleAnalytics.notifyGoogleAnalyticsTimerLoginAndLoad(getActivity());
					break;
			}
		}
	}

	/**
	 * Handles the reminder request made in setReminder: 0 shows progress, 1 reports the error
	 * code, and 2 checks the returned alert.
	 */
	private class PostPlanAlertReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				case 0:
					progressLayout.setVisibility(View.VISIBLE);
					break;
				case 1:
					progressLayout.setVisibility(View.GONE);
					int responseCode = resultData.getInt("EXTRA_ERROR_CODE");
					TransportErrorUtil.processError(responseCode, getActivity());
					break;
				case 2:
					progressLayout.setVisibility(View.GONE);
					PlanAlert planAlert = (PlanAlert) resultData.getSerializable("EXTRA_RESULT");

					// A null alert or an empty upid counts as a failure.
					if (planAlert != null && !planAlert.getUpid().isEmpty()) {
						Toast.makeText(getActivity(), "Reminder set", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), "Problem when setting reminder", Toast.LENGTH_LONG).show();
					}

					break;
			}

		}
	}

	/**
	 * Only ERROR and EVENT_MESSAGE lead to action; POD_MESSAGE and REGISTERED are received without
	 * effect.
	 */
	public class C2DMMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {

			String intentAction = intent.getAction();
			if (intentAction.equals("com.ixvefen.action.ERROR")) {
				// After an error broadcast, push messaging is registered again.
				C2DMessaging.register(getActivity(), "YOUR_C2DM_SENDER_ID");

				if (counter < RETRY) {
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
						}
					}, 30000);
					counter++;
				}

			} else if (intentAction.equals("com.ixvefen.action.EVENT_MESSAGE")) {
				// A push with a plan opens its detail screen; showEvent ignores a null plan.
				EventData event = (EventData) intent.getSerializableExtra("EXTRA_EVENT");
				showEvent(event);
			}
		}
	}

	/**
	 * Position updates are not used here; startSearch reads the last known fix instead.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 to 7 map in onContextItemSelected to lead times in minutes.
		menu.add(0, 0, 0, "5 minutes before");
		menu.add(0, 1, 0, "15 minutes before");
		menu.add(0, 2, 0, "30 minutes before");
		menu.add(0, 3, 0, "1 hour before");
		menu.add(0, 4, 0, "2 hours before");
		menu.add(0, 5, 0, "1 day before");
		menu.add(0, 6, 0, "2 days before");
		menu.add(0, 7, 0, "1 week before");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For example, id 5 gives 1 * 24 * 60 = 1440 minutes, and id 7 gives 10080.
		switch (item.getItemId()) {
			case 0:
				setReminder(5);
				return true;
			case 1:
				setReminder(15);
				return true;
			case 2:
				setReminder(30);
				return true;
			case 3:
				setReminder(60);
				return true;
			case 4:
				setReminder(120);
				return true;
			case 5:
				setReminder(1 * 24 * 60);
				return true;
			case 6:
				setReminder(2 * 24 * 60);
				return true;
			case 7:
				setReminder(7 * 24 * 60);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	private void setReminder(int time) {
		// Posts a reminder for state.event, which was set when the menu opened, with the lead time
		// in minutes; the result reaches PostPlanAlertReceiver.
		HttpService.request(getActivity(), state.postPlanAlertReceiver, new PostPlanAlertCommand(getActivity(), state.event, time));
	}

	@Override
	public void changeTab(int tabIndex) {
		// Forwards to the listener from setChangeTabListener, which must be set before the
		// challenge popup calls this.
		this.mChangeTabListener.changeTab(tabIndex);
	}
}
