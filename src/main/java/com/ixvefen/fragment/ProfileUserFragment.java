/*
 * Shows a user's profile screen: photo, name, friend count, badges, recommended streams and a
 * month-by-month grid of upcoming event days. The profile comes from the hosting activity's intent
 * or, when none is given, from the logged-in user. Comparing its uid with the current user's uuid
 * decides whether own-profile controls are shown and which queries run. Network requests go
 * through HttpService commands, and their results come back through detachable receivers held in a
 * State object, bound in onStart and cleared in onStop and onDestroy. Events load in two steps: a
 * database task fills the grid first and, when it succeeds, starts a server task that refills it
 * for other users' profiles, with updateList placing each tile by absolute margins.
 */
package com.ixvefen.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.App;
import com.ixvefen.DayViewActivity;
import com.ixvefen.FriendsActivity;
import com.ixvefen.InterestingCalendarsActivity;
import com.ixvefen.PickNewStreamsActivity;
import com.ixvefen.ProfileActivity;
import com.ixvefen.ProfileChangeActivity;
import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.adapter.StreamsAdapter;
import com.ixvefen.asynctask.GetStreamsFromServerAsyncTask;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.Badge;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.data.StreamCategory;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.EventDao;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeleteUserFriendsCommand;
import com.ixvefen.task.apiv2.GetBadgesCommand;
import com.ixvefen.task.apiv2.GetFriendsPlansIndexCommand;
import com.ixvefen.task.apiv2.GetPlansFromBase;
import com.ixvefen.task.apiv2.GetPlansIndexWithoutLocationCommand;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.EventsConverter;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements LocationListener only so it can register for GPS updates; every callback below is
 * empty, and the position is read with getLastKnownLocation when the server query runs.
 */
public class ProfileUserFragment extends Fragment implements LocationListener {
	
	private static final String TAG = ProfileUserFragment.class.getSimpleName();
	
	/**
	 * Action codes carried in the EXTRA_ACTION intent extra and kept in state.action;
	 * initActionBar picks the two-button bar only for ACTION_FRIEND and ACTION_NOFRIEND.
	 */
	public static final int ACTION_UNKNOWN = 0;
	public static final int ACTION_FRIEND = 1;
	public static final int ACTION_NOFRIEND = 2;
	public static final int ACTION_NONEDITABLE = 3;
	
	/**
	 * Intent extra keys read from the hosting activity's intent in initState; initState handles an
	 * EXTRA_USER value of type FriendUserData or CannonballUserData.
	 */
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_USER = "EXTRA_USER";
	
	public static final String EXTRA_UID = "EXTRA_UID";
	public static final String EXTRA_REMOVED_FLAG = "EXTRA_REMOVED_FLAG";
	public static final String EXTRA_REMOVED_FRIEND_UID =  "EXTRA_REMOVED_FRIEND_UID";
	
	public static final String STATE_ACTION = "STATE_ACTION";
	public static final String STATE_USERNAME = "STATE_USERNAME";
	public static final String STATE_PHONE_NUMBER = "STATE_PHONE_NUMBER";
	public static final String STATE_EMAIL = "STATE_EMAIL";
	public static final String STATE_USER_ID = "STATE_USER_ID";
	public static final String STATE_USER_PHOTO = "STATE_USER_PHOTO";
	public static final String STATE_FACEBOOK_PROFILE = "STATE_FACEBOOK_PROFILE";
	public static final String STATE_TWITTER_PROFILE = "STATE_TWITTER_PROFILE";
	
	public static final String FRIENDS_LIST = "FRIENDS_LIST";
	/**
	 * Boolean extra telling the fragment it runs inside its own activity, so the back button in
	 * the action bar is shown; startProfileActivity sets it to true.
	 */
	public static final String IS_ACTIVITY = "IS_ACTIVITY";
	public static final String MY_STREAM = "MY_STREAM";	

	
	private static final int PROFILE_CHANGE_REQUEST_CODE = 4;
	

	private NewPlanActionBar actionBar;
	private CircularImageView photoImage;
	private ImageView profileUserDescriptionImage;
	private Button editProfileButton;
	
	private TextView friendsCountTextView;
	private TextView friendsCountDescriptionTextView;
	private ProgressBar friendsProgressBar;
	
	private TextView eventsCountTextView;
	private TextView eventsCountDescriptionTextView;
	private ProgressBar eventsProgressBar;	
	
	private HorizontalScrollView badgesHorizontalScroll;
	private LinearLayout badgesLayout;
	
	private TextView noUpcomingEventTextView;
	
	private Button recommendedButton;
	private RelativeLayout recommendedLayout;
	private ListView recommendedListView;
	private StreamsAdapter recommendedAdapter;
	
	private ProgressBar progressBar;
	
	private boolean removedFlag;
	
	private RelativeLayout friendsCountLayout;
	
	private ProgressDialog mDialogProgress;
	
	/**
	 * The inflated root, kept across onCreateView calls so it can be returned as is when inflation
	 * fails.
	 */
	private View view;
	private RelativeLayout containerLayout;
	/**
	 * Obtained in onCreateView; findPlansInServer reads it, so it depends on onCreateView having
	 * run first.
	 */
	private LocationManager locationManager;
	
	/** The events in month. */
    private ArrayList<SocialMonth> mMonthEvents;
	
	/**
	 * Profile data, running tasks and result receivers; initState makes a fresh State on each
	 * onCreateView, and both async tasks and all receivers read it through the fragment.
	 */
	private State state;
	
