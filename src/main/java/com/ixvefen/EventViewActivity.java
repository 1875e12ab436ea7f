/*
 * Shows one plan (event) and lets the user join, check in, like, comment with text or a photo, set
 * reminders, share, invite friends and open linked pages. onCreate restores or reads the event,
 * binds views, fills them through setData, wires listeners and registers a broadcast receiver that
 * refetches the plan when a message for it arrives. Network work runs through HttpService (and
 * DBService for local saves) with commands put in intents; each result comes back to a
 * DetachableResultReceiver kept in EventViewFragmentState, which hands it to one inner receiver
 * class per request. Success handlers update state.event and call setData again, so setData must
 * stay safe to call repeatedly. Several flows are chains of requests, for example image upload,
 * then plan media, then the optional text message, then a message refresh.
 */
package com.ixvefen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.adapter.CommentsAdapter;
import com.ixvefen.adapter.FriendsAdapter;
import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FacebookUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanAlert;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.DBService;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountUpdateCommand;
import com.ixvefen.task.DeleteGCalCommand;
import com.ixvefen.task.GetPhonebookCommand;
import com.ixvefen.task.InsertGCalCommand;
import com.ixvefen.task.UpdateGCalCommand;
import com.ixvefen.task.UploadImageCommand;
import com.ixvefen.task.apiv2.DeletePlanLikeCommand;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.GetPlanMessageIndexCommand;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.task.apiv2.PostActivityCommand;
import com.ixvefen.task.apiv2.PostPlanAlertCommand;
import com.ixvefen.task.apiv2.PostPlanLikeCommand;
import com.ixvefen.task.apiv2.PostPlanMediaCommand;
import com.ixvefen.task.apiv2.PostPlanMessageCommand;
import com.ixvefen.task.apiv2.PostPlanStatusCommand;
import com.ixvefen.task.apiv2.PutPlansCommand;
import com.ixvefen.task.apiv2.UpdateEventCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.ContentUtil;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.SocialUtil;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.util.ValidTextUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for a single plan; state.event is the shared model that every listener, receiver and
 * setData call reads and replaces.
 */
public class EventViewActivity extends AnalyticFragmentActivity {

