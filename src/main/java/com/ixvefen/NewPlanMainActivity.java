/*
 * Screen that builds a new plan or edits an existing one from what, where, when, who, say and
 * stream sections. Each section is filled in by a child activity that receives the current
 * EventData and returns an edited copy; that copy replaces state.event and setData redraws the
 * screen from it. Everything the flow needs lives in the nested State: the event, the action taken
 * from the launching intent, the device location and the lists of people still to invite. The plan
 * button either posts a new plan through HttpService, then posts invitations and opens the created
 * plan, or, for an update, uploads a scaled cover image (or updates a calendar event) and returns
 * the edited event to the caller. Service results arrive on three DetachableResultReceivers and
 * from an upload task, all attached in onCreate and detached in onDestroy.
 */
package com.ixvefen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;
import com.ixvefen.analytic.GoogleAnalytics;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.Stream;
import com.ixvefen.fragment.MyStreamsFragment;
import com.ixvefen.fragment.interfaces.UploadImageFragment;
import com.ixvefen.handler.IntentServiceResultReceiver;
import com.ixvefen.handler.VenueHandler;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.UpdateGCalCommand;
import com.ixvefen.task.apiv2.PostPlanInvitesFriendUserDataCommand;
import com.ixvefen.task.apiv2.PostPlansComplexCommand;
import com.ixvefen.util.AmazonS3Util;
import com.ixvefen.util.AsyncTaskUtil;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.ixvefen.widget.PickSuggestedImage;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends AttachImageActivity, which supplies the attached, camera and gallery image files and the
 * startCamera/startGallery helpers used below.
 */
public class NewPlanMainActivity extends AttachImageActivity implements UploadImageFragment, IntentServiceResultReceiver {

	public static final int ACTIVITY_RESULT_PLAN_CREATED = 1;

	
	/**
	 * One request code serves every sub-screen (what, where, when, who, say, stream and share),
	 * because onActivityResult treats them all alike: it takes back the returned event and
	 * redraws.
	 */
	private static final int ADD_NEW_INFO_CODE = 1;
	
	private static final int TIMEOUT_IN_SECONDS = 40;
	/**
	 * The 40-second limit in milliseconds (40 * 1000 = 40000), passed to the location lookup in
	 * onCreate.
	 */
	private static final long TIMEOUT = TIMEOUT_IN_SECONDS * 1000;
	
	private static final String STATE_ACTION = "STATE_ACTION";
	
	public static final int ACTION_ADD = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_VIEW_AFTER_ADD = 3;
	/**
	 * Has the same value, 3, as ACTION_VIEW_AFTER_ADD, so a switch on state.action handles the two
	 * in one case.
	 */
	public static final int ACTION_AFTER_REGISTRATION = 3;
	public static final int PROGRESS_DIALOG_ID = 1;

	private static final String STATE_EVENT = "STATE_EVENT";
	private static final String STATE_LOCATION = "STATE_LOCATION";
	private static final String STATE_NEED_TO_SHOW_TIPS = "STATE_NEED_TO_SHOW_TIPS";
	public static final String EXTRA_ADD_PLAN_TEXT = "EXTRA_ADD_PLAN_TEXT";
	public static final String EXTRA_ADD_PLAN_TO_STREAM = "EXTRA_ADD_PLAN_TO_STREAM";
	public static final String EXTRA_CHALLENGE_PLAN = "EXTRA_CHALLENGE_PLAN";
	
	private static final String TAG = NewPlanMainActivity.class.getSimpleName();
	public static final String ACTION_UPDATE_EVENT_LIST = "com.ixvefen.action.UPDATE_LIST";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_EVENT = "EXTRA_EVENT";
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
	public static final String EXTRA_WHERE_ACTIVITY = "EXTRA_WHERE_ACTIVITY";
	
	/**
	 * onActivityResult here acts only on ADD_NEW_INFO_CODE, so a result for this code goes
	 * straight to the superclass.
	 */
	private static final int REQUEST_CODE_EVENT_VIEW = 2;

	private View sayButton;
	private View streamButton;

	private Button planItButton;
	
	private TextView textWhat;
	private TextView textWhere;
	private TextView textWhen;
	private TextView textWho;
	private TextView textSay;
	private TextView textStream;
	private ImageView imageArrowWhat;
	private ImageView imageArrowWhere;
	private ImageView imageArrowWhen;
	private ImageView imageArrowWho;
	private ImageView imageArrowSay;
	private ImageView imageArrowStream;
	private NewPlanActionBar actionBar;
	private ImageView planPhoto;
	private PickSuggestedImage pickSuggestedImageLayout;
	
	// members widgets
	private HorizontalScrollView whoScrollView;

	private ImageView takePhotoButton;

	private View whatButton;
	private View whereButton;
	private View whenButton;
	private View whoButton;

	private Dialog dialog;

	private LinearLayout membersList;

	private ImageView imageIconWhat;

	/**
	 * Set to true only once CreatePlanReceiver gets a created plan back. onFinish uses it to
	 * choose between RESULT_OK with a refresh flag and result code 5.
	 */
	private boolean isViewingCreatedEvent;

	private TextView takePhotoTextView;

	/**
	 * Built fresh in every onCreate. Only the event, action, location and tips flag are carried
	 * across recreation, through onSaveInstanceState.
	 */
	private State state;

	private boolean suggestedImageShowed = false;


	/**
	 * Holds the plan being edited, the flow's flags and the receivers through which background
	 * work reports back. Service results reach the activity only while attach is in effect.
	 */
	private static class State {
		
		public DetachableResultReceiver updateGCalReceiver;
		
		public DetachableResultReceiver inviteUsersReceiver;

		public DetachableResultReceiver createPlanReceiver;
		
		public boolean needToShowTips ;

		/**
		 * Filled asynchronously by the location callback in onCreate or restored from saved state.
		 * It is passed to the where screen and used for venue lookups.
		 */
		public Location location;

		public boolean isPrivate;
		/**
		 * Each is set to true by setData once its section has a value, and is never set back to
		 * false in this class. The plan button is enabled only when all three are true.
		 */
		public boolean whatOk = false;
		public boolean whereOk = false;
		public boolean whenOk = false;