	/**
	 * Order matters here: initHeader finds the views that setData, setListeners and the visibility
	 * helpers write to, and initState binds the receivers before any request is sent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// to not inflate more UI after back pressed
		if (view != null) 
		{
		    // A view kept from an earlier onCreateView may still be attached to the old container;
		    // removing it lets it be returned again below when inflating fails, since a view can
		    // have only one parent.
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null)
		        parent.removeView(view);
		}
		try 
		{
		    // Inflated with a null root, so the root gets its layout parameters from the container
		    // the framework adds it to.
		    view = inflater.inflate(R.layout.activity_user_profile, null);
		} 
		catch (InflateException e) 
		{
		    // Returns the earlier view, or null when inflation fails on the first call.
		    return view;		
		}
				
		
		// initState must run first: the action bar, header data and loaders below all read
		// state.uid, state.action and the user objects.
		initState(savedInstanceState);
		// Reset before reading the extra so a missing IS_ACTIVITY means embedded mode, where the
		// back button is hidden.
		isActivity = false;
		if (getActivity().getIntent().hasExtra(IS_ACTIVITY))
		{
			isActivity = getActivity().getIntent().getBooleanExtra(IS_ACTIVITY, false);
		}
		initActionBar();
		initHeader();
		
	    mMonthEvents = new ArrayList<SocialMonth>();		
		containerLayout = (RelativeLayout) view.findViewById(R.id.calendar_month_container);
		
		
		setData();
		setListeners();		
		
		// Until the friends request reports back, the count is hidden and its spinner shown; the
		// events count is hidden, with no spinner, until the database task finishes.
		setFriendsVisibility(false, true);
		setEventsTextVisibility(false, false);

		// Badges are requested only when initState stored a CannonballUserData as the profile
		// object.
		if(state.cannonballUserData!=null) {
			getBadges();
		}
		
		// Both the friends request and the database load need a uid; a profile object of neither
		// expected type leaves it null, and these calls are skipped.
		if(!TextUtils.isEmpty(state.uid)) {
			// Requests the first 200 friends starting at offset 0; the number shown later comes
			// from FriendsData.friendCount, not from this page size.
			loadFriends(0, 200);
		}
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Asks for GPS updates at most every 60000 ms or 10 m; without ACCESS_FINE_LOCATION
			// nothing is registered and findPlansInServer sends zero coordinates.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
		}

		if(!TextUtils.isEmpty(state.uid)) {
			// Starts the event chain: LoadFromDBAsyncTasks shows the stored events and then calls
			// findPlansInServer.
			findPlansInDb();
		}
		
		// Created and at once dismissed so the receivers can call show() and isShowing() later
		// without a null check.
		mDialogProgress = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);
		mDialogProgress.dismiss();
		
		return view;
	}
	
	/**
	 * Fills a new State from the intent; the action is forced to ACTION_NONEDITABLE when the uid
	 * matches the logged-in user's uuid, whatever EXTRA_ACTION said.
	 */
	private void initState(Bundle savedInstanceState) {
		
		this.state = new State();
		// Binds the receivers to this fragment at once, since requests start in onCreateView
		// before onStart runs its own attach.
		this.state.attach(this);
		
		state.action = getActivity().getIntent().getIntExtra(EXTRA_ACTION, ACTION_UNKNOWN);

		Serializable userData = getActivity().getIntent().getSerializableExtra(EXTRA_USER);
		
		if (userData == null) {
			userData = LoginManager.getInstance().getCurrentUserData();
		}
		
		if (userData instanceof FriendUserData) 
		{
			state.friendUserData = (FriendUserData) userData;
			// An empty uuid falls back to getMediumId, so friend data without a uuid still yields
			// a uid.
			state.uid = TextUtils.isEmpty(state.friendUserData.getUuid()) ? state.friendUserData.getMediumId() : state.friendUserData.getUuid();
			state.username = state.friendUserData.getName();          
			state.photoURL = state.friendUserData.getPhoto();
			state.defAva = state.friendUserData.getDefaultAvatar();
		} 
		else if (userData instanceof CannonballUserData)
		{
			state.cannonballUserData = (CannonballUserData) userData;
			state.defAva = state.cannonballUserData.getDefaultAvatar();
			state.uid = state.cannonballUserData.getUuid();
			state.username = state.cannonballUserData.getFullName();
			state.photoURL = state.cannonballUserData.getPhoto();
		}	

		// equals is called on the logged-in user's uuid, so a null state.uid gives false here
		// rather than throwing.
		if (LoginManager.getInstance().getCurrentUserData().getUuid().equals(state.uid))
		{
			state.action = ACTION_NONEDITABLE;
		}
	}	
	