	/**
	 * Dialog ids and request codes are separate number spaces, so CHECKIN_DIALOG_ID and
	 * UPDATE_EVENT_DATA_REQUEST_CODE can both be 2; within each space the values must stay
	 * distinct or onCreateDialog and onActivityResult would route to the wrong case.
	 */
	private final static int CHECKIN_DIALOG_ID = 2;
	private final static int COMMENTS_REQUEST_CODE = 3;
	private final static int UPDATE_EVENT_DATA_REQUEST_CODE = 2;
	private final static int REQUEST_CONTACT_PICKER = 4;
	private final static int LOAD_FRIENDS_ID = 3;
	private final static int PROGRESS_DIALOG_ID = 1;
	private final static int ADD_MESSAGE_REQUEST_CODE = 0;
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 6;
	private final static int PHOTO_GALLERY_REQUEST_CODE = 5;
	private final static int DIALOG_ATTACHMENTS = 4;
	private static final int SHARE_DIALOG_ID = 5;
	/**
	 * Values of EXTRA_ACTION; ACTION_INVITES and ACTION_VIEW are also picked by initState when the
	 * intent carries none, and ACTION_NEWS_VIEW makes check-in open the subscription URL instead
	 * of the dialog.
	 */
	public final static int ACTION_INVITES = 1;
	public final static int ACTION_VIEW = 2;
	public final static int ACTION_VIEW_AFTER_ADD = 3;
	public final static int ACTION_NEWS_VIEW = 4;
	public final static int ACTION_NEW_EVENT = 5;
	public static final String ACTION_UPDATE_EVENT_LIST = "com.ixvefen.action.UPDATE_LIST";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_ACTION_VIEW_NEWS = "EXTRA_ACTION_VIEW_NEWS";
	public static final String EXTRA_EID = "EXTRA_EID";
	public static final String EXTRA_FLAG = "EXTRA_FLAG";
	public static final String EXTRA_NEED_REFRESH = "EXTRA_NEED_REFRESH";
	public static final String EXTRA_NEW_EVENT = "EXTRA_NEW_EVENT";
	public static final String EXTRA_UPDATED_EVENT = "EXTRA_UPDATED_EVENT";
	/**
	 * Read from EXTRA_FLAG only on a fresh start; FLAG_CHECKIN opens the check-in flow as soon as
	 * the screen is built.
	 */
	public static final int FLAG_CHECKIN = 2;
	public static final int FLAG_MAP = 1;
	/**
	 * Only RESULT_OK is sent back by onFinish in the code here.
	 */
	public static final int RESULT_FINISH = 2;
	public static final String STATE_ACTION = "STATE_ACTION";
	public static final String STATE_EVENT_DATA = "STATE_EVENT_DATA";
	private static final String STATE_FRIENDS_DATA = "STATE_FRIENDS_DATA";
	private static final String STATE_ATTACHED_IMAGE_FILE = "STATE_ATTACHED_IMAGE_FILE";
	public static final String STATE_NOTIFICATION_DATA = "STATE_NOTIFICATION_DATA";
	/**
	 * Created anew in every onCreate and detached in onDestroy, so result receivers never call
	 * into a destroyed activity.
	 */
	private EventViewFragmentState state;
	private static String TAG = EventViewActivity.class.getSimpleName();
	public static String IS_FB_BIRTHDAY = "IS_FB_BIRTHDAY";
	private TextView mActivityTextView;
	private TextView mWhenTextView;
	private TextView mVenueTextView;
	private TextView mAuthorTextView;
	private Button mShareButton;
	private Button mJoinButton;
	private Button mCheckinButton;
	private Button mReminderButton;
	private ImageView mBirthdayIconImageView;
	private LinearLayout mBottomButtonsLayout;
	private RelativeLayout mBottomBirthdayButtonsLayout;
	private Button mInviteButton;
	private Button mMoreButton;
	private Button mEditButton;
	private Button mEventLinkButton;
	private Button mFacebookBirthdayButton;
	private Button mBirthdayMoreButton;
	private Button mBackButton;
	private RelativeLayout mDescriptionLayout;
	private View mMarkupView;
	private TextView mDateTextView;
	private TextView mLikesTextView;
	private TextView mAttendeesTextView;
	private TextView mEventDayNumber;
	private CircularImageView mAuthorImageView;
	private RelativeLayout mEditLayout;
	private ImageView mPlayButton;
	private String mVideoUrl;
	private ImageView mBlurredImageView;
	private Bitmap mBlurredImage;
	/**
	 * Guard for setData: false makes the next setData rewrite the day, weekday and start/end
	 * texts; set back to false after an edit returns.
	 */
	private boolean timeUpdated = false;
	private RelativeLayout mLoadingIconLayout;
	private RelativeLayout mLoadingMoreDataLayout;
	private RelativeLayout mHiddenContentLayout;
	private Button mCommentButton;
	private ListView mHiddenCommentsListView;
	private FriendsAdapter mFriendsAdapter;
	private CommentsAdapter mCommentsAdapter;
	private RelativeLayout mCommentLayout;
	private RelativeLayout mAttachmentLayout;
	private RelativeLayout mSendMessageLayout;
	private EventReceiver eventReceiver;
	private EditText mMessageBodyEditText;
	private ImageView mAttachmentImageView;
	/**
	 * Set when the comment button opens the input and cleared by postMessage; the global layout
	 * listener only shows the comment bar while this is true.
	 */
	private boolean mCommentShouldBeVisible = false;
	private ProgressDialog mDialogFriends;
	private ProgressDialog mDialogProgress;
	private Dialog progressDialog;
	/**
	 * Copy of the account sent by updateAccount, kept so AccountUpdateReceiver, which only
	 * receives codes, can apply it in afterAccountUpdate.
	 */
	private CannonballUserData updatedUserData;
	/**
	 * Logged-in user read once in onCreate; afterAccountUpdate changes this object and then stores
	 * it through LoginManager.
	 */
	private CannonballUserData userData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_event_view);

		// initState must run before findViews and setData, because both read state.event to choose
		// visibility and text.
		int flag = initState(savedInstanceState);
		findViews();
		setData();
		initFonts();
		initListeners();
		userData = LoginManager.getInstance().getCurrentUserData();

		// flag stays -1 when the activity is recreated from saved state, so a check-in requested
		// by the launching intent is offered only once.
		switch (flag) {
		case FLAG_CHECKIN:
			checkInPerform();
			break;
		}

		eventReceiver = new EventReceiver();
		// Only broadcasts from within this app: not exported from API 33, and below it the sender
		// must hold the app's signature permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(eventReceiver, new IntentFilter("com.ixvefen.action.EVENT_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, new IntentFilter("com.ixvefen.action.EVENT_MESSAGE"), "com.ixvefen.permission.C2D_MESSAGE", null);
		}
		// Each dialog is shown and dismissed at once so the field holds a built ProgressDialog
		// that later code can show() and dismiss() without null checks.
		mDialogProgress = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		mDialogProgress.dismiss();
		mDialogFriends = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		mDialogFriends.dismiss();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		// The two "more" buttons share one menu and the reminder button has its own;
		// onContextItemSelected handles the items of both.
		if (v.getId() == R.id.event_more_button || v.getId() == R.id.event_birthday_more_button) {
			inflater.inflate(R.menu.context_menu, menu);
		} else if (v.getId() == R.id.event_reminder_button){
			inflater.inflate(R.menu.reminder_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		item.getMenuInfo();
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.context_menu_report:
			reportImage();
			break;
		// Each reminder item passes the number from its id to setReminder, which sends it as the
		// time difference of a PostPlanAlertCommand.
		case R.id.context_menu_reminder_5:
			setReminder(5);
			break;
		case R.id.context_menu_reminder_15:
			setReminder(15);
			break;
		case R.id.context_menu_reminder_30:
			setReminder(30);
			break;
		case R.id.context_menu_reminder_60:
			setReminder(60);
			break;
		case R.id.context_menu_reminder_120:
			setReminder(120);
			break;
		case R.id.context_menu_reminder_1440:
			setReminder(1440);
			break;
		case R.id.context_menu_reminder_2880:
			setReminder(2880);
			break;
		case R.id.context_menu_reminder_10080:
			setReminder(10080);
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * The receiver registered in onCreate is removed here and every DetachableResultReceiver is
	 * cleared, so HttpService results that arrive later are dropped.
	 */
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(eventReceiver);
		state.detach();
	}

	/**
	 * Returns the current event and action to the caller with RESULT_OK, so the list that launched
	 * this screen can update its row; the back button and system back both end here.
	 */
	private void onFinish() {
		Intent intent = new Intent(ACTION_UPDATE_EVENT_LIST);
		intent.putExtra("EXTRA_EVENT_DATA", getEventData());
		intent.putExtra(EXTRA_ACTION, getAction());
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	public void onBackPressed() {
		onFinish();
	}

	/**
	 * Saves only event, action, friends and the attached image file; the launch flag is not saved,
	 * so a recreated screen does not reopen check-in.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_EVENT_DATA, state.event);
		outState.putSerializable(STATE_ACTION, state.action);
		outState.putSerializable(STATE_FRIENDS_DATA, state.friendsData);
		outState.putSerializable(STATE_ATTACHED_IMAGE_FILE, state.attachedImageFile);
	}

	/**
	 * Server plans are refetched on every resume, while device calendar events are not on the
	 * server; invitations are reloaded from the local database in both cases.
	 */
	public void onResume() {
		super.onResume();
		if (!state.event.isCalendarEvent()) {
			getEvent();
		}

		getMembersOfEvent();
	}

	/**
	 * Builds a fresh state holder and binds its receivers to this activity, then fills it from the
	 * saved bundle or from the launching intent. Returns the launch flag, or -1 when restoring or
	 * when no flag was sent.
	 */
	private int initState(Bundle savedInstanceState) {

		state = new EventViewFragmentState();
		state.attach(this);

		int flag = -1;

		if (savedInstanceState != null) {
			state.friendsData = (FriendsData) savedInstanceState.getSerializable(STATE_FRIENDS_DATA);
			state.event = (EventData) savedInstanceState.getSerializable(STATE_EVENT_DATA);
			state.attachedImageFile = (File) savedInstanceState.getSerializable(STATE_ATTACHED_IMAGE_FILE);
			if (savedInstanceState.containsKey(STATE_ACTION)) {
				state.action = savedInstanceState.getInt(STATE_ACTION);
			}

		} else {
			// Fresh start: an empty FriendsData is created so the invite flow can merge lists into
			// it later.
			state.friendsData = new FriendsData();

			state.event = (EventData) getIntent().getSerializableExtra("EXTRA_EVENT_DATA");
			state.action = getIntent().getIntExtra(EXTRA_ACTION, -1);

			if (state.action == ACTION_INVITES) {
			}
			flag = getIntent().getIntExtra(EXTRA_FLAG, -1);
		}

		// No action given: an event that the user is invited to opens in invites mode, any other
		// in plain view mode.
		if (state.action == -1) {
			if (state.event.imInvited())
				state.action = ACTION_INVITES;
			else
				state.action = ACTION_VIEW;
		}

		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("plan_id", state.event.getEid());

		return flag;
	}

	/**
	 * Looks up every view and attaches a layout listener that hides the comment bar when the soft
	 * keyboard closes; also switches the bottom bar between the birthday and normal layouts.
	 */
	private void findViews() {

		mBackButton = (Button) findViewById(R.id.back_button);

		mEditButton = (Button) findViewById(R.id.edit_button);
		mEditLayout = (RelativeLayout) findViewById(R.id.edit_button_layout);
		mLoadingIconLayout = (RelativeLayout) findViewById(R.id.loading_icon);
		mLoadingMoreDataLayout = (RelativeLayout) findViewById(R.id.loading_more_data);
		mDescriptionLayout = (RelativeLayout) findViewById(R.id.event_description_layout);
		mWhenTextView = (TextView) findViewById(R.id.event_list_item_day_name);
		mEventDayNumber = (TextView) findViewById(R.id.event_list_item_day_number);
		mMarkupView = findViewById(R.id.home_item_markup);
		mAuthorTextView = (TextView) findViewById(R.id.event_author_text_view);
		mActivityTextView = (TextView) findViewById(R.id.event_activity_text_view);
		mVenueTextView = (TextView) findViewById(R.id.event_venue_text_view);
		mDateTextView = (TextView) findViewById(R.id.event_date_text_view);
		mBirthdayIconImageView = (ImageView) findViewById(R.id.event_birthday_image_view);
		mLikesTextView = (TextView) findViewById(R.id.event_likes_text_view);
		mAttendeesTextView = (TextView) findViewById(R.id.event_attendees_text_view);
		mAuthorImageView = (CircularImageView) findViewById(R.id.event_author_image_view);
		mPlayButton = (ImageView) findViewById(R.id.plan_view_play_button);
		mHiddenContentLayout = (RelativeLayout) findViewById(R.id.event_hidden_content);
		mBottomButtonsLayout = (LinearLayout) findViewById(R.id.event_bottom_buttons_layout);
		mBottomBirthdayButtonsLayout = (RelativeLayout) findViewById(R.id.event_bottom_birthday_buttons_layout);
		mCommentLayout = (RelativeLayout)findViewById(R.id.comments_new_message_layout);
		
		mJoinButton = (Button) findViewById(R.id.event_join_button);
		mShareButton = (Button) findViewById(R.id.event_share_button);
		mCheckinButton = (Button) findViewById(R.id.event_checkin_button);
		mReminderButton = (Button) findViewById(R.id.event_reminder_button);
		mInviteButton = (Button) findViewById(R.id.event_invite_button);
		mMoreButton = (Button) findViewById(R.id.event_more_button);
		mCommentButton = (Button) findViewById(R.id.event_comment_button);
		mEventLinkButton = (Button) findViewById(R.id.event_link_button);
		mBirthdayMoreButton = (Button) findViewById(R.id.event_birthday_more_button);
		mFacebookBirthdayButton = (Button) findViewById(R.id.event_birthday_message);
		mBlurredImageView = (ImageView) findViewById(R.id.blurred_image);
		mHiddenCommentsListView = (ListView) findViewById(R.id.event_view_comments_list);
		mMessageBodyEditText = (EditText) findViewById(R.id.comments_new_message_edit);
		mAttachmentLayout = (RelativeLayout) findViewById(R.id.attachment_layout);
		mSendMessageLayout = (RelativeLayout) findViewById(R.id.send_message_layout);
		mAttachmentImageView = (ImageView) findViewById(R.id.comments_attachment_image);

		final RelativeLayout activityRootView = (RelativeLayout) findViewById(R.id.event_view_fragment);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // a small height difference means the soft keyboard is hidden
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        if (heightDiff < 100) { 
		        	mCommentLayout.setVisibility(View.INVISIBLE);
		        } else {
		        	// Shown again only if the user opened it through the comment button, so a
		        	// keyboard raised by any other input leaves the bar hidden.
		        	if (mCommentShouldBeVisible)
		        		mCommentLayout.setVisibility(View.VISIBLE);
		        }
		    }
		});	

		// Birthday events get their own button row and icon, and hide the venue line and normal
		// buttons.
		if (state.event.getFbBirthday()) {
			mBottomBirthdayButtonsLayout.setVisibility(View.VISIBLE);
			mBirthdayIconImageView.setVisibility(View.VISIBLE);
			mBottomButtonsLayout.setVisibility(View.GONE);
			mVenueTextView.setVisibility(View.GONE);
		} else {
			mBirthdayIconImageView.setVisibility(View.GONE);
			mBottomBirthdayButtonsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Bold face for title, venue and date texts, light face for the author name.
	 */
	private void initFonts() {
		Typeface typefaceLight = FontUtil.getRobotoLight(this);
		Typeface typefaceBold = FontUtil.getRobotoBold(this);

		mActivityTextView.setTypeface(typefaceBold);
		mVenueTextView.setTypeface(typefaceBold);
		mWhenTextView.setTypeface(typefaceBold);
		mDateTextView.setTypeface(typefaceBold);
		mEventDayNumber.setTypeface(typefaceBold);
		mAuthorTextView.setTypeface(typefaceLight);

	}

	/**
	 * Fills all views from state.event; called at start and after every refresh, like change or
	 * edit, so it reassigns text, colors and listeners each time instead of adding to them.
	 */
	private void setData() {

		long date1 = state.event.getStartDate();
		long date2 = state.event.getEndDate();
		String text = "";

		
		// The event image is loaded in the background and put into the background view when done;
		// a failed load leaves the view as it was.
		ImageLoader.getInstance().loadImage(state.event.getImg(),
	             new ImageLoadingListener() {
	                 @Override
	                 public void onLoadingStarted(String imageUri, View view) {
	                 }
	 
	                 @Override
	                 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                 }
	 
	                 @Override
	                 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                	 mBlurredImageView.setImageBitmap(loadedImage);
	                 }
	 
	                 @Override
	                 public void onLoadingCancelled(String imageUri, View view) {
	                 }
	             });

		// Only the author of the plan, matched by uuid with the logged-in user, sees the edit
		// button.
		if (state.event.getAuthor() != null
				&& LoginManager.getInstance().getCurrentUserData().getUuid().equals(state.event.getAuthor().getUuid())) {
			mEditLayout.setVisibility(View.VISIBLE);
			mEditButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editEvent();
				}
			});

		} else
			mEditLayout.setVisibility(View.INVISIBLE);

		boolean durationAboveOneDay = DateFormatUtil.isAboveOneDay(state.event.getStartDate(), state.event.getEndDate());
		Calendar c = Calendar.getInstance();
		// Start and end dates are held in seconds, hence the multiplication by 1000 for
		// milliseconds.
		c.setTimeInMillis(state.event.getStartDate() * 1000l);

		mWhenTextView.setTextColor(Color.parseColor("#ffffff"));
		mEventDayNumber.setVisibility(View.VISIBLE);

		// The first matching branch picks the markup color: device calendar, then external or
		// stream, then friend, birthday or Facebook, then attended or own. A plan authored by
		// another user takes the third branch even if the user attends it.
		if (state.event.isCalendarEvent()) {

			mMarkupView.setBackgroundColor(Color.parseColor("#8b49ab"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#8b49ab"));

		} else if (state.event.getType().equals("external") || isStreamEvent(state.event)) {

			mMarkupView.setBackgroundColor(Color.parseColor("#eec22d"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#eec22d"));

		} else if ((isFriendCannonballEvent(state.event) || state.event.getFbBirthday() || state.event.getFbEvent() || isFbFriendEvent(state.event))) {

			mMarkupView.setBackgroundColor(Color.parseColor("#25b53d"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#25b53d"));

		} else if (state.event.getCurrentlyAttendingEvent() || isUserCannonballEvent(state.event)) {
			mMarkupView.setBackgroundColor(Color.parseColor("#2384fb"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#2384fb"));

		}

		if (state.event.getFbBirthday() || state.event.getFbEvent()) {

			if (state.event.getFbBirthday()) {
				mActivityTextView.setText(state.event.getActivity());

			} else {
				mActivityTextView.setText(state.event.getActivity());
				mAuthorTextView.setText(String.format("%s", state.event.getAuthor().getFullName()));

			}
		} else {
			mActivityTextView.setText(state.event.getActivity());
			mAuthorTextView.setText(String.format("%s", state.event.getAuthor().getFullName()));

		}

		// The likes text shows the count in brackets, for example "(3)" for three likes.
		mLikesTextView.setText(String.format("(%d)", state.event.getLikes().size()));

		// The listener matches the current like state: a liked plan removes the like on tap, an
		// unliked one posts a like.
		if (state.event.getFavorite()) {
			mLikesTextView.setSelected(true);
			mLikesTextView.setOnClickListener(deleteLike);
		} else {
			mLikesTextView.setSelected(false);
			mLikesTextView.setOnClickListener(postLike);
		}

		// setData runs again after every refresh, but the date texts are filled only on the first
		// call and after an edit.
		if (!timeUpdated) {

			// Birthdays, all-day and multi-day plans use the GMT formatters; timed plans under a
			// day use the local-time formatters.
			if (state.event.getFbBirthday() || state.event.getAllDay() || durationAboveOneDay) {

				text = DateFormatUtil.formatTimeToWeekDayGMT(state.event.getStartDate());

				mWhenTextView.setText(text);
				String timeFrom = DateFormatUtil.formatTimeToDayGMT(state.event.getStartDate());

				mEventDayNumber.setText(timeFrom);

				date1 = state.event.getStartDate();
				date2 = state.event.getEndDate();
				String timeFromFull = DateFormatUtil.formatTimeToFullTimeGMT(date1);
				String timeToFull = DateFormatUtil.formatTimeToFullTimeGMT(date2);

				// The date line is the full start and end joined by "/".
				mDateTextView.setText(timeFromFull + "/" + timeToFull);

			} else {
				text = DateFormatUtil.formatTimeToWeekDay(state.event.getStartDate());
				mWhenTextView.setText(text);
				String timeFrom = DateFormatUtil.formatTimeToDay(state.event.getStartDate());
				date1 = state.event.getStartDate();
				date2 = state.event.getEndDate();
				String timeFromFull = DateFormatUtil.formatTimeToFullTime(date1);
				String timeToFull = DateFormatUtil.formatTimeToFullTime(date2);
				mDateTextView.setText(timeFromFull + "/" + timeToFull);
				mEventDayNumber.setText(timeFrom);
			}

			timeUpdated = true;
		}

		if (state.event.getFbEvent()) {
			// Facebook events show the attendee count sent by Facebook; other plans count the
			// local members list.
			mAttendeesTextView.setText(String.format("(%d)", state.event.getFbEventAttendees()));
		} else {
			mAttendeesTextView.setText(String.format("(%d)", state.event.getMembersList().size()));
		}
		if (state.event.getAuthor().getPhoto() != null) {
			
			ImageLoader.getInstance().loadImage(state.event.getAuthor().getPhoto(),
		             new ImageLoadingListener() {
		                 @Override
		                 public void onLoadingStarted(String imageUri, View view) {
		                 }
		 
		                 @Override
		                 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		                	 mAuthorImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar1));
		                 }
		 
		                 @Override
		                 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		                     if (loadedImage != null )
		                     	mAuthorImageView.setImageBitmap(loadedImage);
		                     else
		                    	 mAuthorImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar1));
		                 }
		 
		                 @Override
		                 public void onLoadingCancelled(String imageUri, View view) {
		                 }
		             });
		}

		LocationData location = state.event.getLocation();
		if (location != null) {
			String placeName = location.getName();
			// The venue text is the valid parts of city, state and address, prefixed by the place
			// name and a comma when the name is valid.
			String addressText = ValidTextUtil.getValidAddressText(location.getCity(), location.getState(), location.getAddress());

			if (ValidTextUtil.validText(placeName)) {
				addressText = placeName + ", " + addressText;
			}

			mVenueTextView.setText(addressText);
		}
		// An invited status leaves the join button untouched; attending disables it with a
		// highlight color, any other status enables it with the plain color.
		if (!state.event.getStatus().equals(EventData.STATUS_INVITED)) {

			if (state.event.getStatus().equals(EventData.STATUS_ATTENDING)) {
				mJoinButton.setEnabled(false);
				mJoinButton.setBackgroundColor(Color.parseColor("#0092DC"));
			} else {
				if (state.event.getStatus().equals(EventData.STATUS_MAYBE)) {
					mJoinButton.setEnabled(true);
					mJoinButton.setBackgroundColor(Color.parseColor("#901b1c20"));
				} else {
					mJoinButton.setEnabled(true);
					mJoinButton.setBackgroundColor(Color.parseColor("#901b1c20"));
				}

			}
		} 
		
		// Adapters are built only for non-empty lists, so an empty refresh keeps the previous
		// comments adapter on the list view.
		if (state.event.getMembersList()!=null && state.event.getMembersList().size() > 0) {
			mFriendsAdapter = new FriendsAdapter(this,state.event.getMembersList()); 
		}
		if (state.event.getMessagesList()!= null && state.event.getMessagesList().size() > 0) {
			mCommentsAdapter = new CommentsAdapter(this, state.event.getMessagesList(), state.event);
			mHiddenCommentsListView.setAdapter(mCommentsAdapter);
		}

	}

	/**
	 * Loads invitations whose upid equals the plan eid from the local database into the event; an
	 * SQL error is printed and the event keeps its old invitations. The helper is released in
	 * finally so every getHelper has its matching release.
	 */
	private void getMembersOfEvent() {

		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		try {
			QueryBuilder<InvitationData, Integer> invitesQb = helper.getInvitationDao().queryBuilder();
			invitesQb.where().eq("upid", state.event.getEid());
			List<InvitationData> results = invitesQb.query();
			state.event.setInvitations(results);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}

	}

	/**
	 * After the Facebook login, an account update is sent that carries the current uuid and token
	 * plus the new Facebook id and token.
	 */
	public void linkFacebook() {
		SocialUtil.FacebookCallback callback = new SocialUtil.FacebookCallback() {

			@Override
			public void afterAuth(FacebookUserData fbUser) {
				CannonballUserData user = new CannonballUserData();

				user.setUuid(LoginManager.getInstance().getCurrentUserData().getUuid());
				user.setToken(LoginManager.getInstance().getCurrentUserData().getToken());
				user.setFbid(fbUser.getFbId());
				user.setFbtoken(fbUser.getoAuthToken());
				updateAccount(user);
			}
		};
		SocialUtil.getInstance().loginWithFacebook(this, callback);
	}

	/**
	 * Background loader of the user's friends, first 200 from offset 0, reporting in Message.what:
	 * 0 for success, 1 for an authentication error and 2 for any other error, with the error text
	 * in obj.
	 */
	private class LoadFriendsAsyncTasks extends AsyncTask<Object, Void, Message> {
		EventViewActivity activity;

		public LoadFriendsAsyncTasks(EventViewActivity eventViewActivity) {
			super();
			activity = eventViewActivity;
		}

		protected void onPreExecute() {
		}

		@Override
		protected Message doInBackground(Object... params) {
			Message message = new Message();
			try {
				GetUserFriendsCommand loadFriendsCommand = new GetUserFriendsCommand(EventViewActivity.this, LoginManager.getInstance()
						.getCurrentUserData().getUuid(), 0, 200, false);
				message.obj = loadFriendsCommand.execute(null);
				message.what = 0;

			} catch (AuthenticationException e) {
				LogUtil.log(EventViewActivity.this, TAG, "AuthenticationException while search events request", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(EventViewActivity.this, TAG, "Problem while search events request", e);
				message.what = 2;
				message.obj = e.getMessage();
			}

			return message;
		}

		/**
		 * Errors are passed to TransportErrorUtil only while an activity is attached; after detach
		 * the result is ignored.
		 */
		protected void onPostExecute(Message message) {
			if (activity != null) {
				switch (message.what) {
				case 0:
					break;
				default:
					TransportErrorUtil.processError(message, activity);
				}

			}

		}

		public void attach(EventViewActivity activity) {
			this.activity = activity;
		}

		public void detach() {
			this.activity = null;

		}

	}

	/**
	 * Runs AccountUpdateCommand in HttpService; the progress, error or success code comes back to
	 * AccountUpdateReceiver.
	 */
	private void updateAccount(CannonballUserData user) {
		this.updatedUserData = user;
		Intent intent = new Intent(this, HttpService.class);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.accountUpdateReceiver);
		AccountUpdateCommand accountUpdate = new AccountUpdateCommand(this, user);
		intent.putExtra("EXTRA_HTTP_COMMAND", accountUpdate);
		startService(intent);

	}

	/**
	 * Copies only non-null, non-empty social ids and tokens into the logged-in user, so empty
	 * values in the response never wipe stored links, then persists the user.
	 */
	public void afterAccountUpdate(CannonballUserData updateUserData) {

		if (updateUserData.getFbid() != null && !"".equals(updateUserData.getFbid()))
			userData.setFbid(updateUserData.getFbid());

		if (updateUserData.getFbtoken() != null && !"".equals(updateUserData.getFbtoken()))
			userData.setFbtoken(updateUserData.getFbtoken());

		if (updateUserData.getFsid() != null && !"".equals(updateUserData.getFsid()))
			userData.setFsid(updateUserData.getFsid());

		if (updateUserData.getFstoken() != null && !"".equals(updateUserData.getFstoken()))
			userData.setFstoken(updateUserData.getFstoken());

		if (updateUserData.getTwid() != null && !"".equals(updateUserData.getTwid()))
			userData.setTwid(updateUserData.getTwid());

		if (updateUserData.getTwname() != null && !"".equals(updateUserData.getTwname()))
			userData.setTwname(updateUserData.getTwname());

		if (updateUserData.getTwkey() != null && !"".equals(updateUserData.getTwkey()))
			userData.setTwkey(updateUserData.getTwkey());

		if (updateUserData.getTwtoken() != null && !"".equals(updateUserData.getTwtoken()))
			userData.setTwtoken(updateUserData.getTwtoken());

		LoginManager.storeLoginData(this.userData);

	}

	private class AccountUpdateReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {

			// 0 shows the progress dialog, 1 reports the error code from the bundle, 2 closes the
			// dialog and applies the saved account copy.
			switch (resultCode) {

			case 0:
				mDialogProgress.show();
				break;

			case 1:
				TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
				if (mDialogProgress.isShowing()) {
					mDialogProgress.dismiss();
				}

				break;

			case 2:

				if (mDialogProgress.isShowing()) {
					mDialogProgress.dismiss();
				}

				afterAccountUpdate(updatedUserData);

				break;

			default:
				break;

			}

		}

	}

	private void initListeners() {

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onFinish();
			}
		});

		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startShareActivity();

			}
		});

		mJoinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Join posts status "3" for this plan; SetStatusReceiver updates the button once
				// the server confirms.
				setStatus("3", false, false);
			}
		});
		mCheckinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkIn();

			}
		});
		// The venue opens the map screen only when the plan has a location.
		mVenueTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state.event.getLocation() != null) {
					
					Intent intent = new Intent(EventViewActivity.this, EventLocationActivity.class);
					intent.putExtra("event", state.event);
					startActivity(intent);
				}
			}
		});
		// Members and invitees are copied into ArrayLists so they can be put in the intent as
		// extras.
		mAttendeesTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventViewActivity.this, EventMembersActivity.class);
				intent.putExtra(EventMembersActivity.EXTRA_MEMBERS_LIST, new ArrayList<CannonballUserData>(state.event.getMembersList()));
				intent.putExtra(EventMembersActivity.EXTRA_INVITES_LIST, new ArrayList<FriendUserData>(state.event.getInvitedList()));
				startActivity(intent);
			}
		});
		mInviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				inviteFriends();

			}
		});
		mMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The view is registered only while the menu opens and unregistered right after,
				// so the menu opens on a tap and a later long press does not open it.
				EventViewActivity.this.registerForContextMenu(v);
				EventViewActivity.this.openContextMenu(v);
				EventViewActivity.this.unregisterForContextMenu(v);

			}
		});
		mBirthdayMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EventViewActivity.this.registerForContextMenu(v);
				EventViewActivity.this.openContextMenu(v);
				EventViewActivity.this.unregisterForContextMenu(v);

			}
		});
		mFacebookBirthdayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The Facebook id is the part after the first "_" of the external id, for example
				// "fbBirthday_123" gives "123".
				String finalUrl = "";
				finalUrl = state.event.getExternalId().split("_")[1];
				openFacebookEvent(finalUrl);

			}
		});
		
		mAttachmentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Item 0 of the attachment dialog starts the camera, any other item the gallery.
				showDialog(DIALOG_ATTACHMENTS);
			}
		});		
		
		mSendMessageLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				uploadMessageImage();
			}
		});	
		
		// The keyboard's send action posts the same way as the send button.
		mMessageBodyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	uploadMessageImage();
		            handled = true;
		        }
		        return handled;
			}
		});
		
		mAuthorImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToUserProfile(state.event.getAuthor());
				 
			}
		});

		mAuthorTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToUserProfile(state.event.getAuthor());

			}
		});
		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoUrl));
				 startActivity(intent);
			}
		});
		mCommentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommentShouldBeVisible = true;
				mCommentLayout.setVisibility(View.VISIBLE);
				mMessageBodyEditText.requestFocus();
				InputMethodManager keyboard = (InputMethodManager) 
			               getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(mMessageBodyEditText, 0);
			}
		});
		
		mEventLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToExternalLink();
			}
		});
		
		mReminderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventViewActivity.this.registerForContextMenu(v);
				EventViewActivity.this.openContextMenu(v);
				EventViewActivity.this.unregisterForContextMenu(v);
			}
		});
	}
	
	private void goToUserProfile(CannonballUserData user) {
		if (user != null) {
			Intent intent = new Intent(this, ProfileUserActivity.class);
			intent.putExtra("EXTRA_USER", user);
			intent.putExtra("IS_ACTIVITY", true);
			startActivity(intent);
		}
	}

	private void reportImage() {
	}

	/**
	 * The friends progress dialog stays up until the phonebook step ends in onSmsFriendsLoaded or
	 * an error receiver closes it.
	 */
	private void inviteFriends() {
		mDialogFriends.show();
		startInviteServicesListActivity();
	}

	/**
	 * Device calendar events get a toast instead of the check-in flow.
	 */
	private void checkIn() {

		if (state.event != null && state.event.isCalendarEvent()) {
			Toast.makeText(this, "You've already checked in", Toast.LENGTH_LONG).show();
		} else {
			checkInPerform();
		}
	}

	/**
	 * The two like listeners are fields so setData and the like receivers can swap them on
	 * mLikesTextView.
	 */
	private View.OnClickListener deleteLike = new View.OnClickListener() {

		public void onClick(View v) {
			deleteLike();

		}
	};
	private View.OnClickListener postLike = new View.OnClickListener() {
		public void onClick(View v) {
			postLike();

		}
	};
	/**
	 * Link target is chosen in this order: an imdb media link, a fandango link, a songkick id, a
	 * Facebook id, the device calendar entry of a device event, and otherwise the full-screen
	 * image.
	 */
	private void goToExternalLink(){

		String imdbUrl = null;
		String fandangoUrl = null;
		
		// The first message whose media link contains "imdb" stops the scan; the other checks
		// overwrite fandangoUrl, so the last matching message sets that link.
		for (MessageData message : state.event.getMessagesList()) {
			if (message.getMediaData()!= null && message.getMediaData().getUrl().contains("imdb")) {
				imdbUrl = message.getMediaData().getUrl();
				break;
			} else 	if (message.getMessage() != null && message.getMessage().contains("imdb")) {
				fandangoUrl = message.getMessage();
				
			} if (message.getMediaData()!= null && message.getMediaData().getUrl().contains("fandango")) {
				fandangoUrl = message.getMediaData().getUrl();
				
				
			} if (message.getMessage() != null && message.getMessage().contains("fandango")) {
				fandangoUrl = message.getMessage();
				
			}
		}

		if (imdbUrl != null) {
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
			 startActivity(browserIntent);
		} else if(fandangoUrl != null){
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fandangoUrl));
			 try {
				 startActivity(browserIntent);
			 } catch (ActivityNotFoundException e) {
				 Toast.makeText(this, "Oops " + e, Toast.LENGTH_SHORT).show();
			 }
			
		} else if (state.event.getExternalId() != null && state.event.getExternalId().contains("songkick")) {
			
			// The songkick id is the part after the first "_", for example "songkick_42" gives the
			// concert page ending in "42".
			String finalUrl = "http://www.songkick.com/concerts/"+state.event.getExternalId().split("_")[1];
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
			 startActivity(browserIntent);
			
		} else if (state.event.getExternalId() != null && (state.event.getExternalId().contains("fbBirthday") || state.event.getExternalId().contains("fbEvent") ) ) {
			
			String finalUrl = "";
			finalUrl = state.event.getExternalId().split("_")[1];
			openFacebookEvent(finalUrl);
		} else if (state.event.getEid() != null && state.event.getEid().startsWith(CalendarUtil.G_CALENDAR_TAG)) {
			// A device event's eid is the tag plus its calendar row id.
			openDefaultCalendar(state.event.getEid().substring(CalendarUtil.G_CALENDAR_TAG.length()));
		}
		else {
			Intent i = new Intent(this, FullScreenEventImage.class);
			i.putExtra("imageUrl",  state.event.getImg());
			startActivity(i);
		}

		
	}

	private final void openFacebookEvent(String fbUrl) {
	    String facebookScheme = "fb://profile/" + fbUrl;
	    String browserScheme = "https://www.facebook.com/" + fbUrl;

	    try {
	        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
	        startActivity(facebookIntent);
	    } catch (ActivityNotFoundException e) {
	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserScheme));
	        startActivity(browserIntent);
	    }
	}
	
	/**
	 * Opens the device calendar entry by row id; a non-numeric id or a missing calendar app ends
	 * in a toast with the exception text instead of a crash.
	 */
	private final void openDefaultCalendar(String calendarId) {
	  try {
	    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(calendarId));  
	    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);  
	    startActivity(intent);

	  } catch (Exception e) {
	    Toast.makeText(this, "Oops " + e, Toast.LENGTH_SHORT).show();
	  }  
	}

	/**
	 * News items open their subscription URL in a browser; any other action asks for confirmation
	 * in the check-in dialog.
	 */
	private void checkInPerform() {
		switch (state.action) {

		case ACTION_NEWS_VIEW:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(state.event.getSubscriptionUrl()));
			startActivity(browserIntent);
			break;
		default:
			showDialog(CHECKIN_DIALOG_ID);
			break;

		}
	}

	/**
	 * showDialog ids map to dialogs here; id 0 is the progress dialog that showProgressDialog and
	 * dismissProgressDialog use.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

		case 0:
			// progress dialog kept in a field so it can be dismissed later
			this.progressDialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);
			dialog = this.progressDialog;
			break;
		case CHECKIN_DIALOG_ID:
			dialog = createCheckInDialog();
			break;
		case LOAD_FRIENDS_ID:

			dialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);

			break;
		case PROGRESS_DIALOG_ID:
			dialog = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);
			break;
		case SHARE_DIALOG_ID:
			dialog = createShareDialog();
			break;
		case DIALOG_ATTACHMENTS:

			AlertDialog.Builder attachBuilder = new AlertDialog.Builder(this);

			attachBuilder.setTitle(R.string.comments_attachment_dialog_title).setItems(R.array.comments_attachment_dialog_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								startCamera();
							} else {
								startGallery();
							}
						}
					});
			
			
			dialog = attachBuilder.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {

		// Cancelled results are ignored, and super is called only for RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_MESSAGE_REQUEST_CODE:

				EventData eventData = (EventData) imageReturnedIntent.getSerializableExtra("EXTRA_EVENT_DATA");
				if (eventData != null) {
					updateAdapters(eventData);
				}

				break;
			case UPDATE_EVENT_DATA_REQUEST_CODE:
				// Title and image are compared before the edited event replaces the old one, to
				// decide which server requests follow.
				String oldEventTitle = state.event.getActivity();
				String oldEventImage = state.event.getImg();
				state.event = (EventData) imageReturnedIntent.getSerializableExtra(EXTRA_UPDATED_EVENT);
				timeUpdated = false;
				state.eventTitleChanged = false;
				state.eventImageChanged = false;
				if (!oldEventTitle.equals(state.event.getActivity()))
					state.eventTitleChanged = true;
				// The image counts as changed when it differs, when it went from a value to null,
				// or from null to a value; for example null to a new URL sets eventImageChanged.
				if (oldEventImage != null && !oldEventImage.equals(state.event.getImg()))
					state.eventImageChanged = true;
				else if (oldEventImage == null && state.event.getImg() != null)
					state.eventImageChanged = true;
				setData();
				// A new title is first posted as an activity to get a fresh aid, and
				// PostActivityReceiver then sends the plan update with it. An unchanged title
				// sends the plan update with the existing aid. A device-calendar event is not on
				// the server: the edit screen has already written it back to the device calendar.
				if (state.event.isCalendarEvent())
					break;
				if (state.eventTitleChanged)
					startPostActivityCommand();
				else 
					startPutPlanCommand(state.event.getAid());
				break;
			case COMMENTS_REQUEST_CODE:
				EventData newEvent = (EventData) imageReturnedIntent.getSerializableExtra("EXTRA_EVENT_DATA");

				if (newEvent != null) {
					// The returned comments replace the shown list rather than being merged into
					// it.
					state.event.clearMessageList();
					state.event.setMessagesList(newEvent.getMessagesList());
				}
				setData();

				break;
			case REQUEST_CONTACT_PICKER:
				FriendsData friendsData = (FriendsData) imageReturnedIntent.getSerializableExtra("EXTRA_FRIENDS_DATA");

				// A picker result may ask for a refresh, and picked friends replace, not extend,
				// the stored picked list; an empty pick keeps the old list.
				if (imageReturnedIntent != null && imageReturnedIntent.getBooleanExtra(EXTRA_NEED_REFRESH, false)) {

					setData();

				}
				if (friendsData != null && friendsData.pickedFriendList != null && friendsData.pickedFriendList.size() > 0) {

					state.friendsData.pickedFriendList.clear();
					state.friendsData.pickedFriendList.addAll(friendsData.pickedFriendList);

				}
				break;
				
			case PHOTO_GALLERY_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					if (imageReturnedIntent.getData() != null)
					{
			            // The path is checked with StorageUtil first; the file itself is then
			            // built from ContentUtil's path for the same URI.
			            String realPath = StorageUtil.getRealPathFromURI(this, imageReturnedIntent.getData());
						if (realPath != null)
						{
							Uri targetUri = imageReturnedIntent.getData();
							state.attachedImageFile = new File(ContentUtil.getRealPathFromURI(this, targetUri));
							state.imageFromCamera = false;
							showImageView();
						}
						else
						{
							UiUtil.showToast(this, R.string.attach_image_not_found);
						}
					}
					else
					{
						UiUtil.showToast(this, R.string.attach_image_not_found);				
					}
				}
				break;
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				// The camera wrote to the file chosen in startCamera, which survives recreation
				// through onSaveInstanceState; imageFromCamera marks it for deletion after upload.
				if (resultCode == RESULT_OK) {
					state.imageFromCamera = true;
					showImageView();
				}
				break;
			default:
				break;

			}

			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}

	}

	/**
	 * Confirming check-in posts status "4" through setStatus; cancelling just closes the dialog.
	 */
	private Dialog createCheckInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.event_view_checkin_dialog_title);
		builder.setMessage(getString(R.string.event_view_checkin_dialog_message, state.event.getActivity()));
		builder.setPositiveButton(R.string.event_view_checkin_dialog_yes_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setStatus("4", false, false);
			}
		});
		builder.setNegativeButton(R.string.event_view_checkin_dialog_no_label, null);

		return builder.create();
	}

	/**
	 * Shown after a status change succeeds; yes opens the share screen.
	 */
	private Dialog createShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.event_view_share_dialog_title);
		builder.setMessage(getString(R.string.event_view_share_dialog_message, state.event.getActivity()));
		builder.setPositiveButton(R.string.event_view_share_dialog_yes_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startShareActivity();
			}
		});
		builder.setNegativeButton(R.string.event_view_share_dialog_no_label, null);

		return builder.create();
	}

	/**
	 * Posts the new title as an activity; PostActivityReceiver then sends the plan update with the
	 * returned aid.
	 */
	private void startPostActivityCommand() {
		PostActivityCommand command = new PostActivityCommand(this, state.event.getActivity());
		Intent intent = new Intent(this, HttpService.class);
		intent.putExtra("EXTRA_HTTP_COMMAND", command);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.postActivityReceiver);
		startService(intent);
	}
	
	/**
	 * Sends the plan's eid, aid, vid as text, start, end and umid; PutPlanReceiver then posts a
	 * new image if needed and syncs the calendar.
	 */
	private void startPutPlanCommand(Integer aid) {
		PutPlansCommand command = new PutPlansCommand(this, state.event.getEid(), aid, String.valueOf(state.event.getVid()), state.event.getStartDate(), state.event.getEndDate(), state.event.getUmid());
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.putPlanReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", command);
        startService(intent);
	}
	
	public void startInviteServicesListActivity() {
		executeLoadFriendsCommand();
	}
	
	private void startShareActivity() {
		Intent intent = new Intent(this, NewPlanShareActivity.class);
		intent.putExtra("EXTRA_EVENT", state.event);
		intent.putExtra("EXTRA_EVENT_IMAGE", "instagramImage");
		startActivity(intent);
	}
	
	/**
	 * Uses the local friends first: rows with mediumType "cb" that are not external. When any
	 * exist they are used at once and loadingFriendsBackground tells LoadFriendsReceiver to ignore
	 * a server reply; otherwise the friends are requested from the server.
	 */
	protected void executeLoadFriendsCommand() {
		List<FriendUserData> cbListFriends = new ArrayList<FriendUserData>();
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		try {
			try {
				cbListFriends = helper.getFriendsUserDao().queryBuilder().where().eq("mediumType", "cb")
						.and().eq("isExternal", false).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
		if (cbListFriends.size() != 0) {
			final FriendsData friendsData = new FriendsData();
			friendsData.cannonballFriendList = cbListFriends;
			state.loadingFriendsBackground = true;
			onFriendsLoaded(friendsData);

		} else {
			state.loadingFriendsBackground = false;
			HttpService.request(this, state.loadFriendsReceiver, new GetUserFriendsCommand(this, LoginManager.getInstance()
					.getCurrentUserData().getUuid(), 0, 200, false));
		}

	}
	
	/**
	 * Merges the loaded lists into the saved FriendsData, then loads phonebook contacts; the
	 * contact picker opens only after that second step.
	 */
	public void onFriendsLoaded(final FriendsData friendsData) {
		if (friendsData != null && state.friendsData != null) {
			state.friendsData.changeSocialFriendLists(friendsData);
			executeGetPhonebookContactsCommand();
		} else {
			UiUtil.showToast(this, R.string.search_friends_wrong_query_text);
		}
	}
	
	/**
	 * The picker gets the plan id, name and the merged friends, and returns picked friends under
	 * REQUEST_CONTACT_PICKER.
	 */
	private void startContactPickerActivity(int contactsType) {

		Intent intent = new Intent(this, ContactPickerActivity.class);
		intent.putExtra("EXTRA_CONTACTS_TYPE", contactsType);
		intent.putExtra(EXTRA_EID, state.event.getEid());
		intent.putExtra("EXTRA_FRIENDS_DATA", state.friendsData);
		intent.putExtra("EXTRA_EVENT_NAME", state.event.getActivity());
		startActivityForResult(intent, REQUEST_CONTACT_PICKER);

	}
	
	/**
	 * The edit screen returns the changed event under EXTRA_UPDATED_EVENT, which onActivityResult
	 * applies.
	 */
	public void editEvent() {

		Intent intent = new Intent(EventViewActivity.this, NewPlanMainActivity.class);
		intent.putExtra("EXTRA_EVENT", state.event);
		intent.putExtra(EXTRA_ACTION, NewPlanMainActivity.ACTION_UPDATE);
		startActivityForResult(intent, UPDATE_EVENT_DATA_REQUEST_CODE);
	}

	/**
	 * Merges the new data into the existing event object through changeData, so views keep
	 * pointing at the same event, then redraws.
	 */
	private void updateAdapters(EventData eventData) {
		if (eventData != null) {
			state.event.changeData(eventData);
			setData();
		}
	}

	public EventData getEventData() {
		return state.event;
	}

	public int getAction() {
		return state.action;
	}

	/**
	 * Shows the loading row, which GetEventReceiver hides on success or error.
	 */
	public void getEvent() {
		mLoadingMoreDataLayout.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, HttpService.class);
		GetPlanFromServerCommand getPlanFromServerCommand = new GetPlanFromServerCommand(this, state.event.getEid());
		intent.putExtra("EXTRA_HTTP_COMMAND", getPlanFromServerCommand);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.getEventReceiver);
		startService(intent);

	}

	protected void executeGetPhonebookContactsCommand() {
		HttpService.request(this, state.getPhonebookReceiver, new GetPhonebookCommand());
	}

	/**
	 * A null phonebook list keeps the earlier SMS list; either way the picker opens with contacts
	 * type 6.
	 */
	public void onSmsFriendsLoaded(final List<FriendUserData> smsFriedList) {
		if (smsFriedList != null) {
			state.friendsData.smsFriendList = smsFriedList;
		}
		if (mDialogFriends.isShowing()) {
			mDialogFriends.dismiss();
		}
		startContactPickerActivity(6);
	}

	/**
	 * The status string must parse as an integer, since it is sent as a number; the share flags
	 * are written onto the event before the command is built.
	 */
	public void setStatus(final String newStatus, boolean fbNotify, boolean twNotify) {
		mDialogProgress.show();
		MessageData messageData = new MessageData();
		messageData.setEventStatus(newStatus);

		Intent intent = new Intent(this, HttpService.class);
		EventData event = state.event;
		event.setShareFacebook(fbNotify);
		event.setShareTwitter(twNotify);
		PostPlanStatusCommand command = new PostPlanStatusCommand(this, event, Integer.parseInt(newStatus), 5000);
		intent.putExtra("EXTRA_HTTP_COMMAND", command);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.setStatusReceiver);
		startService(intent);

	}
	
	public void shareToGCal(boolean share, boolean[] days) {
        Intent intent = new Intent(this, HttpService.class);
        // Both commands are cast to Serializable so the conditional has one type for putExtra;
        // true inserts the event with the chosen days, false deletes it.
        intent.putExtra("EXTRA_HTTP_COMMAND", share ? (Serializable) new InsertGCalCommand(state.event, days) : (Serializable) new DeleteGCalCommand(state.event));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.shareGCalReceiver);
        startService(intent);
    }
	
	public void updateGCalEvent() {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new UpdateGCalCommand(state.event));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.updateGCalReceiver);
        startService(intent);
    }
	
	/**
	 * Saves the event locally through DBService with no result receiver.
	 */
	public void saveEventToBase(EventData event) {
        DBService.request(this, null, new UpdateEventCommand(event));
    }
	
	/**
	 * Blank text only shows a toast. Otherwise the message carries the user uuid, plan id and
	 * creation time, the keyboard and comment bar are hidden, and PostPlanMessageReceiver appends
	 * the reply.
	 */
	public void postMessage() {
        String messageStr = mMessageBodyEditText.getText().toString();
        if (messageStr != null && !messageStr.trim().equals("")) {
        	mCommentShouldBeVisible = false;
            MessageData messageData = new MessageData();
            messageData.setMessage(messageStr);
            messageData.setUuid(LoginManager.getInstance().getCurrentUserData().getUuid());
            messageData.setUpid(state.event.getEid());

            // Creation time goes through DateFormatUtil.longToInt, so the message stores an int
            // rather than the long millisecond value.
            messageData.setCreatedAt(DateFormatUtil.longToInt(System.currentTimeMillis()));

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageBodyEditText.getWindowToken(), 0);
            
            mCommentLayout.setVisibility(View.INVISIBLE);
            PostPlanMessageCommand command = new PostPlanMessageCommand(this, messageData);
            Intent intent = new Intent(this, HttpService.class);
            intent.putExtra("EXTRA_HTTP_COMMAND", command);
            intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanMessageReceiver);
            startService(intent);
        } else {
            UiUtil.showToast(this, R.string.add_event_messaget_empty_fields);
        }
    }
	
	public void postLike()
	{
		PostPlanLikeCommand command = new PostPlanLikeCommand(this, state.event);
    	Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", command);
    	intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanLikeReceiver);
    	startService(intent);
		
	}
	
	public void deleteLike()
	{
		DeletePlanLikeCommand command = new DeletePlanLikeCommand(this, state.event);
    	Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", command);
    	intent.putExtra("EXTRA_STATUS_RECEIVER", state.deletePlanLikeReceiver);
    	startService(intent);
		
	}
	
	/**
	 * Needs text or an attached image; with an image the upload chain runs first and posts the
	 * text at its end, without one only the text is posted.
	 */
	public void uploadMessageImage()
	{
		if (mMessageBodyEditText.getText().toString().trim().equals("") && state.attachedImageFile == null)
		{
			UiUtil.showToast(this, R.string.add_message_must_not_be_empty_toast);
		}
		else
		{
			if (state.attachedImageFile != null)
			{
				uploadImage();
			}
			else
			{
				postMessage();
			}
		}
	}
	
	/**
	 * UploadMessageImageReceiver gets the uploaded image URL and links it to the plan as media.
	 */
	public void uploadImage()
	{
		HttpService.request(this, state.uploadMessageImageReceiver, new UploadImageCommand(state.attachedImageFile));
	}
	
	private void startPostPlanMediaCommand(String url) {
		String upid = state.event.getEid();
    	PostPlanMediaCommand command = new PostPlanMediaCommand(App.getContext(), upid, url, false);
    	Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", command);
    	intent.putExtra("EXTRA_STATUS_RECEIVER", state.postPlanMediaReceiver);
    	startService(intent);
	}
	
	/**
	 * Runs after the media is linked: a camera photo file is deleted, the attachment cleared, then
	 * the text is posted if any, or else the progress dialog closes and new messages are fetched.
	 */
	public void afterUploadImage(String url) {
		if (state.imageFromCamera && state.attachedImageFile != null)
			state.attachedImageFile.delete();
		hideImageView();
		String messageStr = mMessageBodyEditText.getText().toString();
		if (messageStr != null && !messageStr.trim().equals("")) {
			postMessage();
		} else {
			dismissProgressDialog();
			getNewMessagesAfterPost();
		}
	}

	
	/**
	 * PostPlanAlertReceiver reports whether the reminder was saved.
	 */
	private void setReminder(int timeDiff) {
        HttpService.request(this, state.postPlanAlertReceiver, new PostPlanAlertCommand(this, state.event, timeDiff));
    }
	
	
	/**
	 * Asks for the plan's messages using the event timestamp as a long; GetNewMessagesReceiver
	 * adds only unseen ones.
	 */
	public void getNewMessagesAfterPost() {
		Intent intent = new Intent(this, HttpService.class);
		GetPlanMessageIndexCommand getPlanMessageIndexCommand = new GetPlanMessageIndexCommand(this, null, state.event.getEid(), Long.valueOf(state.event.getTimestamp()), null, false);
		intent.putExtra("EXTRA_HTTP_COMMAND", getPlanMessageIndexCommand);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.getNewMessagesReceiver);
		startService(intent);
	}
	
	/**
	 * The attachment preview is loaded through the image loader from a file URI built from the
	 * file path.
	 */
	private void showImageView() {
		if (state.attachedImageFile != null)
		{
			mAttachmentImageView.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage("file:///" + state.attachedImageFile, mAttachmentImageView);
		}
	}
	
	/**
	 * Clearing attachedImageFile here means a following uploadMessageImage posts text only.
	 */
	private void hideImageView() {
		state.attachedImageFile = null;
		mAttachmentImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_comments_attachment_unselected));
	}
	
	/**
	 * The photo file is created before the camera starts and passed as EXTRA_OUTPUT, so the camera
	 * writes into it and the result intent needs no data.
	 */
	private void startCamera() {
		Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		state.attachedImageFile = StorageUtil.getOutputMediaFile(this, 1);
		takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(state.attachedImageFile));
		startActivityForResult(takePicIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	private void startGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTO_GALLERY_REQUEST_CODE);
	}
	
	/**
	 * Closes the progress dialog, adds the returned message in sorted order and redraws.
	 */
	public void onSetStatusPostExecute(MessageData message) {
        dismissProgressDialog();
        addMessage(message);
        setData();
    }

    /**
     * Every added message is followed by a sort, so the list stays ordered after each insert.
     */
    private void addMessage(MessageData message) {
        state.event.addMessage(message);
        state.event.sortMessageList();
    }

    /**
     * Shared error handler of the message and media receivers: report the error code and close the
     * progress dialog.
     */
    public void onSetStatusError(Bundle resultData) {
        TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), this);
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        showDialog(0);
    }

    /**
     * dismissDialog is called only while the stored dialog shows, since dismissing a dialog id
     * that was never shown throws.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(0);
        }
    }

	public String getYoutubeImage(String url)
	{
		String image = "";
          String pattern = "^.*(youtu.be\\/|v\\/|embed\\/|watch\\?|youtube.com\\/user\\/[^#]*#([^\\/]*?\\/)*)\\??v?=?([^#\\&\\?]*).*";  
          Pattern compiledPattern = Pattern.compile(pattern);  
          Matcher matcher = compiledPattern.matcher(url);  

          if (matcher.find()) 
         	image = "http://img.youtube.com/vi/" + matcher.group(3) + "/0.jpg";
          
          return image;
	}
	
	/**
	 * Own plan: the author uuid equals the logged-in user's uuid; a null author counts as neither
	 * own nor friend.
	 */
	private boolean isUserCannonballEvent(EventData event) {
		return event.getAuthor() != null && LoginManager.getInstance().getCurrentUserData().getUuid().equals(event.getAuthor().getUuid());
	}

	private boolean isFriendCannonballEvent(EventData event) {
		return event.getAuthor() != null && !LoginManager.getInstance().getCurrentUserData().getUuid().equals(event.getAuthor().getUuid());
	}
	
	private boolean isFbFriendEvent(EventData event) {
		return event.getFbEvent()  && LoginManager.getInstance().getCurrentUserData().getFbid() != event.getFbEventAuthor();
	}
	
	/**
	 * Stream plans are those whose author is marked external.
	 */
	private boolean isStreamEvent(EventData event) {
		return event.getAuthor() != null && event.getAuthor().getIsExternal();
	}
	
	/**
	 * Refetches the plan only when the broadcast event has the same eid as the one shown.
	 */
	private class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ixvefen.action.EVENT_MESSAGE")) {
				EventData eventData = (EventData) intent.getSerializableExtra("EXTRA_EVENT");
				if (eventData.getEid().equals(getEventData().getEid())) {
					getEvent();
				}
			}
		}

	}
	
	/**
	 * Holds the screen's data and one result receiver per request type, with a Handler made on the
	 * thread that builds it, so results arrive on that thread. attach binds new inner receivers of
	 * an activity and detach clears them, so a result after onDestroy reaches nothing.
	 */
	private final class EventViewFragmentState {

		public EventData event;
		public int action = -1;
		public boolean eventTitleChanged = false;
		public boolean eventImageChanged = false;
		public CannonballActivity cbActivity;
		public File attachedImageFile;
		public boolean imageFromCamera;
		
		private LoadFriendsAsyncTasks loadFriendsAsyncTask;
		/**
		 * True when friends came from the local database, telling LoadFriendsReceiver to skip a
		 * server result.
		 */
		private boolean loadingFriendsBackground;

		public DetachableResultReceiver accountUpdateReceiver;
		public FriendsData friendsData;

		public DetachableResultReceiver loadFriendsReceiver;
		public DetachableResultReceiver getPhonebookReceiver;
		public DetachableResultReceiver getEventReceiver;
		public DetachableResultReceiver inviteUsersReceiver;
		public DetachableResultReceiver setStatusReceiver;
		public DetachableResultReceiver shareGCalReceiver;
		
		protected DetachableResultReceiver deletePlanLikeReceiver;
		protected DetachableResultReceiver postPlanLikeReceiver;
		
		public DetachableResultReceiver postActivityReceiver;
		public DetachableResultReceiver putPlanReceiver;
		public DetachableResultReceiver updateGCalReceiver;

		public DetachableResultReceiver postMessageReceiver;
		public DetachableResultReceiver postPlanMessageReceiver;
		public DetachableResultReceiver uploadMessageImageReceiver;
		public DetachableResultReceiver postPlanMediaReceiver;
		public DetachableResultReceiver getNewMessagesReceiver;
		
		public DetachableResultReceiver postPlanAlertReceiver;
	

		public EventViewFragmentState() {
			Handler handler = new Handler();
			loadFriendsAsyncTask = new LoadFriendsAsyncTasks(EventViewActivity.this);

			accountUpdateReceiver = new DetachableResultReceiver(handler);
			loadFriendsReceiver = new DetachableResultReceiver(handler);
			getPhonebookReceiver = new DetachableResultReceiver(handler);
			getEventReceiver = new DetachableResultReceiver(handler);
			inviteUsersReceiver = new DetachableResultReceiver(handler);
			setStatusReceiver = new DetachableResultReceiver(handler);
			shareGCalReceiver = new DetachableResultReceiver(handler);
			
			deletePlanLikeReceiver = new DetachableResultReceiver(handler);
			postPlanLikeReceiver = new DetachableResultReceiver(handler);
			
			postActivityReceiver = new DetachableResultReceiver(handler);
			putPlanReceiver = new DetachableResultReceiver(handler);
			updateGCalReceiver = new DetachableResultReceiver(handler);
			
			postMessageReceiver = new DetachableResultReceiver(handler);
			postPlanMessageReceiver = new DetachableResultReceiver(handler);
			uploadMessageImageReceiver = new DetachableResultReceiver(handler);
			postPlanMediaReceiver = new DetachableResultReceiver(handler);
			getNewMessagesReceiver = new DetachableResultReceiver(handler);
			
			postPlanAlertReceiver = new DetachableResultReceiver(handler); 

		}

		/**
		 * Each call creates new inner receiver objects of the given activity, so a recreated
		 * activity gets its own handlers.
		 */
		public void attach(EventViewActivity activity) {

			loadFriendsAsyncTask.attach(activity);

			accountUpdateReceiver.setReceiver(activity.new AccountUpdateReceiver());
			loadFriendsReceiver.setReceiver(activity.new LoadFriendsReceiver());
			getPhonebookReceiver.setReceiver(activity.new GetPhonebookReceiver());
			getEventReceiver.setReceiver(activity.new GetEventReceiver());
			setStatusReceiver.setReceiver(activity.new SetStatusReceiver());
			shareGCalReceiver.setReceiver(activity.new ShareGCalReceiver());
			
			postActivityReceiver.setReceiver(activity.new PostActivityReceiver());
			putPlanReceiver.setReceiver(activity.new PutPlanReceiver());
			updateGCalReceiver.setReceiver(activity.new UpdateGCalReceiver());
			
			deletePlanLikeReceiver.setReceiver(activity.new DeletePlanLikeReceiver());
			postPlanLikeReceiver.setReceiver(activity.new PostPlanLikeReceiver());
			
			postMessageReceiver.setReceiver(activity.new PostMessageReceiver());
			postPlanMessageReceiver.setReceiver(activity.new PostPlanMessageReceiver());
			uploadMessageImageReceiver.setReceiver(activity.new UploadMessageImageReceiver());
			postPlanMediaReceiver.setReceiver(activity.new PostPlanMediaReceiver());
			getNewMessagesReceiver.setReceiver(activity.new GetNewMessagesReceiver());
			postPlanAlertReceiver.setReceiver(activity.new PostPlanAlertReceiver());

		}

		public void detach() {

			loadFriendsAsyncTask.detach();

			accountUpdateReceiver.clearReceiver();
			loadFriendsReceiver.clearReceiver();
			getPhonebookReceiver.clearReceiver();
			getEventReceiver.clearReceiver();
			inviteUsersReceiver.clearReceiver();
			setStatusReceiver.clearReceiver();
			shareGCalReceiver.clearReceiver();

			postActivityReceiver.clearReceiver();
			putPlanReceiver.clearReceiver();
			updateGCalReceiver.clearReceiver();
			
			deletePlanLikeReceiver.clearReceiver();
			postPlanLikeReceiver.clearReceiver();
			
			postMessageReceiver.clearReceiver();
			postPlanMessageReceiver.clearReceiver();
			uploadMessageImageReceiver.clearReceiver();
			postPlanMediaReceiver.clearReceiver();
			getNewMessagesReceiver.clearReceiver();
			
			postPlanAlertReceiver.clearReceiver();

		}

	}
	
	
	private class UpdateGCalReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 1:
				TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On success, a changed image is posted as plan media with the last flag true, then the event
	 * is synced with the calendar through UpdateGCalCommand.
	 */
	private class PutPlanReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
            case 1:
                TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this); 
                break;
            case 2:
                EventData resultEvent = (EventData) resultData.getSerializable("EXTRA_RESULT");
                if (state.eventImageChanged)
                {
                	HttpService.request(EventViewActivity.this, state.postPlanMediaReceiver, new PostPlanMediaCommand(App.getContext(), state.event.getEid(), state.event.getImg(), true));
                }
                
                updateGCalEvent();
                break;
            default: 
                break;
            }
        }
    }
	
	/**
	 * The activity created for the new title supplies the aid used in the plan update.
	 */
	private class PostActivityReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 1:
				TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
				break;
			case 2:
				state.cbActivity = (CannonballActivity) resultData.getSerializable("EXTRA_RESULT");
				mActivityTextView.setText(state.event.getActivity());
				startPutPlanCommand(state.cbActivity.getAid());
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 0 shows the progress dialog, 1 reports the error and closes it, 2 just closes it.
	 */
	private class ShareGCalReceiver implements DetachableResultReceiver.Receiver {

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      switch (resultCode) {
      case 0:
    	  mDialogProgress.show();
          break;
      case 1:
          TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
          if (mDialogProgress.isShowing()){
  			mDialogProgress.dismiss();
  		}
          break;
      case 2:
          if (mDialogProgress.isShowing()){
  			mDialogProgress.dismiss();
  		}
          break;
      default: 
          break;
      }
    }
	}
	private class SetStatusReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                
            case 1:
                TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
                if (mDialogProgress.isShowing()){
        			mDialogProgress.dismiss();
        		}
                break;
            case 2:
                if (mDialogProgress.isShowing()){
        			mDialogProgress.dismiss();
        		}
                PlanStatus planStatus = (PlanStatus)resultData.getSerializable("EXTRA_RESULT");
                
        		// The returned status is stored as text on the event, so setData's status checks
        		// see the new value.
        		state.event.setStatus(String.valueOf(planStatus.getStatus()));
        		CannonballUserData user = LoginManager.getInstance().getCurrentUserData();

        		// 3 = going, 1 = declined
        		if (planStatus.getStatus() == PlanStatus.STATUS_ATTENDING) {
        			state.event.getMembersList().add(user);
        			mJoinButton.setBackgroundColor(Color.parseColor("#0092DC"));
        			mJoinButton.setEnabled(false);
        			UiUtil.showToast(EventViewActivity.this, R.string.joined_event);
        			
        		} else {
        			mJoinButton.setBackgroundColor(Color.parseColor("#901b1c20"));
        			mJoinButton.setEnabled(true);
        			if (planStatus.getStatus() == PlanStatus.STATUS_NOT_ATTENDING) {
        				UiUtil.showToast(EventViewActivity.this, R.string.declined_event);
        			}
        			
        		}

        		// The current user's member entry, found through indexOf, gets the new status; a
        		// user missing from the list is skipped.
        		int index = state.event.getMembersList().indexOf(user);
        		if (index != -1) {
        			state.event.getMembersList().get(index).setStatus(String.valueOf(planStatus.getStatus()));

        		}
        		setData();
        			
        		// After each successful status change the share dialog is offered.
        		showDialog(SHARE_DIALOG_ID);

                break;
            default: 
                break;
            }
        }
    }
	
	private class GetEventReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                
            case 1:
                TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
                mLoadingMoreDataLayout.setVisibility(View.GONE);
                break;
            case 2:
                
                EventData eventData = (EventData) resultData.getSerializable("EXTRA_RESULT");
                if (eventData != null) {
                	// The shown message list is reversed in place before the server event is
                	// merged into the existing event.
                	Collections.reverse(state.event.getMessagesList());
                	updateAdapters(eventData);    
                	
                }
                
                mLoadingMoreDataLayout.setVisibility(View.GONE);

                break;
            default: 
                break;
            }
        }
    }
	
	 private class GetPhonebookReceiver implements DetachableResultReceiver.Receiver {

	        @Override
	        public void onReceiveResult(int resultCode, Bundle resultData) {
	            switch (resultCode) {
	                case 1:
	                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
	                    if (mDialogFriends.isShowing()) {
	                    	mDialogFriends.dismiss();
	                    }
	                    break;
	                case 2:
	                    // Success opens the contact picker through onSmsFriendsLoaded.
	                    onSmsFriendsLoaded((ArrayList<FriendUserData>) resultData.getSerializable("EXTRA_RESULT"));
	                    break;
	                default: 
	                    break;
	            }
	        }
	    }
	
	 private class LoadFriendsReceiver implements DetachableResultReceiver.Receiver {

	        @Override
	        public void onReceiveResult(int resultCode, Bundle resultData) {
	            switch (resultCode) {
	                case 1:
	                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
	                    if (mDialogFriends.isShowing()) {
	                    	mDialogFriends.dismiss();
	                    }
	                    break;
	                case 2:
	                    // A server reply is dropped when the local friends were already used, so
	                    // the picker is not opened twice.
	                    if (!state.loadingFriendsBackground) {
	                        onFriendsLoaded((FriendsData) resultData.getSerializable("EXTRA_RESULT"));
	                    }
	                    break;
	                default:
	                    break;
	            }
	        }
	 }
	 
    private class PostMessageReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
                    break;
                default: 
                    break;
            }
        }
    }
    
    private class PostPlanMessageReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    showProgressDialog();
                    break;
                case 1:
                    onSetStatusError(resultData);
                    break;
                case 2:
                    // The input is cleared even when the reply has no message; a returned message
                    // gets the current user and is appended unsorted to the shown list.
                    mMessageBodyEditText.setText(null);
                    MessageData message = (MessageData)resultData.getSerializable("EXTRA_RESULT");
                    if (message != null) {
                        message.user = LoginManager.getInstance().getCurrentUserData();
                        state.event.getMessagesList().add(message);

                    }
                    // The adapter is created on the first message, since setData builds it only
                    // for a non-empty list.
                    if (mCommentsAdapter == null) {
                        mCommentsAdapter = new CommentsAdapter(EventViewActivity.this, state.event.getMessagesList(), state.event);
                        mHiddenCommentsListView.setAdapter(mCommentsAdapter);
                    } else {
                        mCommentsAdapter.notifyDataSetChanged();
                    }
                    dismissProgressDialog();

                    break;
                default: 
                    break;
            }
        }
    }
    
    private class UploadMessageImageReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                	showProgressDialog();
                    break;
                case 1:
                    onSetStatusError(resultData);
                    break;
                case 2:
                	// The uploaded image URL is linked to the plan as media next.
                	String url = (String)resultData.getSerializable("EXTRA_RESULT");
                	startPostPlanMediaCommand(url);
                    break;
                default: 
                    break;
            }
        }
    }
    
    private class PostPlanMediaReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                	showProgressDialog();
                    break;
                case 1:
                    onSetStatusError(resultData);
                    break;
                case 2:
                	PlanMedia planMedia = (PlanMedia) resultData.getSerializable("EXTRA_RESULT");
    				// The media reply becomes a message from the current user, then the rest of
    				// the upload chain runs.
    				MessageData message = planMedia.toMessageData();
    				message.user = LoginManager.getInstance().getCurrentUserData();
    				addMessage(message);
                	afterUploadImage(planMedia.getUri());
                    break;
                default: 
                    break;
            }
        }
    }
    
    private class GetNewMessagesReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                	showProgressDialog();
                    break;
                case 1:
                    onSetStatusError(resultData);
                    break;
                case 2:
                	dismissProgressDialog(); 
                	ArrayList<MessageData> messages = (ArrayList<MessageData>)resultData.getSerializable("EXTRA_RESULT");
                	// The server returns every message of the plan; only those not shown yet are added.
                	ArrayList<Integer> shownMids = new ArrayList<Integer>();
                	for (MessageData msg: state.event.getMessagesList())
                	{
                		shownMids.add(msg.getMid());
                	}
                	for (MessageData msg: messages)
                	{
                		if (!shownMids.contains(msg.getMid()))
                			addMessage(msg);
                	}
                	setData();
                    
                    break;
                default: 
                    break;
            }
        }
    }
    
    private class PostPlanAlertReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
                    break;
                case 2:
                    PlanAlert planAlert = (PlanAlert)resultData.getSerializable("EXTRA_RESULT");
                    // A non-empty upid in the reply counts as success.
                    if (!planAlert.getUpid().isEmpty()) {
                    	Toast.makeText(EventViewActivity.this, "Reminder set", Toast.LENGTH_LONG).show();
                    } else {
                    	Toast.makeText(EventViewActivity.this, "Problem when setting reminder", Toast.LENGTH_LONG).show();
                    }
                    break;
                default: 
                    break;
            }
        }
    }
    
    private class PostPlanLikeReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
                    break;
                case 2:
                	// On success the plan is marked liked, the like added and counted, the tap
                	// listener switched to delete, and the like and event saved locally.
                	mLikesTextView.setSelected(true);
                	DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                    PlanLike planLike = (PlanLike) resultData.getSerializable("EXTRA_RESULT");
                    state.event.setFavorite(true);
                    state.event.getLikes().add(planLike);
                    mLikesTextView.setText("(" + state.event.getLikes().size() + ")");
                    mLikesTextView.setOnClickListener(deleteLike);
                	for (PlanLike like : state.event.getLikes()) {
                		System.out.println("new likes " + like.getUserId());
                	}
                	
                	try {
                    	helper.getPlanLikeDao().createOrUpdate(planLike);

    				} catch (SQLException e) {
    					e.printStackTrace();
    				} finally {
    					OpenHelperManager.releaseHelper();
    				}
                	saveEventToBase(state.event);
                    break;
                default: 
                    break;
            }
        }
    }
    
    private class DeletePlanLikeReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), EventViewActivity.this);
                    break;
                case 2:
                    // All likes whose user id equals the current uuid are removed from the
                    // database and, through the iterator, from the list, which avoids a
                    // ConcurrentModificationException; a failed database delete is printed and the
                    // like is still dropped from the list.
                    Iterator<PlanLike> iterator = state.event.getLikes().iterator();
                    String userId = LoginManager.getInstance().getCurrentUserData().getUuid();
                    DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

                	while (iterator.hasNext())
                	{
                		PlanLike like = iterator.next();
                		if (like.getUserId().equals(userId))
                		{
                			try {
								helper.getPlanLikeDao().delete(like);
							} catch (SQLException e) {
								e.printStackTrace();
							}
                			iterator.remove();
                		}
                	}
                	
                	// Released once after the loop, matching the single getHelper above.
                	OpenHelperManager.releaseHelper();
                	state.event.setFavorite(false);
                	mLikesTextView.setSelected(false);
                	mLikesTextView.setOnClickListener(postLike);
                	for (PlanLike like : state.event.getLikes()) {
                		System.out.println("new likes after delete " + like.getUserId());
                	}
                	mLikesTextView.setText("(" + state.event.getLikes().size() + ")");
                	saveEventToBase(state.event);
                    break;
                default: 
                    break;
            }
        }
    }
}