		public boolean shareFacebook;
		public boolean shareTwitter;
		/**
		 * Set by addPlan when the event id starts with the calendar prefix. finishNewPlan then
		 * adds the old id to the list-update broadcast so the imported entry can be matched.
		 */
		public boolean fromCalendar;
		public boolean shareGCal;
		public int action;
		public boolean[] checkedCalendarItems;
		/**
		 * Kept here so that attach and detach can rebind or release the running upload together
		 * with the receivers.
		 */
		public UploadImageAsyncTask uploadMessageImageAsyncTask;
		/**
		 * Raised just before the SMS composer opens. onResume reacts to it on return, because the
		 * composer is started with request code -1 and so never delivers an onActivityResult.
		 */
		public boolean sentSMS = false;
		public String oldEid;
		/**
		 * invitations accumulates the invitations posted by postInvitations.
		 * externalFriendsToInvite holds invited friends without a uuid, pulled out of the event
		 * before posting. smsFriendsToInvite holds those reached by SMS.
		 */
		private ArrayList<InvitationData> invitations = new ArrayList<InvitationData>();
		private ArrayList<FriendUserData> externalFriendsToInvite = new ArrayList<FriendUserData>();
		private ArrayList<FriendUserData> smsFriendsToInvite = new ArrayList<FriendUserData>();
		public EventData event;
		/**
		 * Starts a new event authored by the logged-in user. The Handler is created on the thread
		 * running onCreate, so the receivers deliver their callbacks there and may touch views.
		 */
		public State () {
			Handler handler = new Handler();
			isPrivate = false;
			event = new EventData();
			
			event.setAuthor(LoginManager.getInstance().getCurrentUserData());
			updateGCalReceiver = new DetachableResultReceiver(handler);
			inviteUsersReceiver = new DetachableResultReceiver(handler);
			createPlanReceiver = new DetachableResultReceiver(handler);
			
			needToShowTips = App.getAppSettings().needToShowTips(); 
		}
		
		
		/**
		 * Binds each receiver to a new inner-class listener of the given activity, and points a
		 * running upload task back at it.
		 */
		public void attach(NewPlanMainActivity activity) {
			updateGCalReceiver.setReceiver(activity.new UpdateGCalReceiver());
			inviteUsersReceiver.setReceiver(activity.new InviteUsersReceiver());
			createPlanReceiver.setReceiver(activity.new CreatePlanReceiver());
			if (uploadMessageImageAsyncTask != null) {
				uploadMessageImageAsyncTask.attach(activity);
			}
		}
		/**
		 * Clears every receiver and the upload task's activity reference, so results that arrive
		 * after destruction do not reach this activity.
		 */
		public void detach() {
			updateGCalReceiver.clearReceiver();
			inviteUsersReceiver.clearReceiver();
			createPlanReceiver.clearReceiver();
			if (uploadMessageImageAsyncTask != null) {
				uploadMessageImageAsyncTask.detach();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_plan_main);

		suggestedImageShowed = false;
		
		actionBar = (NewPlanActionBar) this.findViewById(R.id.action_bar);

		pickSuggestedImageLayout = (PickSuggestedImage) findViewById(R.id.suggested_image);
		pickSuggestedImageLayout.setParent(this);
		actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);

		startTrackingTime();

		// State must exist before the extras below are read, because they write into state.event.
		state = new State();
		state.attach(this);

		// These extras only take effect when state.event is not replaced further down, either by
		// saved state or by an EXTRA_EVENT extra.
		if (getIntent().hasExtra(EXTRA_ADD_PLAN_TEXT)) {
			state.event.setActivity(getIntent().getExtras().getString(EXTRA_ADD_PLAN_TEXT));
		}
		if (getIntent().hasExtra(EXTRA_ADD_PLAN_TO_STREAM)) {
			Stream my_stream = (Stream)getIntent().getExtras().getSerializable(EXTRA_ADD_PLAN_TO_STREAM); 
			state.event.setMyStream(my_stream);
		}

		if (getIntent().hasExtra(EXTRA_CHALLENGE_PLAN)) {
			state.event.setIsChallenge(getIntent().getExtras().getBoolean(EXTRA_CHALLENGE_PLAN));
		} else {
			state.event.setIsChallenge(false);
		}
		
		isViewingCreatedEvent = false;
		// On recreation the saved event, action, location and tips flag win over the intent, and
		// no new location lookup is started.
		if (savedInstanceState != null) {
			state.event = (EventData) savedInstanceState.getSerializable(STATE_EVENT);
			state.action = savedInstanceState.getInt(STATE_ACTION);
			
			state.location = (Location) savedInstanceState.getParcelable(STATE_LOCATION);
			state.needToShowTips = savedInstanceState.getBoolean(STATE_NEED_TO_SHOW_TIPS);
			
			// planPhoto is still null here because initComponents has not run yet, so
			// showImagePreview's null check skips the preview on this call.
			showImagePreview();
			
		} else {
			
			Intent intent = getIntent();
			// -1 is the default when the extra is missing, which never equals
			// CREATE_AFTER_REGISTRATION, so the normal branch runs.
			int createCode = intent.getIntExtra(NewMainActivity.EXTRA_CREATE, -1);
			boolean isActivityAfterRegistration = createCode == NewMainActivity.CREATE_AFTER_REGISTRATION;
			if (isActivityAfterRegistration){
				state.action = ACTION_AFTER_REGISTRATION;	
			} else {
				// With no EXTRA_ACTION the screen behaves as ACTION_ADD. An update always takes
				// its event from the intent, while an add takes one only if it is supplied.
				state.action = intent.getIntExtra(EXTRA_ACTION, ACTION_ADD);
				if (state.action == ACTION_UPDATE) {
					state.event = (EventData) getIntent().getSerializableExtra(EXTRA_EVENT);
				} else if (state.action == ACTION_ADD) {
					if (intent.hasExtra(EXTRA_EVENT)) {
						state.event = (EventData) getIntent().getSerializableExtra(EXTRA_EVENT);
					}
				}	
			}
			
			
			// Only stores the fix, which may arrive after the venue check below has already run.
			// Nothing is redrawn when it arrives.
			LocationAjaxCallback locationCallback = new LocationAjaxCallback() {
				
				@Override
				public void callback(String url, Location loc, AjaxStatus status) {
					state.location = loc;
				}
			};
			locationCallback.timeout(TIMEOUT);
			locationCallback.async(this);
			
		}
		