	/**
	 * Both buttons get images and listeners; the bar type follows state.action and the back
	 * button's visibility follows isActivity.
	 */
	private void initActionBar()
	{
		actionBar =  (NewPlanActionBar) view.findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.action_bar_title_profile));
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_TITLE_CENTER);
		
		// For example ACTION_UNKNOWN or ACTION_NONEDITABLE switches to LEFT_BUTTON_LAYOUT; only
		// ACTION_FRIEND and ACTION_NOFRIEND keep the two-button layout with a centered title.
		if ( (state.action != ACTION_FRIEND) && (state.action != ACTION_NOFRIEND) ) {
			actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
		}
		
		if (!isActivity){
			actionBar.setLeftButtonVisibility(View.INVISIBLE);	
		} else {
			actionBar.setLeftButtonVisibility(View.VISIBLE);
		}
		actionBar.setRightButtonVisibility(View.VISIBLE);
		actionBar.setRightButtonImageResource(R.drawable.ic_nav_settings);
		actionBar.setLeftButtonImageResource(R.drawable.ic_back);
		
		actionBar.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // The settings button opens ProfileActivity whichever profile is on screen.
                ProfileActivity.start(getActivity());
			}

		});
		
		actionBar.setLeftButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Finishes the host activity; the button is visible only when isActivity is true.
				getActivity().finish();
			}

		});
	}

	/**
	 * Looks up every view the later methods use, so it must run before setData, setListeners and
	 * the visibility helpers, which would otherwise hit null fields.
	 */
	private void initHeader() {
		
		Typeface roboto = FontUtil.getRobotoRegular(getActivity());		
		
		photoImage = (CircularImageView) view.findViewById(R.id.profile_user_photo);
		profileUserDescriptionImage = (ImageView) view.findViewById(R.id.profile_user_header_picture);
		editProfileButton = (Button) view.findViewById(R.id.profile_edit_button);
		badgesHorizontalScroll = (HorizontalScrollView) view.findViewById(R.id.profile_badges_horizontal);
		badgesLayout = (LinearLayout) view.findViewById(R.id.profile_badges_layout);
		
		
		friendsCountTextView = (TextView) view.findViewById(R.id.profile_user_friends_count_text_view);
		friendsCountDescriptionTextView = (TextView) view.findViewById(R.id.profile_user_friends_count_description_text_view);
		friendsProgressBar = (ProgressBar) view.findViewById(R.id.profile_user_friends_progress);
		
		eventsCountTextView = (TextView) view.findViewById(R.id.profile_user_events_count_text_view);
		eventsCountDescriptionTextView = (TextView) view.findViewById(R.id.profile_user_events_count_description_text_view);
		eventsProgressBar = (ProgressBar) view.findViewById(R.id.profile_user_events_progress);
		
		recommendedButton = (Button) view.findViewById(R.id.profile_button_toggle_recommended);
		recommendedLayout = (RelativeLayout) view.findViewById(R.id.profile_recommended_layout);
		recommendedListView = (ListView) view.findViewById(R.id.recommended_list_view);
		
		progressBar = (ProgressBar) view.findViewById(R.id.user_profile_progress_bar);
	
		friendsCountLayout = (RelativeLayout) view.findViewById(R.id.profile_user_friends_layout);
		
		noUpcomingEventTextView = (TextView) view.findViewById(R.id.activitiy_user_no_events);		
		
		friendsCountTextView.setTypeface(roboto);
		friendsCountDescriptionTextView.setTypeface(roboto);		
		eventsCountTextView.setTypeface(roboto);
		eventsCountDescriptionTextView.setTypeface(roboto);
        
      	// The header background is a bundled drawable passed through StorageUtil.scaleBitmap with
      	// 500 as its size argument, the same for every user.
      	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beach5);
      	bitmap = StorageUtil.scaleBitmap(bitmap, 500, getActivity());

      	profileUserDescriptionImage.setImageBitmap(bitmap);
	}

	/**
	 * Nothing is saved, and initState ignores savedInstanceState, so profile data is rebuilt from
	 * the intent each time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	
	}
	
	@Override
	public void onStart() {

		super.onStart();

		// Rebinds fresh receiver objects from this fragment so results arriving after a stop and
		// restart reach the current instance; state is null if onCreateView never ran.
		if(this.state!=null){
			this.state.attach(this);
		}
	}

	@Override
	public void onDestroy() {

		// Unregisters the GPS listener so the LocationManager no longer holds a reference to this
		// fragment.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		
		super.onDestroy();
		
		// Clears the receivers after the superclass call; detach may run twice, once from onStop
		// and again here, which clearReceiver tolerates.
		if(this.state!=null){
			this.state.detach();
		}		
	}
	
	@Override
	public void onStop() {

		super.onStop();

		// From here until onStart, results from HttpService are dropped instead of touching views
		// of a stopped fragment.
		if(this.state!=null){
			this.state.detach();
		}		
	}	
	
	

	private void setListeners() {
		friendsCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Passes the last FriendsData stored by LoadFriendsReceiver, or the empty one
				// State starts with if the request has not finished.
				Intent i = new Intent(getActivity(), FriendsActivity.class);
				i.putExtra("friends_data", state.friendsData);
				i.putExtra(EXTRA_ACTION, "VIEW_MY_FRIEND_LIST").
				addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivityForResult(i, 1);				
			}
		});
		
		editProfileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(getActivity(), ProfileChangeActivity.class);
				startActivityForResult(intent, PROFILE_CHANGE_REQUEST_CODE);
			}
		});		
		
		recommendedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles the recommended list; loadRecomended also makes it visible once results
				// arrive.
				if (recommendedLayout.getVisibility() == View.VISIBLE) {
					recommendedLayout.setVisibility(View.GONE);
				} else {
					recommendedLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Set in onCreateView from the IS_ACTIVITY extra before initActionBar reads it.
	 */
	private boolean isActivity;
		
    /**
     * Only one database load runs at a time: a running task is cancelled with interruption, and
     * AsyncTask then skips onPostExecute for it, so a stale result cannot overwrite the views.
     */
    public void findPlansInDb() {

    	if (state.loadFromDBTask != null) {
    		state.loadFromDBTask.cancel(true);
    	}

    	// Seconds since the epoch; the window runs from now to now + 2592000 seconds, which is 30
    	// days of 86400 seconds, and the own-profile query uses it as its date bounds.
    	Long now = System.currentTimeMillis() / 1000;

    	state.loadFromDBTask = new LoadFromDBAsyncTasks(this);
    	state.loadFromDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, now,
    			now + 2592000L);
    }
    
    /**
     * Starts the server load over the same window as findPlansInDb, cancelling any earlier server
     * task, with coordinates from the last GPS fix when permission allows.
     */
    public void findPlansInServer(String uuid) {

        Location lastKnowLocation = null;
    	Location loc = null;
    	
    	if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    		lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	  	
    	}

    	// A new Location starts at latitude and longitude 0; these are the coordinates sent when
    	// there is no usable fix.
    	loc = new Location("fakeLocation");
    	
    	
    	if (state.loadTask != null) {
    		state.loadTask.cancel(true);
    	}
    	
    	state.loadTask = new LoadFeedsAsyncTasks(this);

    	Long now = System.currentTimeMillis() / 1000;
    	
        // A fix with latitude or longitude exactly 0 counts as unusable; for example a last fix of
        // (0, 12.5) is sent as (0, 0).
        if ((lastKnowLocation == null) || (lastKnowLocation.getLatitude() == 0) || (lastKnowLocation.getLongitude() == 0)) {
        
        	// The task receives start, end, latitude, longitude and 0 in that order.
        	state.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, now,
            	now + 2592000L, loc.getLatitude(), loc.getLongitude(), 0);
        	
        } else {
        	
        	state.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, now,
                	now + 2592000L, lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude(), 0); 	 
            	}
    }

	/**
	 * Must follow initHeader, since it writes to the action bar, photo view and header buttons
	 * found there.
	 */
	private void setData() {

		actionBar.setTitle(state.username);          
      
        if (safeToUse(state.photoURL)) {
        
        	// A photo URL equal to this default-avatar address is not downloaded; a local drawable
        	// is shown instead.
        	if(state.photoURL.equals("https://cdn.example/default_avatar.png")) {

        		// defAva holds a drawable resource id; 0 means none was given, so DateUtil
        		// supplies a random avatar.
        		if(state.defAva==0)
        			// no stored default avatar: use a random one
        			photoImage.setImageDrawable(getResources().getDrawable(DateUtil.getRandomAvatar()));
        		else
        			photoImage.setImageDrawable(getResources().getDrawable(state.defAva));
        	} else {
            
        	
            	// Loads asynchronously; only a completed load replaces the image, so a failed or
            	// cancelled load leaves the view as it was.
            	ImageLoader.getInstance().loadImage(state.photoURL,
            			new ImageLoadingListener() {

            		@Override
            		public void onLoadingStarted(String arg0, View arg1) {
            		}

            		@Override
            		public void onLoadingFailed(String arg0, View arg1,
            				FailReason arg2) {
            		}

            		@Override
            		public void onLoadingComplete(String arg0, View arg1,
            				Bitmap arg2) {

            			photoImage.setImageBitmap(arg2);
            		}

            		@Override
            		public void onLoadingCancelled(String arg0, View arg1) {
            		}
            	});
        	}
        }
        
        if(safeToUse(state.username)) {
        	actionBar.setTitle(state.username);
        }
        
        // edit, badges and recommended streams are only shown on the own profile
        if (!LoginManager.getInstance().getCurrentUserData().getUuid().equals(state.uid)) {
        	editProfileButton.setVisibility(View.GONE);
        	badgesHorizontalScroll.setVisibility(View.GONE);
        	badgesLayout.setVisibility(View.GONE);
        	recommendedLayout.setVisibility(View.GONE);
        	recommendedButton.setVisibility(View.GONE);
        } else {
        	// Recommended streams are fetched only for the own profile; the list and its toggle
        	// keep their layout state until results arrive.
        	loadRecomended();
        }
		
	}

	/**
	 * True for any string that is neither null nor empty.
	 */
	private boolean safeToUse(String str) {
		return !TextUtils.isEmpty(str);
	}
	
	/**
	 * visibility drives the count and its label, loaderVisibility the spinner; GONE rather than
	 * INVISIBLE lets the layout collapse.
	 */
	private void setFriendsVisibility(boolean visibility, boolean loaderVisibility) {
		friendsCountTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		friendsCountDescriptionTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		friendsProgressBar.setVisibility(loaderVisibility ? View.VISIBLE : View.GONE);
	}
	
	private void setEventsTextVisibility(boolean visibility, boolean loaderVisibility) {
		
    	eventsCountTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    	eventsCountDescriptionTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    	eventsProgressBar.setVisibility(loaderVisibility ? View.VISIBLE : View.GONE);
	}	
	
	
	/**
	 * Progress and completion of this request arrive at AcceptRequestReceiver through
	 * state.acceptRequestReceiver.
	 */
	public void acceptRequest(String uuid) {
		
		Intent intent = new Intent(getActivity(), HttpService.class);			
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.acceptRequestReceiver);
		intent.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(getActivity(), uuid));
		getActivity().startService(intent);		
	}
	
	/**
	 * The result arrives at RemoveFriendsReceiver, which sets removedFlag on success.
	 */
	public void removeFriend(String uuid) {
		
		Intent intent = new Intent(getActivity(), HttpService.class);			
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.removeFriendsReceiver);
		intent.putExtra("EXTRA_HTTP_COMMAND", new DeleteUserFriendsCommand(getActivity(), uuid));
		getActivity().startService(intent);		
	}		
		
	
	/**
	 * GetBadgesCommand is given no uuid here; GetBadgesReceiver fills the badge row from its
	 * result.
	 */
	private void getBadges() {
		
		Intent intent = new Intent(getActivity(), HttpService.class);			
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.getBadgesReceiver);
		intent.putExtra("EXTRA_HTTP_COMMAND", new GetBadgesCommand(getActivity()));
		getActivity().startService(intent);		
	}			
	
	/**
	 * Opens another profile in its own ProfileUserActivity; IS_ACTIVITY true makes the new screen
	 * show its back button.
	 */
	private void startProfileActivity(FriendUserData user)
	{
		Intent intent = new Intent(getActivity(), ProfileUserActivity.class);
		intent.putExtra(EXTRA_USER, user);
		intent.putExtra(IS_ACTIVITY, true);
		startActivity(intent);
	}	
	
	
	/**
	 * Sends the stream's uuid as a friend request; AddFriendsReceiver reports the outcome as a
	 * toast or an error.
	 */
	private void postFriendRequest(FriendUserData stream) {
		
		Intent intent = new Intent(getActivity(), HttpService.class);
		intent.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(getActivity(),  stream.getUuid()));
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.addFriendsReceiver);
		getActivity().startService(intent);
	}	
	
	/**
	 * The own profile asks with the logged-in uuid and false as the last argument, any other with
	 * state.uid and true; LoadFriendsReceiver handles both answers.
	 */
	private void loadFriends(int offset, int length) {
		
		Intent intent = new Intent(getActivity(), HttpService.class);			
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.loadFriendsReceiver);
		
		// state.uid is dereferenced here, so this is only called with a non-empty uid, as
		// onCreateView checks.
		if(state.uid.equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
			intent.putExtra("EXTRA_HTTP_COMMAND", new GetUserFriendsCommand(getActivity(), LoginManager.getInstance().getCurrentUserData().getUuid(), offset, length, false));
		} else {
			intent.putExtra("EXTRA_HTTP_COMMAND", new GetUserFriendsCommand(getActivity(), state.uid, offset, length, true));
		}
		
		getActivity().startService(intent);		
	}	

	/**
	 * Fetches the recommended endpoint on the thread pool; the callback checks getActivity so a
	 * result arriving after the fragment is detached is ignored.
	 */
	private void loadRecomended() {
		GetStreamsFromServerAsyncTask getStreamsFromServerAsyncTask = new GetStreamsFromServerAsyncTask(getActivity(), "users/index/recommended/me" , 
				true,
				new CalendarUtil.GetStreamsFromServerAsyncTaskCallback() {

					@Override
					public void onComplete(ArrayList<FriendUserData> streams) {

						// A null or empty list leaves the recommended views as setData left them.
						if (streams != null && streams.size() > 0 && getActivity()!=null) {
							// Each row's add action sends a friend request and a tap on the row
							// opens that user's profile.
							recommendedAdapter = new StreamsAdapter(getActivity(),
									streams, new StreamsAdapter.AddStreamCallback() {

										@Override
										public void addStream(FriendUserData stream) {
											postFriendRequest(stream);
										}
									},
									new StreamsAdapter.StartProfileCallback() {

										@Override
										public void startProfileUserActivity(FriendUserData stream) {
											startProfileActivity(stream);
											
										}
									});
							
							recommendedListView.setAdapter(recommendedAdapter);

							recommendedLayout.setVisibility(View.VISIBLE);
							recommendedButton.setVisibility(View.VISIBLE);
						}
					}
				});
		getStreamsFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}		
	
	/**
	 * Offers to open PickNewStreamsActivity at the recommended endpoint when the profile's user
	 * object reports getIsExternal; friendUserData is used when no CannonballUserData is held.
	 */
	private void seeRecommendedStreamsAlert() {
		
		if (state.cannonballUserData != null)
		{
			if (state.cannonballUserData.getIsExternal()) {
				new AlertDialog.Builder(getActivity())
				.setTitle("Check reccomended streams")
				.setMessage("Would you like to check some recomended streams we have for you?")
				.setPositiveButton(R.string.go_to_recommended_streams, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						Intent i = new Intent(getActivity(), PickNewStreamsActivity.class);
						// Only the StreamCategory's endpoint is passed, under the CALENDAR_KEYWORD
						// key.
						i.putExtra(InterestingCalendarsActivity.CALENDAR_KEYWORD, new StreamCategory("Recommended", "users/index/recommended/me", R.drawable.ic_mostpopular).getEndpoint());			
						startActivity(i);       
					}
				})
				.setNegativeButton(R.string.dont_go_to_recommended_streams, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing just dismiss
					}
				})
				.show();			
			}
		} else {
			if (state.friendUserData.getIsExternal()) {
				new AlertDialog.Builder(getActivity())
				.setTitle("Check reccomended streams")
				.setMessage("Would you like to check some recomended streams we have for you?")
				.setPositiveButton(R.string.go_to_recommended_streams, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						Intent i = new Intent(getActivity(), PickNewStreamsActivity.class);
						i.putExtra(InterestingCalendarsActivity.CALENDAR_KEYWORD, new StreamCategory("Recommended", "users/index/recommended/me", R.drawable.ic_mostpopular).getEndpoint());			
						startActivity(i);       
					}
				})
				.setNegativeButton(R.string.dont_go_to_recommended_streams, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing just dismiss
					}
				})
				.show();			
			}
			
		}
	}	
	
	/**
	 * Linear scan of cannonballFriendList for the logged-in user's uuid; it stops at the first
	 * match, and an empty list gives false.
	 */
	private boolean checkIfIsFriend(FriendsData friendsData) 
	{
		boolean result = false;
		
		String ownUuid = LoginManager.getInstance().getCurrentUserData().getUuid();
		
		for (FriendUserData userData:friendsData.cannonballFriendList) {
			
			if (ownUuid.equals(userData.getUuid())) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes friendCount as the number; the label is the following title whatever the count.
	 */
	private void afterLoadFriendsList(FriendsData friendsData)
	{
		friendsCountDescriptionTextView.setText(R.string.profile_user_following_title);
		
		friendsCountTextView.setText(String.valueOf(friendsData.friendCount));
	}	
	
	@Override
	public void onLocationChanged(Location arg0) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}	
	
	/**
	 * Loads stored events off the main thread; params hold the window start and end in seconds,
	 * and the returned Message has what 0 with the sorted list, 1 with an authentication error
	 * text or 2 with any other error text.
	 */
	private class LoadFromDBAsyncTasks extends AsyncTask<Object, Void, Message> {

		/**
		 * The fragment this task reports to; onPostExecute does nothing once it is no longer
		 * attached.
		 */
		private ProfileUserFragment activity;

		public LoadFromDBAsyncTasks(ProfileUserFragment activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Hides the grid and shows the main spinner until a result arrives.
			setContentVisibility(false);
		}

		@Override
		protected Message doInBackground(Object... params) {

			
			Message message = new Message();

			try {

				ArrayList<String> eventIds = new ArrayList<String>();
				ArrayList<EventData> events = new ArrayList<EventData>();
				ArrayList<EventData> eventsInRange = new ArrayList<EventData>();

				Long startMin = (Long) params[0];
				Long startMax = (Long) params[1];
								
				// Own profile: events with startDate after the window start and endDate at or
				// before its end. Other profile: all stored events whose uuid column equals
				// state.uid, with no date bounds.
				if(state.uid.equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
			      
			      // The helper is reference counted; each getHelper is paired with releaseHelper
			      // in a finally block so it is released even when the query throws.
			      DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
			      // No catch here: a SQLException reaches the outer catch and becomes what 2.
			      try {
			      EventDao eventDao = helper.getEventDao();
			      eventsInRange.addAll(eventDao.queryBuilder().where().gt("startDate", startMin).and().le("endDate", startMax).query());
			      } finally {
			    	  OpenHelperManager.releaseHelper();
			      }

			      for(EventData eventData:eventsInRange) {
						eventIds.add(eventData.getEid());								
					}	
				} else {
					
					DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
			
					try {
						QueryBuilder<EventData, Integer> friendsEventsQb = helper.getEventDao().queryBuilder();
						friendsEventsQb.where().eq("uuid", state.uid);
						
						List<EventData> friendsEvents = friendsEventsQb.query(); 

						for(EventData friendEvent:friendsEvents) {
							eventIds.add(friendEvent.getEid());	
						}						
						
					} catch (SQLException e) {
						// Here a SQLException is only printed; the task goes on with whatever ids
						// were collected, possibly none.
						e.printStackTrace();
					} finally {
						OpenHelperManager.releaseHelper();				      
					}						
				}
				
				// The queries only supply event ids; GetPlansFromBase loads the full events for
				// them.
				events = GetPlansFromBase.getEventsFromBase(eventIds);
				
				// Sorted by EventData's own compareTo before conversion to months.
				Collections.sort(events);
				
				message.what = 0;
				message.obj = events;

			} catch (AuthenticationException ae) {

				LogUtil.log(getActivity(), TAG,
						"AuthenticationException while load events for SC", ae);

				// Authentication failures are kept as code 1, apart from other failures (2); both
				// reach TransportErrorUtil in onPostExecute.
				message.what = 1;
				message.obj = ae.getMessage();

			} catch (Exception e) {

				LogUtil.log(getActivity(), TAG, "Problem while load events for SC", e);

				message.what = 2;
				message.obj = e.getMessage();
			}

			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			// Guards against a result arriving after the fragment left its activity.
			if (activity != null && activity.getActivity() != null) 
			{
				switch (result.what) {

				case 0:

					ArrayList<EventData> events = (ArrayList<EventData>) result.obj;
					
				    // The month list is kept in mMonthEvents and reaches DayViewActivity through
				    // the tile click handlers in updateList.
				    mMonthEvents = EventsConverter.eventsToSocialMonths(events);
				    
					if (events != null && events.size() > 0) {
						// Section title
						if (events.size() > 1) {
							// Plural title for two or more events, singular for exactly one.
							eventsCountDescriptionTextView.setText(R.string.profile_user_events_title);
						} else {
							eventsCountDescriptionTextView.setText(R.string.profile_user_event_title);
						}							
						
						eventsCountTextView.setText(String.format("%d", events.size()));
						
						updateList(mMonthEvents);
						setContentVisibility(true);
					} else {
						
						// Empty result: shows the no-events text and stops the spinner but leaves
						// the grid container hidden from onPreExecute.
						noUpcomingEventTextView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						
						eventsCountTextView.setText("0");
					}
					
					// The count is shown in both the empty and non-empty cases; the server load
					// starts right after, so an error result from this task ends the chain.
					setEventsTextVisibility(true, false);
					
					// MOSTRAR CONTENIDO SERVER
					findPlansInServer(state.uid);

					break;
				
				default:
					// Message with what 1 or 2 and the error text.
					TransportErrorUtil.processError(result, getActivity());
					break;
				}
			}
		}
	}	
	
	
	
	/**
	 * Server counterpart of LoadFromDBAsyncTasks, returning a Message of the same shape: what 0
	 * with the sorted events, 1 or 2 with an error text.
	 */
	private class LoadFeedsAsyncTasks extends AsyncTask<Object, Void, Message> {

		private ProfileUserFragment activity;

		public LoadFeedsAsyncTasks(ProfileUserFragment activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Message doInBackground(Object... params) {


			Message message = new Message();

			try { 

				ArrayList<EventData> events = new ArrayList<EventData>();

				Long  startMin = (Long) params[0];
				Long startMax = (Long) params[1];

				// The own profile is queried by the date window; another user's plans are asked
				// for by uid only.
				if(state.uid.equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
					events = new GetPlansIndexWithoutLocationCommand(getActivity(), startMin, startMax, null, null).execute(null);
				} else {
				
					events  = new GetFriendsPlansIndexCommand(getActivity(), state.uid).execute(null);
					
				 }
				
				// A null list from either command throws here and lands in the generic catch as
				// what 2.
				Collections.sort(events);
				
				message.what = 0;
				message.obj = events;

			} catch (AuthenticationException ae) {

				LogUtil.log(getActivity(), TAG,
						"AuthenticationException while load events for SC", ae);

				message.what = 1;
				message.obj = ae.getMessage();

			} catch (Exception e) {

				LogUtil.log(getActivity(), TAG, "Problem while load events for SC", e);

				message.what = 2;
				message.obj = e.getMessage();
			}

			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (activity != null && activity.getActivity() != null) {
				
				switch (result.what) {

				case 0:

					// Server results are applied only for other users' profiles; for the own
					// profile the database result stays on screen and this branch does nothing.
					if(!state.uid.equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
						
						ArrayList<EventData> events = (ArrayList<EventData>) result.obj;
						
						mMonthEvents = EventsConverter.eventsToSocialMonths(events);
						
						if (events != null && events.size() > 0)
						{
							// Clears a no-events text the database step may have shown.
							noUpcomingEventTextView.setVisibility(View.GONE);
							eventsCountTextView.setText(String.format("%d", events.size()));

							updateList(mMonthEvents);
							
							setContentVisibility(true);
							
						} else {
							
							// The container is made visible even with no events, keeping whatever
							// updateList last drew in it.
							setContentVisibility(true);
							noUpcomingEventTextView.setVisibility(View.VISIBLE);
							eventsCountTextView.setText("0");
							
						}
						setEventsTextVisibility(true, false);
					}							
					break;

				default:
					TransportErrorUtil.processError(result, getActivity());
					break;
				}
			}
		}
	}
	
	
	/**
	 * Holds profile data, running tasks and result receivers; the receivers are
	 * DetachableResultReceiver objects, so their target can be swapped or cleared while
	 * HttpService keeps the same object.
	 */
	private class State 
	{
		public FriendUserData friendUserData;
		public CannonballUserData cannonballUserData;

		public int action;
		public String photoURL;
		public String uid;
		public String username;
		
		
		
		public DetachableResultReceiver acceptRequestReceiver;
		public DetachableResultReceiver getBadgesReceiver;
		public DetachableResultReceiver loadFriendsReceiver;
		public DetachableResultReceiver inviteFriendsReceiver;
		public DetachableResultReceiver removeFriendsReceiver;
		public DetachableResultReceiver addFriendsReceiver;
		
		/**
		 * Starts empty so the friends screen gets a non-null object even before the friends
		 * request finishes.
		 */
		public FriendsData friendsData = new FriendsData();
		public ArrayList<Badge> badges = new ArrayList<Badge>();

		public int defAva;

		
		public LoadFeedsAsyncTasks loadTask;
		public LoadFromDBAsyncTasks loadFromDBTask;

		
		public State() 
		{
			// The no-argument Handler binds to the calling thread's looper; State is built in
			// onCreateView on the main thread, so results are delivered there.
			Handler handler = new Handler(); 

			acceptRequestReceiver  = new DetachableResultReceiver(handler);
			getBadgesReceiver  = new DetachableResultReceiver(handler);
			loadFriendsReceiver = new DetachableResultReceiver(handler); 
			inviteFriendsReceiver = new DetachableResultReceiver(handler);
			removeFriendsReceiver = new DetachableResultReceiver(handler);
			addFriendsReceiver = new DetachableResultReceiver(handler);
		}
		
		/**
		 * Each call makes new inner receiver instances bound to the given fragment, replacing any
		 * earlier targets.
		 */
		public void attach(ProfileUserFragment fragment) 
		{
			this.loadFriendsReceiver.setReceiver(fragment.new LoadFriendsReceiver());
			this.getBadgesReceiver.setReceiver(fragment.new GetBadgesReceiver());
			this.inviteFriendsReceiver.setReceiver(fragment.new InviteFriendsReceiver());
			this.removeFriendsReceiver.setReceiver(fragment.new RemoveFriendsReceiver());
			this.acceptRequestReceiver.setReceiver(fragment.new AcceptRequestReceiver());
			this.addFriendsReceiver.setReceiver(fragment.new AddFriendsReceiver());
			
		}
		
		/**
		 * After clearReceiver, results arriving for these requests are dropped. A new State is
		 * only made in onCreateView; the bindings are made again in onStart.
		 */
		public void detach() 
		{
			this.loadFriendsReceiver.clearReceiver();
			this.getBadgesReceiver.clearReceiver();
			this.inviteFriendsReceiver.clearReceiver();			
			this.removeFriendsReceiver.clearReceiver();
			this.acceptRequestReceiver.clearReceiver();
			this.addFriendsReceiver.clearReceiver();
		}
	}	
	
	public class InviteFriendsReceiver implements DetachableResultReceiver.Receiver 
	{
		public InviteFriendsReceiver() 
		{
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// resultCode 0 shows the progress dialog, 1 reports EXTRA_ERROR_CODE, 2 marks the
			// profile as a friend.
			switch (resultCode) 
			{
			case 0: 
				
				mDialogProgress.show();
				
				break;
				
			case 2: 
				
				// Success offers recommended streams and redraws the count from the stored
				// FriendsData, which is not reloaded here.
				state.action = ACTION_FRIEND;
				
				seeRecommendedStreamsAlert();
				
				afterLoadFriendsList(state.friendsData);
				
				removedFlag = false;
				
				// Dismiss is guarded because a result may arrive without a code 0 having shown the
				// dialog.
				if(mDialogProgress.isShowing()) {
					mDialogProgress.dismiss();
				}				
				
				break;
			case 1:

				int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
				TransportErrorUtil.processError(errorCode, getActivity());	
				
				if(mDialogProgress.isShowing()) {
					mDialogProgress.dismiss();
				}				
					
				break;
			}
		}
	}		
	
	private class AddFriendsReceiver implements DetachableResultReceiver.Receiver 
	{
		public AddFriendsReceiver() {}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// Only codes 1 and 2 are handled; any other code is ignored.
			switch (resultCode) 
			{
  
				case 1:	
					TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());	
					break;
  
				case 2:
					Toast.makeText(getActivity(), "Stream Added", Toast.LENGTH_LONG).show();
					break;	
			}
		}
	}	
	
	private class LoadFriendsReceiver implements DetachableResultReceiver.Receiver 
	{
		public LoadFriendsReceiver()
		{
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// Drives the friends count: 0 shows only the spinner, 1 hides both spinner and count,
			// 2 stores the FriendsData from EXTRA_RESULT and shows it.
			switch (resultCode) 
			{
				case 0: 
					
					setFriendsVisibility(false, true);
					
					break;
				case 1:
					
					setFriendsVisibility(false, false);
				
					break;
					
				case 2: 
					
					state.friendsData = (FriendsData) resultData.getSerializable("EXTRA_RESULT");
					
					setFriendsVisibility(true, false);
					
					// A loaded list sets ACTION_FRIEND for any profile but the user's own, without
					// looking at the list contents.
					if (LoginManager.getInstance().getCurrentUserData().getUuid().equals(state.uid)) 
					{
						state.action = ACTION_NONEDITABLE;
					} 
					else 
					{
						state.action = ACTION_FRIEND;
					}
					
					afterLoadFriendsList(state.friendsData);
					
					break;
			}
		}
	}		

	private class GetBadgesReceiver implements DetachableResultReceiver.Receiver 
	{
		public GetBadgesReceiver()
		{
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// Codes 0 and 1 are ignored, so a failed badge request leaves the row as setData left
			// it.
			switch (resultCode) 
			{
				case 0: 					
					break;
				case 1:
					break;
				case 2: 
					
					state.badges = (ArrayList<Badge>) resultData.getSerializable("EXTRA_RESULT");
					
					// An empty list hides both the scroll view and its layout.
					if (state.badges.size() > 0) {
						
						placeBadgesInLayout(state.badges);			
					} else {
						badgesHorizontalScroll.setVisibility(View.GONE);
						badgesLayout.setVisibility(View.GONE);	
					}
					
					break;
			}
		}
	}		
	
	/**
	 * Appends one square ImageView per badge to the existing children, sized so seven fit across
	 * the screen after 150 px are set aside.
	 */
	private void placeBadgesInLayout(ArrayList<Badge> badges)
	{
        badgesHorizontalScroll.setVisibility(View.VISIBLE);
        badgesLayout.setVisibility(View.VISIBLE);
		
		
		Point size  =  App.getScreenSize(getActivity());		
		// For a 1080 px wide screen, (1080 - 150) / 7 = 132 px per icon; with 10 px margins on
		// each side a badge takes 152 px, and the horizontal scroll handles overflow.
		int itemSize = (size.x - 150) / 7;
		
		for (Badge badge : badges) {

			ImageView badgeIcon = new ImageView(getActivity());
			ImageLoader.getInstance().displayImage(badge.getImage(), badgeIcon);
			
			// Added before reading its layout params: addView supplies default
			// LinearLayout.LayoutParams, and before that getLayoutParams returns null.
			badgesLayout.addView(badgeIcon);			
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) badgeIcon.getLayoutParams();
			
			params.width = itemSize;
			params.height = itemSize;
			
			params.leftMargin = 10;
			params.rightMargin = 10;
			
			badgeIcon.setLayoutParams(params);
		}
	}	
	
	public class RemoveFriendsReceiver implements DetachableResultReceiver.Receiver 
	{
		public RemoveFriendsReceiver() 
		{
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// On success only removedFlag is set and the dialog closed; the friends count is not
			// refreshed here.
			switch (resultCode) 
			{
			
			case 0: 
				
				mDialogProgress.show();
				break;
				
				case 1:	
					
					int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
					TransportErrorUtil.processError(errorCode, getActivity());	
					
					if(mDialogProgress.isShowing()) {
						mDialogProgress.dismiss();
					}						
					
					break;
  
				case 2:
					
					removedFlag = true;
					
					if(mDialogProgress.isShowing()) {
						mDialogProgress.dismiss();
					}						
					
					break;	
			}
		}
	}	
	
	public class AcceptRequestReceiver implements DetachableResultReceiver.Receiver 
	{
		public AcceptRequestReceiver() 
		{
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// Errors only close the dialog, with no message shown; success redraws the count from
			// the stored FriendsData.
			switch (resultCode) 
			{
			
			case 0: 
				
				mDialogProgress.show();
				break;
				
				case 1:	
					
					if(mDialogProgress.isShowing()) {
						mDialogProgress.dismiss();
					}						
					
					break;
  
				case 2:
					
					afterLoadFriendsList(state.friendsData);
					
					if(mDialogProgress.isShowing()) {
						mDialogProgress.dismiss();
					}						
					
					break;	
			}
		}
	}	
	
	/**
	 * Grid and main spinner are exclusive: showing one hides the other.
	 */
	private void setContentVisibility(boolean visible) 
    {
		containerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
	
	/**
	 * Rebuilds the grid from scratch: a header for each month that has days, then square tiles for
	 * the days that have events, three per row, each placed by absolute margins inside
	 * containerLayout.
	 */
	private void updateList(ArrayList<SocialMonth> months) {
		
		Typeface roboto = FontUtil.getRobotoLight(getActivity());		
		Point size  =  App.getScreenSize(getActivity());
		
        // For a 1080 px screen, itemWidth = (1080 - 40) / 3 = 346 and divideCalendarElements =
        // (1080 - 1038) / 4 = 10, giving four equal gaps around three tiles.
        int itemWidth = (size.x - 40) / 3;			        
		int divideCalendarElements = (size.x - (itemWidth * 3) ) / 4;
		
		int totalDays = 0;
		int monthDivisionY = 0;
		// Header height in pixels; monthDivisionY is the running top offset of the current month's
		// header.
		int monthDivisionHeight = 85;		
		
		int i = 0, j = 0, k=0;
		int x = 0, y = 0;
		// Removes views from an earlier call, since both the database and the server task may call
		// this.
		containerLayout.removeAllViews();
		
		
		for (i = 0; i < months.size(); i++) {
			
			// Months with no days add no views, though the offset below still advances.
			if(months.get(i).getDays().size()>0){
				
				SocialMonth month = months.get(i);
				ArrayList<SocialDay> days = month.getDays();
			 
				LayoutInflater myLayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View monthDivisionView = myLayout.inflate(R.layout.month_division, null);
				
				TextView monthText = (TextView) monthDivisionView.findViewById(R.id.month_description_item);
				monthText.setText(DateUtil.getMonthName(months.get(i).getMonth() + 1) + " " + String.format(" %d", months.get(i).getYear()));
				monthText.setTypeface(roboto);
				
				containerLayout.addView(monthDivisionView);
				
				// These params exist only after addView, which gives the inflated header default
				// RelativeLayout.LayoutParams.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) monthDivisionView.getLayoutParams();
		        
		        params.height= monthDivisionHeight;
		        params.topMargin = monthDivisionY;
		        
		        monthDivisionView.setLayoutParams(params);
		        
				for (j = 0; j < days.size(); j++) {				

					SocialDay day = days.get(j);
					
					// Effectively final copy of j so the click listener can capture it.
					int jPosition = j;
				    
					LayoutInflater myInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View calendarDay = myInflater.inflate(R.layout.calendar_item, null);

					ImageView dayImage = (ImageView) calendarDay.findViewById(R.id.image_calendar_item);
					
					
					TextView dayTextView = (TextView) calendarDay.findViewById(R.id.day_description_calendar_item);
					TextView dayNumberTextView = (TextView) calendarDay.findViewById(R.id.day_number_description_calendar_item);
					
					Typeface typeface = FontUtil.getRobotoRegular(getActivity());
					
					dayTextView.setText(DateUtil.getDayName(days.get(j).getDate().getDay()));
					dayTextView.setTypeface(typeface);

					dayNumberTextView.setText("" + days.get(j).getDayOfMonth());
					dayNumberTextView.setTypeface(typeface);
					
					dayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					
				     // Days without events get no tile, but j still counts them, so their grid
				     // cell stays empty.
				     if (day.getEvents().size() > 0) {  //mostrar imagen si tiene eventos
			               totalDays = totalDays + 1;
			               
			              
			               // The first event's image stands for the day; a null or empty path
			               // shows default_image.
			               String imgPath = day.getEvents().get(0).getImg(); 
			               if(imgPath != null && !imgPath.equals("")) {
			                  ImageLoader.getInstance().displayImage(imgPath, dayImage);    
			               } else {
			                  
			                  Drawable drawableImage = getResources().getDrawable(R.drawable.default_image);
			                  dayImage.setImageDrawable(drawableImage);
			               }
			               
			               
			               calendarDay.setOnClickListener(new View.OnClickListener() {
			            	   @Override
			            	   public void onClick(android.view.View v) {
			            		   
			            		   ArrayList<SocialDay> newDays = new ArrayList<SocialDay>();
			            		   
			            		   // Passes the clicked day and every later day of the same month,
			            		   // including days without events, together with all months.
			            		   for(int k = jPosition; k < days.size(); k++) {
			            			   newDays.add(days.get(k)); 
			            			   
			            		   }
			            		   
			            		   DayViewActivity.start(getActivity(), day, newDays, -1,months);
								}
			                    
							});
			               
			               containerLayout.addView(calendarDay);
			               
			               ViewGroup.LayoutParams paramsView = calendarDay.getLayoutParams();
			               paramsView.width = itemWidth;
			               paramsView.height = itemWidth;			               
			               
			               calendarDay.setLayoutParams(paramsView);			               
			               
			               
			               // Column j % 3 and row j / 3 give the margins; with itemWidth 346 and
			               // gap 10, j = 4 is column 1, row 1, so x = 10 + 346 + 10 = 366 and y =
			               // 366.
			               if (j % 3 != 0) {
			                  x = divideCalendarElements + (j % 3) * (itemWidth) + (j % 3) * divideCalendarElements;
			               } else {
			                  x = divideCalendarElements;
			               }
			 
			               if (j / 3 < 1) {
			                  y = divideCalendarElements;
			               } else { 
			                  y = divideCalendarElements + (j / 3) * (itemWidth) + (j / 3) * divideCalendarElements;
			               }

			               RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) calendarDay.getLayoutParams();
			               
			               params1.leftMargin = x;
			               // Tiles sit below this month's header, which itself starts at
			               // monthDivisionY.
			               params1.topMargin = y + (monthDivisionHeight) + monthDivisionY;			               
			               
			               calendarDay.setLayoutParams(paramsView);			               
			               
			               k = k + 1;
			               if (k > 2) {
			            	   k = 0;
			               }
			           }
			    }
			}				
			// Moves the next header below the last tile placed: for a month whose last tile has y
			// = 366, the offset grows by 366 + 85 + 346 + 10 = 807. y keeps its previous value
			// when a month places no tile.
			monthDivisionY = monthDivisionY + (int)y + monthDivisionHeight + itemWidth + 10; 
		}
		
	
		 i = totalDays / 3 + (totalDays % 3 == 0 ? 0 : 1);
		 ViewGroup.LayoutParams paramsView = containerLayout.getLayoutParams();
		 // The height reaches below the last month's tiles, month headers included.
		 paramsView.height = monthDivisionY;
		 
		 containerLayout.setLayoutParams(paramsView);					 
   }
	
}