		// Order matters. initComponents needs state.action to pick labels, setListeners needs the
		// views it found, and setData fills those views from state.event.
		initComponents();
		setListeners();
		setData();

		// Calendar-sourced events are always sent with calendar sharing on, whatever was set
		// before.
		if (state.event != null && state.event.isCalendarEvent()) {
			state.shareGCal = true;
		}
		
		// Runs only when a location is already known, such as one restored from saved state. The
		// asynchronous lookup above does not trigger it.
		if (state.location != null) VenueHandler.getInstance().fetchVenues(this, null, state.location, 1.0, this, null);
	}
	


	@Override
	protected void onStart() {
		super.onStart();
	}



	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Records when the screen opened, under "newPlanTime" in the "default" preferences, so
	 * finishTrackingTime can measure creation time.
	 */
	private void startTrackingTime() {
		SharedPreferences settings = getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		long time = System.currentTimeMillis();
		mEditor.putLong("newPlanTime", time);
		mEditor.commit();
	}
	/**
	 * Reads the start time stored by startTrackingTime. 0 is the default and means none was
	 * recorded.
	 */
	private void finishTrackingTime() {
		SharedPreferences settings = getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		long startTime = settings.getLong("newPlanTime", 0);
		long finishTime;
		if (startTime != 0 ) {
			finishTime = System.currentTimeMillis();
		}
	}

	
	/**
	 * Finds and styles every view, then adjusts labels and hidden rows to state.action. Update
	 * mode hides the say and stream rows.
	 */
	private void initComponents() {
		Typeface robotoRegular = FontUtil.getRobotoRegular(this);

		planPhoto = (ImageView) findViewById(R.id.add_event_wizard_photo);
		whatButton = findViewById(R.id.add_event_wizard_main_what_button);
		whereButton = findViewById(R.id.add_event_wizard_main_where_button);
		whenButton = findViewById(R.id.add_event_wizard_main_when_button);
		whoButton = findViewById(R.id.add_event_wizard_main_who_button);
		sayButton = findViewById(R.id.add_event_wizard_main_say_button);
		streamButton = findViewById(R.id.add_event_wizard_main_stream_button);

		// CONTROLS
		imageArrowWhat = (ImageView) findViewById(R.id.add_event_what_arrow);
		imageArrowWhere = (ImageView) findViewById(R.id.add_event_where_arrow);
		imageArrowWhen = (ImageView) findViewById(R.id.add_event_when_arrow);
		imageArrowWho = (ImageView) findViewById(R.id.add_event_who_arrow);
		imageArrowSay = (ImageView) findViewById(R.id.add_event_say_arrow);
		imageArrowStream = (ImageView) findViewById(R.id.add_event_stream_arrow);

		imageIconWhat = (ImageView) findViewById(R.id.add_event_wizard_main_what_image);

		takePhotoButton = (ImageView) findViewById(R.id.add_event_wizard_take_photo_button);
		takePhotoTextView = (TextView) findViewById(R.id.add_event_wizard_take_photo_text);
		takePhotoTextView.setTypeface(robotoRegular);
		membersList = (LinearLayout) findViewById(R.id.add_event_wizard_main_who_list);

		// CONTROLS
		textWhat = (TextView) findViewById(R.id.add_event_wizard_main_what_text);
		textWhere = (TextView) findViewById(R.id.add_event_wizard_main_where_text);
		textWhen = (TextView) findViewById(R.id.add_event_wizard_main_when_text);
		textWho = (TextView) findViewById(R.id.add_event_wizard_main_who_text);
		textSay = (TextView) findViewById(R.id.add_event_wizard_main_say_text);
		textStream = (TextView) findViewById(R.id.add_event_wizard_main_stream_text);

		textWhat.setTypeface(robotoRegular);
		textWhere.setTypeface(robotoRegular);
		textWhen.setTypeface(robotoRegular);
		textWho.setTypeface(robotoRegular);
		textSay.setTypeface(robotoRegular);
		textStream.setTypeface(robotoRegular);

		whoScrollView = (HorizontalScrollView) findViewById(R.id.add_event_wizard_main_who_scrollview);

		planItButton = (Button) findViewById(R.id.add_event_wizard_main_planit_button);
		planItButton.setTypeface(robotoRegular);
		
		switch (state.action) {
		case ACTION_AFTER_REGISTRATION:
			planItButton.setText(R.string.add_event_wizard_main_planit_button);
			actionBar.setTitle(getString(R.string.new_plan_main_title));			
			actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
			actionBar.setTitle(getString(R.string.sign_up_new_account_title));			

			break;
		case ACTION_ADD:
			planItButton.setText(R.string.add_event_wizard_main_planit_button);
			actionBar.setTitle(getString(R.string.new_plan_main_title));			
			break;
		case ACTION_UPDATE:
			planItButton.setText(R.string.new_plan_main_update_plan);
			actionBar.setTitle(getString(R.string.add_event_action_bar_title_edit));
			
			sayButton.setVisibility(View.GONE);
			streamButton.setVisibility(View.GONE);
			break;

		default:
			break;
		}

		// Create a Dialog to be used for connections
		dialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);

	}
	
	private void setListeners() {
		
		
		// One listener offers three sources for the cover image: the inherited camera and gallery
		// helpers, or suggested images searched from the plan's what and where.
		View.OnClickListener takePhotoListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AlertDialog alertDialog = new AlertDialog.Builder(NewPlanMainActivity.this).create();
				
				// Setting Dialog Title
				alertDialog.setTitle(getString(R.string.profile_change_avatar_dialog_title));

				// Setting Dialog Message
				alertDialog.setMessage(getString(R.string.profile_change_avatar_dialog_message));

				
				 // Setting Positive "Yes" Button
		        alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.profile_change_avatar_dialog_camera_button),
		                new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	startCamera();
		                }
		        });
				alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.profile_change_avatar_dialog_gallery_button),
		                new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	startGallery();
		                    
		                }
		        });
				alertDialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.profile_change_avatar_dialog_suggested_button),
		                new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	startSuggestedImages();
		                }
		        });
				
				alertDialog.show();
				
			}
		};
		// The button, its caption and the photo itself all open the same chooser.
		takePhotoButton.setOnClickListener(takePhotoListener);
		takePhotoTextView.setOnClickListener(takePhotoListener);
		planPhoto.setOnClickListener(takePhotoListener);
		
		planItButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // clicked planIt, so disable all future tips
			    App.getAppSettings().disableTips();
			    
				// Disabled so a second tap cannot submit twice. It is re-enabled after an
				// IOException or a failed request or upload, and otherwise only by setData once
				// what, where and when are all filled.
				planItButton.setEnabled(false);
				
				try {
					// Every action opens this file, so an add also stops at the catch below if the
					// attached file can't be opened or read.
					File coverImageFile = getAttachedImageFile();
					
						FileInputStream fis = new FileInputStream(coverImageFile);
						//empty file test
						int b = fis.read();
						fis.close();
						switch (state.action) {
						case ACTION_UPDATE:
								// A first byte exists, so the image is scaled and uploaded first.
								// afterUploadImage continues the update once the upload returns a
								// URL.
								if (b != -1 ) {
									scaleImage();
								} else {
									if (state.event.isCalendarEvent()) {
										updateGCalEvent();
			
									} else { 
										//if it was no image - it is facebook event. update all fields, but don't update image
										updatePlan("");
									}
								}
							
							break;
						// ACTION_ADD and ACTION_AFTER_REGISTRATION (which shares its value with
						// ACTION_VIEW_AFTER_ADD) both post a new plan. Any cover image goes with
						// the create command rather than through the upload task.
						default: //adding new plan
							addPlan();
							break;
							
						}
						
				} catch (IOException e) {
					planItButton.setEnabled(true);
					e.printStackTrace();
				}

			}
		});

		whatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startWhatActivity();
			}
		});

		whereButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startWhereActivity();

			}
		});
		
		whenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startWhenActivity();
			}
		});

		// The list of avatars, its scroll container and the row button all open the who screen, so
		// a tap anywhere on the row works.
		membersList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startWhoActivity();
			}

			
		});
		whoScrollView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startWhoActivity();
				
			}
		});
		
		whoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startWhoActivity();
			}
		});
		

		sayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSayActivity();

			}
		});
		
		streamButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startStreamActivity();

			}
		});
		
		
		// Plain back. After registration this listener is replaced below by one that also sets
		// RESULT_OK.
		actionBar.setLeftButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// Only after registration does the bar get a right-button listener (which does nothing)
		// and a left button that reports RESULT_OK.
		if (state.action == ACTION_UPDATE) {
		} else if (state.action == ACTION_ADD) {
			
		} else if (state.action == ACTION_AFTER_REGISTRATION) {
			actionBar.setRightButtonListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			actionBar.setLeftButtonListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					setResult(RESULT_OK);
					finish();
				}
			});
		}

	}
	
	/**
	 * Each launcher hands over the whole current event. The child returns a full edited copy under
	 * EXTRA_EVENT, which onActivityResult swaps in.
	 */
	private void startWhatActivity() {
		Intent intent = new Intent(this, NewPlanWhatActivity.class);
		intent.putExtra(EXTRA_EVENT, state.event);
		startActivityForResult(intent, ADD_NEW_INFO_CODE);
	}

	private void startWhereActivity() {
		// The where screen also gets the current location, which may still be null if the lookup
		// has not finished.
		NewPlanWhereActivity.startForResult(this, state.event,state.location,ADD_NEW_INFO_CODE);
	}

	
	private void startWhenActivity() {
		Intent intent = new Intent(this, NewPlanWhenActivity.class);
		intent.putExtra(EXTRA_EVENT, state.event);
		startActivityForResult(intent, ADD_NEW_INFO_CODE);
	}

	
	private void startWhoActivity() {
		Intent intent = new Intent(this, NewPlanWhoActivity.class);
		intent.putExtra(EXTRA_EVENT, state.event);
		startActivityForResult(intent, ADD_NEW_INFO_CODE);
	}

	private void startSayActivity() {
		Intent intent = new Intent(this, NewPlanSayActivity.class);
		intent.putExtra(EXTRA_EVENT, state.event);
		startActivityForResult(intent, ADD_NEW_INFO_CODE);
	}
	
	private void startStreamActivity() {
		Intent intent = new Intent(this, MyStreamsActivity.class);
		// IS_ACTIVITY tells MyStreamsFragment it is hosted as a picker that returns a result.
		intent.putExtra(MyStreamsFragment.IS_ACTIVITY, true);
		intent.putExtra(EXTRA_EVENT, state.event);
		startActivityForResult(intent, ADD_NEW_INFO_CODE);
	}


	/**
	 * Opened by finishNewPlan after the event view, so it is started last.
	 */
	private void startShareActivity() {
		Intent intent = new Intent(this, NewPlanShareActivity.class);
		intent.putExtra(EXTRA_EVENT, state.event);
		startActivityForResult(intent, ADD_NEW_INFO_CODE);
	}


	/**
	 * Redraws every section from state.event and can be called repeatedly. A filled section gets
	 * grey text and a blue arrow, and showMembers rebuilds the avatar list rather than appending
	 * to it.
	 */
	private void setData() {

		// alpha leaves the icon fully opaque and alphaO dims it to a quarter. Every section
		// applies one of them to imageIconWhat, so the last section drawn decides its look.
		AlphaAnimation alpha = new AlphaAnimation(1F,1F);
		AlphaAnimation alphaO = new AlphaAnimation(0.25F,0.25F);
		alpha.setDuration(0); // Make animation instant
		alpha.setFillAfter(true); // Tell it to persist after the
									// animation ends
		if (state.event.getActivity() != null && !"".equals(state.event.getActivity())) {
			textWhat.setText(state.event.getActivity());
			textWhat.setTextColor(Color.GRAY);
			imageIconWhat.startAnimation(alpha);
			imageArrowWhat.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_plan_arrow_blue));

			state.whatOk = true;
		} else {
			imageIconWhat.startAnimation(alphaO);
		}
		
		// Shown as "name, address". The section counts as filled when a location exists and its
		// name is not the empty string.
		if (state.event.getLocation() != null && !"".equals(state.event.getLocation().getName())) {
			textWhere.setText(state.event.getLocation().getName() + ", " + state.event.getLocation().getAddress());
			textWhere.setTextColor(Color.GRAY);
			imageIconWhat.startAnimation(alpha);
			imageArrowWhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_plan_arrow_blue));
			state.whereOk = true;
		} else {
			imageIconWhat.startAnimation(alphaO);
		}

		// A start date of 0 means no time has been chosen. Otherwise the label reads "weekday, day
		// month, time" built from the four DateFormatUtil parts.
		if (state.event.getStartDate() != 0) {

			String tagDate = DateFormatUtil.formatTimeToWeekDay(state.event.getStartDate()) + ", " + DateFormatUtil.formatTimeToDay(state.event.getStartDate()) + " "
					+ DateFormatUtil.formatTimeToMonth(state.event.getStartDate()) + ", " + DateFormatUtil.formatTime(this, state.event.getStartDate());
			textWhen.setText(tagDate);
			textWhen.setTextColor(Color.GRAY);
			imageIconWhat.startAnimation(alpha);
			imageArrowWhen.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_plan_arrow_blue));
			
			state.whenOk = true;
		} else {
			imageIconWhat.startAnimation(alphaO);
		}

		
		// With invitees the placeholder text is hidden and avatars are drawn. Without any, the
		// avatar list is emptied so removed friends disappear.
		if (state.event.getInvitedList() != null && !state.event.getInvitedList().isEmpty()) {
			textWho.setVisibility(View.GONE);
			imageIconWhat.startAnimation(alpha);
			imageArrowWho.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_plan_arrow_blue));
			showMembers();
		} else {
			imageIconWhat.startAnimation(alphaO);
			membersList.removeAllViews();
		}
		
		
		if (state.event.getMyStream() != null && !"".equals(state.event.getMyStream().getName())) {
			textStream.setText(state.event.getMyStream().getName());
			textStream.setTextColor(Color.GRAY);
			imageArrowStream.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_plan_arrow_blue));
		} 
		
		// Only the first message is previewed.
		List<MessageData> messages = state.event.getMessagesList();
		if (messages != null && messages.size() > 0) {
			textSay.setText(messages.get(0).getMessage());
			textSay.setTextColor(Color.GRAY);
			imageIconWhat.startAnimation(alpha);
			imageArrowSay.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_plan_arrow_blue));
		} else {
			imageIconWhat.startAnimation(alphaO);
		}
		
		
		// This is the only place the plan button is turned on for a new plan. It requires all
		// three sections.
		if (state.whatOk && state.whenOk && state.whereOk) {
			planItButton.setEnabled(true);
		}
		
		// A remote cover image from the event hides the take-photo controls only after it has
		// actually loaded.
		if (state.event != null && state.event.getImg() != null && !"".equals(state.event.getImg())) {
			planPhoto.setBackgroundResource(0);
			
			ImageLoader.getInstance().displayImage(state.event.getImg(), planPhoto, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					takePhotoButton.setVisibility(View.GONE);
					takePhotoTextView.setVisibility(View.GONE);
				}
			});
		}
		
		// Sharing choices are read from app settings on every redraw and later copied into the
		// event by addPlan and updatePlan.
		Settings settings = ((App) getApplication()).getSettings();
		state.shareFacebook = settings.getBoolean("share_fb", false);
		state.shareTwitter = settings.getBoolean("share_tw", false);

	}

	/**
	 * The where text comes from the location's toString and is empty when no location is set.
	 */
	private void startSuggestedImages() {
        String what = state.event.getActivity();
        String where = "";
        if (state.event.getLocation() != null) {
            where = state.event.getLocation().toString();
        }
		pickSuggestedImageLayout.searchForImages(what, where);
	}



	private void showMembers() {
		
		// Clears first so repeated calls do not duplicate avatars. Each friend gets a circular
		// image sized via UiUtil.convertUnits(30) with a convertUnits(7) left margin.
		membersList.removeAllViews();
		LinearLayout.LayoutParams curParam;
		CircularImageView friendPhotoImageView;
		String imageUrl;
		for (FriendUserData friend : state.event.getInvitedList()) {
			friendPhotoImageView = new CircularImageView(this);
			curParam = new LinearLayout.LayoutParams(UiUtil.convertUnits(this, 30), UiUtil.convertUnits(this, 30));
			curParam.leftMargin = UiUtil.convertUnits(this, 7);
			friendPhotoImageView.setLayoutParams(curParam);
			membersList.addView(friendPhotoImageView);
			imageUrl = friend.getPhoto();
			ImageLoader.getInstance().displayImage(imageUrl, friendPhotoImageView);

		}
		
		
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled sub-screen leaves the event and screen untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_NEW_INFO_CODE:
				// The child's copy replaces the event outright, so whatever it returns becomes the
				// current plan.
				state.event = (EventData) data.getSerializableExtra(EXTRA_EVENT);
				if (data.hasExtra(EXTRA_WHERE_ACTIVITY)) {
				}

				setData();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// sentSMS is set just before the SMS composer opens. On coming back it is cleared, the
		// dialog is shown and every collected invitation is posted once.
		if (state.sentSMS) {
			state.sentSMS = false;
			dialog.show();
			postInvitations();
		}
		
		
	}


	
	
	/**
	 * Reports RESULT_OK with NEED_REFRESH when a plan was created here, otherwise result code 5,
	 * then closes.
	 */
	private void onFinish() {

		if (isViewingCreatedEvent) {
			Intent intentNewEvent = new Intent();
			intentNewEvent.putExtra("NEED_REFRESH", isViewingCreatedEvent);
			setResult(RESULT_OK, intentNewEvent);
		} else {
			setResult(5);
		}
		finish();

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching releases the receivers and the upload task, so callbacks arriving later do not
        // reach this destroyed instance.
        state.detach();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only these four values survive recreation. Invitation lists, sharing flags and the SMS
		// flag start fresh in the new State.
		outState.putSerializable(STATE_EVENT, state.event);
		outState.putInt(STATE_ACTION, state.action);

		outState.putParcelable(STATE_LOCATION, state.location);
		outState.putBoolean(STATE_NEED_TO_SHOW_TIPS, state.needToShowTips);
		
		super.onSaveInstanceState(outState);

	}

	
	@SuppressLint("InlinedApi")
	public void executeUploadImage(File resizedCoverImage) {

		// A new upload starts only when AsyncTaskUtil.checkAsyncTask returns true for the current
		// task. The thread pool executor runs it alongside other AsyncTasks instead of queuing it
		// behind them.
		if (AsyncTaskUtil.checkAsyncTask(state.uploadMessageImageAsyncTask)) {
			state.uploadMessageImageAsyncTask = new UploadImageAsyncTask(this);
			state.uploadMessageImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resizedCoverImage);
		}
	}

	/**
	 * Downloads a picked image and writes it as a JPEG into the inherited galleryImageFile, so it
	 * becomes the attached image.
	 */
	public void storeImage(String selectedImage) {
		ImageLoader.getInstance().loadImage(selectedImage, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
				FileOutputStream out = null;
		        try {
		            out = new FileOutputStream(galleryImageFile);
		            // Quality 80 on the 0–100 JPEG scale. A failed write is only logged, and the
		            // preview is still refreshed.
		            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		            try{
		                if (out != null) {
		                    out.close();
		                }
		            } catch(IOException e) {
		            	e.printStackTrace();
		            }
		        }
				// Marks the attached file as not from the camera, so afterUploadImage will not
				// delete the camera file for it.
				imageFromCamera = false;
				showImagePreview();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	


	@Override
	protected void showImagePreview() {
		// Shows the attached file only when it exists, is not empty and the photo view has been
		// found. The take-photo controls are hidden once it loads.
		if (getAttachedImageFile() != null && !isAttachedFileEmpty() && planPhoto != null) {
			planPhoto.setBackgroundResource(0);
			
			ImageLoader.getInstance().displayImage("file:///" + getAttachedImageFile(), planPhoto, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					takePhotoButton.setVisibility(View.GONE);
					takePhotoTextView.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Downscales the attached image to at most the configured width, keeping the aspect ratio. It
	 * never upscales. For example, with a max of 1000 a 2000x1500 bitmap gives scale 0.5 and a
	 * 1000x750 result. The scaled JPEG is written as "s_" plus the original name and then
	 * uploaded.
	 */
	public void scaleImage() {
		planPhoto.setBackgroundResource(0);
		
		ImageLoader.getInstance().displayImage("file:///" + getAttachedImageFile(), planPhoto, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
	
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
	
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
	
			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap bm) {
				// Quality and maximum width come from integer resources. The height is scaled by
				// the same factor, so the aspect ratio is kept.
				int quality = getResources().getInteger(R.integer.upload_image_copmress_percent);
				int maxWidth = getResources().getInteger(R.integer.uploading_picture_width);
				float scale = 1.0f;
				int bitmapWidth = bm.getWidth();
				if (bitmapWidth > maxWidth) scale = (float)maxWidth / (float) bitmapWidth;
						
				
				Bitmap newbm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), false);
				FileOutputStream out;
				try {
					File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					// Written to the app's external pictures folder. The upload task deletes this
					// scaled copy after a successful upload.
					File resizedCoverImage = new File(storageDir, "s_" + getAttachedImageFile().getName());
					out = new FileOutputStream(resizedCoverImage);
			
		    		newbm.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.close();
					executeUploadImage(resizedCoverImage);
					
				} catch (IOException ex) {
					ex.printStackTrace();
					// A write failure ends the flow here, so the button is turned back on.
					planItButton.setEnabled(true);
				} 
				
			}
		});
			
	}

	@Override
	public void afterUploadImage(String url) {
		// Reached when an upload succeeds. An add posts the plan, an update stores the returned
		// URL and closes with the edited event.
		if (state.action == ACTION_ADD) {
			addPlan();
		} else if (state.action == ACTION_UPDATE) {
			updatePlan(url);
		}
		
		// A camera capture is a temporary file, so it is removed once its scaled copy has been
		// uploaded.
		if(imageFromCamera){
			cameraImageFile.delete();
		}
		
	}

	public void addPlan() {
		// Copies the screen's sharing and privacy choices onto the event and marks the author as
		// attending. Coordinates are sent as strings, so the event needs a location.
		state.event.setPrivate(state.isPrivate);
		state.event.setShareFacebook(state.shareFacebook);
		state.event.setShareTwitter(state.shareTwitter);
		state.event.setStatus(EventData.STATUS_ATTENDING);
		state.event.setXcoord(String.valueOf(state.event.getLocation().getXCoord()));
		state.event.setYcoord(String.valueOf(state.event.getLocation().getYCoord()));;
		
		// The id prefix decides the source. A calendar id is kept as the old id and calendar id, a
		// prefixed social id becomes the fb id, and any other id is replaced by "new_plan". A null
		// id is left as it is.
		if (state.event.getEid() != null ) {
			if (state.event.getEid().startsWith("from_gCalendar")) {
				state.fromCalendar = state.event.isCalendarEvent();
				state.oldEid = state.event.getEid();
				state.event.setG_eid(state.event.getEid());
			} else if (state.event.getEid().startsWith("FB_ID_")) {
				state.event.setFb_eid(state.event.getEid());
			} else {
				state.event.setEid("new_plan");
			}
		}

		
		startPostPlanCommand();
	}

	private void startPostPlanCommand() {
		PostPlansComplexCommand command;
		
		
		// friends without a uuid are invited separately after the plan is created
		for (FriendUserData friend : state.event.getInvitedList()) {
			if (friend.getUuid()==null){
				state.externalFriendsToInvite.add(friend);
			} 	
		}
		// Removing them also means a retry after a failed request finds no uuid-less friends and
		// does not add them twice. For example, invitees [A with uuid, B without] post [A] and
		// keep [B] for later.
		state.event.getInvitedList().removeAll(state.externalFriendsToInvite);
		
		// The attached image file goes with the create command, and the calendar flags decide
		// calendar handling. The result arrives on createPlanReceiver.
		command = new PostPlansComplexCommand(this, state.event, getAttachedImageFile(), false, 
										state.shareGCal, state.fromCalendar, state.checkedCalendarItems);
		HttpService.request(this, state.createPlanReceiver, command);
	}


	private void finishNewPlan() {
		// After registration the flow returns to the main screen carrying the created event.
		// Nothing is broadcast and this screen stays open.
		if (state.action == ACTION_AFTER_REGISTRATION) {
			
			Intent intent = new Intent(this, NewMainActivity.class);
			intent.putExtra(NewMainActivity.EXTRA_CREATE, NewMainActivity.CREATE_AFTER_REGISTRATION);
			intent.putExtra("EXTRA_EVENT_DATA", state.event);
			startActivity(intent);
			
		} else {
		
			// Lets listening lists insert the new plan and scroll to its start date. EXTRA_ACTION
			// is 3, the value shared by ACTION_VIEW_AFTER_ADD and ACTION_AFTER_REGISTRATION.
			Intent intent = new Intent(ACTION_UPDATE_EVENT_LIST);
			intent.putExtra("EXTRA_EVENT_DATA", state.event);
			intent.putExtra(EXTRA_ACTION, 3);
			intent.putExtra("EXTRA_SHOW_POSITION_DATE", state.event.getStartDate());
			if (state.fromCalendar) {
				intent.putExtra("EXTRA_OLD_ID", state.oldEid);
			}
			sendBroadcast(intent);
			// The event view is opened first and the share screen after it, then this activity
			// finishes with onFinish's result.
			Intent intenteventViewActivity = new Intent(this, EventViewActivity.class);
			intenteventViewActivity.putExtra("EXTRA_EVENT_DATA", state.event);
			intenteventViewActivity.putExtra(EXTRA_ACTION, EventViewActivity.ACTION_VIEW);
			intenteventViewActivity.putExtra("EXTRA_NEW_EVENT", true);
			intenteventViewActivity.putExtra(EventViewActivity.IS_FB_BIRTHDAY, state.event.getFbBirthday());
			startActivityForResult(intenteventViewActivity, REQUEST_CODE_EVENT_VIEW);
			startShareActivity();
			onFinish();
		}
		
	}

	private void inviteExternalUsers(List<FriendUserData> invitedList, String eid) {
		// Builds one invitation per external friend and adds it to state.invitations. Friends of a
		// medium type other than fb or sms get no external type and go into neither list.
		ArrayList<FriendUserData> fbFriendsToInvite = new ArrayList<FriendUserData>();
		for (FriendUserData friend : invitedList) {
			InvitationData invite = new InvitationData();
			invite.setInviter(LoginManager.getInstance().getCurrentUserData().getUuid());
			invite.setUpid(state.event.getEid());
			invite.setUuid(friend.getUuid());
			invite.setExternalContact(friend.getMediumId());
			invite.setExternalName(friend.getName());
			state.invitations.add(invite);
			switch (friend.getMediumType()) {
			case fb :
				invite.setExternalType(InvitationData.CONTACT_TYPE_FACEBOOKID);
				fbFriendsToInvite.add(friend);
				break;
			case sms :
				invite.setExternalType(InvitationData.CONTACT_TYPE_SMS);
				state.smsFriendsToInvite.add(friend);
				break;
			}
		}
		postInvitations();
		// The SMS composer opens only when no friend was reached by fb and at least one by SMS.
		if (fbFriendsToInvite.size() <= 0 && state.smsFriendsToInvite.size() > 0) {
			sendInvitesBySms(state.smsFriendsToInvite);
		}
		
	}
	
	private void postInvitations() {
		// Sends all collected invitations, even an empty list, because InviteUsersReceiver is what
		// moves on to finishNewPlan.
		Intent intent = new Intent(this, HttpService.class);
		intent.putExtra("EXTRA_HTTP_COMMAND", new PostPlanInvitesFriendUserDataCommand(this, state.invitations));
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.inviteUsersReceiver);
		startService(intent);
	}

	private void sendInvitesBySms(ArrayList<FriendUserData> smsFriendsToInvite) {
		// Joins the numbers with ';', so [p1, p2, p3] gives "p1;p2;p3". It removes the first entry
		// from the list passed in, which here is state.smsFriendsToInvite.
		String to = smsFriendsToInvite.get(0).getPhoneNumber();
		smsFriendsToInvite.remove(0);
		for (FriendUserData friend : smsFriendsToInvite) {
			to = to + ";" + friend.getPhoneNumber();
		}
		
		// The body names the plan's activity and ends with a link built from its eid.
		String outCipherText = "You've been invited to an event via Cannonball: " + state.event.getActivity()
				+ "!\n\nhttps://www.plans.example/v2/#plan=" + state.event.getEid();
		
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.setData(Uri.parse("sms:" + to));
		smsIntent.putExtra( "sms_body" ,  outCipherText);
		smsIntent.putExtra("compose_mode", true);
		smsIntent.putExtra("exit_on_sent", true);
			
		// Must be set before the composer opens, so onResume can react on return. A negative
		// request code means no result is ever delivered.
		state.sentSMS = true;
		startActivityForResult(smsIntent, -1);
	}

	
	private void finishActivity() {
		// Hands the edited event back to the caller as EXTRA_UPDATED_EVENT.
		Intent intent = new Intent();
		intent.putExtra("EXTRA_UPDATED_EVENT", state.event);
		setResult(RESULT_OK, intent);
		finish();
	}
	

	public void updatePlan(String url) {
		state.event.setPrivate(state.isPrivate);
		state.event.setShareFacebook(state.shareFacebook);
		state.event.setShareTwitter(state.shareTwitter);
		
		
		// An empty or null url, as the plan button passes for an image-less update, keeps the
		// event's existing image.
		if (url != null && !"".equals(url)) {
			state.event.setImg(url);
		}
		
		finishActivity();

	}
	
	
	public void updateGCalEvent() {
			// Sends the edited event through UpdateGCalCommand. updateGCalReceiver closes the
			// screen when it succeeds.
			Intent intent = new Intent(this, HttpService.class);
			intent.putExtra("EXTRA_HTTP_COMMAND", new UpdateGCalCommand(state.event));
			intent.putExtra("EXTRA_STATUS_RECEIVER", state.updateGCalReceiver);
			startService(intent);
	}

	
	private void postFacebookRequest(ArrayList<FriendUserData> fbFriendsToInvite) {
		// Shares a plan link through MessageDialog when it can show link content, otherwise shows
		// a toast.
		String message = "You've been invited to " + state.event.getActivity() + "!";
		String url = "https://www.plans.example/v2/?plan=" + state.event.getEid();
		
		if (MessageDialog.canShow(ShareLinkContent.class)) {
		    ShareLinkContent linkContent = new ShareLinkContent.Builder()
		        .setContentTitle("My Cannonball Event Invite")
		        .setContentDescription(message)
		        .setContentUrl(Uri.parse(url))
		        .build();
		    MessageDialog.show(this, linkContent);
		} else {
			Toast.makeText(this, "Please Install Facebook Messenger", Toast.LENGTH_SHORT).show();	
		}
	}
	
	

	private class UpdateGCalReceiver implements DetachableResultReceiver.Receiver {
		
		public UpdateGCalReceiver() {
			
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			
			
			
			// Result 0 shows the progress dialog and 1 reports EXTRA_ERROR_CODE and keeps the
			// screen open. 2 marks the event viewed and returns it to the caller.
			switch (resultCode) {
			case 0:
				dialog.show();
				break;

			case 1:
				int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
				TransportErrorUtil.processError(errorCode, NewPlanMainActivity.this);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;

			case 2:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Intent data = new Intent();
				state.event.setIsViewed(true);
				data.putExtra("EXTRA_UPDATED_EVENT", state.event);
				setResult(RESULT_OK, data);
				NewPlanMainActivity.this.finish();
				break;
			}
		}
	}
	

	

	/**
	 * Both the error and success branches go on to finishNewPlan, so a failed invitation post does
	 * not stop the created plan from being shown.
	 */
	private class InviteUsersReceiver implements DetachableResultReceiver.Receiver {
		
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				
				switch (resultCode) {
				case 0:
					dialog.show();
					break;

				case 1:
					dialog.dismiss();
					int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
					TransportErrorUtil.processError(errorCode, NewPlanMainActivity.this);
					finishNewPlan();
					break;

				case 2:
					dialog.dismiss();
					finishNewPlan();
					break;
				}
			}
			
		}
	
	
	/**
	 * Listens for the create-plan request. An error re-enables the plan button for a retry, and
	 * success hands over to the invitation step.
	 */
	private class CreatePlanReceiver implements DetachableResultReceiver.Receiver {
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			
			switch (resultCode) {
			case 0:
				dialog.show();
				break;

			case 1:
				int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
				TransportErrorUtil.processError(errorCode, NewPlanMainActivity.this);
				planItButton.setEnabled(true);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;

			case 2:
				// The server's copy, with its real eid, replaces the local event before
				// invitations are built, since they read state.event.getEid().
				state.event = (EventData) resultData.getSerializable("EXTRA_RESULT");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				
				//google analytics event tracking.
				finishTrackingTime();
				GoogleAnalytics.notifyGoogleAnalyticsCreatedNewPlan(NewPlanMainActivity.this, state.event.getEid()); 
				isViewingCreatedEvent = true;
				// With uuid-less friends the external path builds invitations and posts them.
				// Otherwise the list is posted as it stands, which still leads to finishNewPlan.
				if (state.externalFriendsToInvite.size() > 0) {
					inviteExternalUsers(state.externalFriendsToInvite, state.event.getEid());
				} else {
					postInvitations();
				}
				break;
			}
		}
	}

	/**
	 * Uploads one scaled image off the main thread and reports to whichever activity is attached.
	 * It does nothing when detached.
	 */
	public class UploadImageAsyncTask extends AsyncTask<File, Void, Message> {

		private NewPlanMainActivity activity;

		public UploadImageAsyncTask(NewPlanMainActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Message doInBackground(File... params) {

			File file = params[0];

			Message message = new Message();

			try {
				// what 0 carries the uploaded object's URL in obj and means the local file was
				// deleted. Any exception yields what 2 and keeps the file.
				message.obj = AmazonS3Util.putObject(activity, file);
				file.delete();
				message.what = 0;
			} catch (Exception e) {
				LogUtil.log(NewPlanMainActivity.this, TAG, "Problem while request", e);
				message.what = 2;
			}
			return message;

		}

		@Override
		protected void onPostExecute(Message result) {

			// Null after detach, so a result arriving during recreation or after destruction is
			// dropped.
			if (activity != null) {
				switch (result.what) {
				case 0:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					activity.afterUploadImage((String)result.obj);

					break;

				default:
					activity.planItButton.setEnabled(true);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				}
			}
		}

		public void attach(NewPlanMainActivity activity) {
			this.activity = activity;
		}

		public void detach() {
			activity = null;
		}

	}
	

    /**
     * The IntentServiceResultReceiver callbacks are empty, so nothing here reacts to service
     * start, completion or error signalled through them.
     */
    @Override
    public void onServiceBeforeRun() {
    }

    @Override
    public void onServiceAfterRun(Object o) {
    }

    @Override
    public void onServiceError() {
    }

}
