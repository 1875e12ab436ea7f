/*
 * Builds and binds each row of an event list: title, place, day and time, a category color,
 * attendee and like counts, up to two comment previews, and buttons for liking, joining, check-in,
 * reminders, photo change and profile navigation. Row images come from ImageLoader. Calendar
 * events first look up a local file path in a JSON array kept in the "calendarPlans" preferences,
 * and otherwise fetch a server image whose cached path storeImageInPreferences writes back. Likes
 * are posted or deleted on AsyncTasks whose onPostExecute updates the event, the local database
 * and the saved event, then calls back into the row. Status changes go to HttpService and return
 * through one shared State, so a result applies to the most recent setStatus call.
 */
package com.ixvefen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.App;
import com.ixvefen.CommentsActivity;
import com.ixvefen.R;
import com.ixvefen.asynctask.GetImageFromServerAsyncTask;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.DBService;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeletePlanLikeCommand;
import com.ixvefen.task.apiv2.GetSinglePlanLikesCommand;
import com.ixvefen.task.apiv2.PostPlanLikeCommand;
import com.ixvefen.task.apiv2.PostPlanStatusCommand;
import com.ixvefen.task.apiv2.UpdateEventCommand;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.util.ValidTextUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class EventsAdapter extends ArrayAdapter<EventData> {

	/**
	 * Created from the constructor's context and reused for both list rows and the per-comment
	 * rows inflated in getView.
	 */
	private LayoutInflater inflater;
	/**
	 * Same list handed to the ArrayAdapter superclass; getView reads from it, and the status
	 * receiver and image callbacks mutate its elements in place.
	 */
	private List<EventData> eventsList;
	/**
	 * Codes passed as the second argument of SimpleEventClicker.onEventClick; within this class
	 * only CLICK_VIEW_EVENT is sent, from the row container's click.
	 */
	public static final int CLICK_CREATE_EVENT = 0;
	public static final int CLICK_VIEW_EVENT = 1;
	public static final int CLICK_MAP_EVENT = 2;
	public static final int CLICK_CHECKIN_EVENT = 3;
	/**
	 * Equals the -1 that List.indexOf returns for a missing element; SetStatusReceiver compares
	 * against it before updating a member's status.
	 */
	public static final int NOT_FIND = -1;
	private Context context;
	private SimpleEventClicker listener;
	private GoToProfileClickListener goToProfileListener;
	public static final int TYPE_WEATHER = 2;
	public static final int TYPE_PLAN = 3;
	/**
	 * Non-null while a server image fetch is running; getView starts a new fetch only when this is
	 * null, and the fetch's callback sets it back to null.
	 */
	private GetImageFromServerAsyncTask getImageFromServerAsyncTask;
	/**
	 * Re-parsed from preferences on every getView; each element is a one-key object mapping an
	 * event id to a local image file path.
	 */
	private JSONArray calendarImages;
	/**
	 * Month name of the start date of whichever row getView bound most recently, so its value
	 * follows scrolling order rather than any fixed row.
	 */
	private String currentMonth;
	private SaveFavoriteCallBack saveFavoriteCallback;
	private ChangeCalendarPhotoCallback changeCalendarPhotoCallback;
	private OpenReminderMenuCallback openReminderMenuCallback;
	private PostPlanLikeAsyncTask postPlanLikeAsyncTask;

	/**
	 * Returns the month last computed in getView; it is null until at least one row has been
	 * bound.
	 */
	public String getCurrentMonth() {
		return currentMonth;
	}

	public void setChangeCalendarPhotoCallback(ChangeCalendarPhotoCallback changeCalendarPhotoCallback) {
		this.changeCalendarPhotoCallback = changeCalendarPhotoCallback;
	}

	/**
	 * Called with the row's event when the change-image icon is tapped; that icon is visible only
	 * for calendar events, and the setter must be called before a tap.
	 */
	public interface ChangeCalendarPhotoCallback {
		void changeCalendarPhotoCallback(EventData eventData);
	}
	
	public void setOpenReminderMenuCallback(OpenReminderMenuCallback openReminderMenuCallback) {
		this.openReminderMenuCallback = openReminderMenuCallback;
	}

	/**
	 * Called with the row's event when the reminder button is tapped; the setter must be called
	 * before any row's reminder button is used.
	 */
	public interface OpenReminderMenuCallback {
		void openReminderMenuCallback(EventData eventData);
	}

	/**
	 * Supplied through the constructor; this class never calls onFavorieClick and only tests
	 * whether the callback is null to decide if like counts are shown.
	 */
	public interface SaveFavoriteCallBack {
		public void onFavorieClick(EventData eventData, boolean isFavorite);
	}

	/**
	 * Holds the target of the pending status request. The adapter has one instance, so a second
	 * setStatus before the first result arrives overwrites event, progressBar and joinButton, and
	 * the result is applied to the newer values.
	 */
	protected class State {
		public EventData event;
		public ProgressBar progressBar;
		public DetachableResultReceiver setStatusReceiver;
		public Button joinButton;

		/**
		 * The Handler binds to the looper of the thread that constructs the adapter, so status
		 * results are delivered on that thread.
		 */
		public State() {
			final Handler handler = new Handler();
			setStatusReceiver = new DetachableResultReceiver(handler);
		}

		/**
		 * Registers a new SetStatusReceiver on the result receiver; the constructor does this
		 * once, so setStatus can be used for any row from the start.
		 */
		public void attach(EventsAdapter eventsAdapter) {
			setStatusReceiver.setReceiver(new SetStatusReceiver());
		}

		/**
		 * Clears the registered receiver; after this, results that reach setStatusReceiver have no
		 * receiver to deliver them to.
		 */
		public void detach() {
			setStatusReceiver.clearReceiver();
		}

	}

	private State state;
	/**
	 * Both maps are keyed by list position and overwritten on every bind, so each key points at
	 * the views last bound for that position; the expand click handler looks them up using the
	 * clicked view's tag.
	 */
	private HashMap<Integer, RelativeLayout> hiddenLayouts;
	private HashMap<Integer, Button> expandButtons;
	/**
	 * A single adapter-wide counter that getView resets to 0 on every bind; the like callbacks
	 * increment or decrement it from there.
	 */
	private int likesCount;
	private GetLikesAsyncTasks getLikesAsyncTask;
	private DeletePlanLikeAsyncTask deletePlanLikeAsyncTask;

	/**
	 * Passing the list to super keeps ArrayAdapter's count in step with eventsList, and State is
	 * attached here so setStatus results have a receiver before any button is pressed.
	 */
	@SuppressLint("UseSparseArrays")
	public EventsAdapter(Context context, List<EventData> eventsList, SaveFavoriteCallBack saveFavoriteCallback) {
		super(context, R.layout.events_list_item, eventsList);
		inflater = LayoutInflater.from(context);
		this.eventsList = eventsList;
		this.context = context;
		this.saveFavoriteCallback = saveFavoriteCallback;
		hiddenLayouts = new HashMap<Integer, RelativeLayout>();
		expandButtons = new HashMap<Integer, Button>();
		state = new State();
		state.attach(this);
	}

	/**
	 * Rebinds every widget of a recycled or newly inflated row from eventsList.get(position);
	 * anything not reset here keeps the values of the row the view previously showed.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		final View container;
		final ImageView eventImageView;
		final TextView titleTextView;
		final TextView whereTextView;
		final TextView whenTextView;
		final TextView timeTextView;
		final TextView friendsTextView;
		final TextView likesTextView;
		final View markupView;
		final RelativeLayout mEventHiddenContentLayout;
		final RelativeLayout mEventExpandContentLayout;
		final CircularImageView mAuthorPhoto;
		final TextView eventAuthorTextView;
		final Button mExpandButton;
		final TextView mEventDayNumber;
		final ImageView mCalendarEventPhotoChange;
		final RelativeLayout mLastCommentLayout;
		final CircularImageView mLastCommentAuthorImageView;
		final TextView mLastCommentAuthorTextView;
		LinearLayout mCommentsLayout;
		final Button joinButton;
		final Button checkinButton;
		final Button reminderButton;
		final ProgressBar progressBar;

		// A recycled view is reused as-is, which is why the visibility, text and tags below are
		// reset on each call.
		if (view == null) {
			view = inflater.inflate(R.layout.events_list_item, parent, false);
		}

		container = view.findViewById(R.id.event_list_item_container);

		eventImageView = (ImageView) view.findViewById(R.id.event_list_item_event_imageview);
		titleTextView = (TextView) view.findViewById(R.id.event_list_item_title_textview);
		whereTextView = (TextView) view.findViewById(R.id.event_list_item_plan_location);
		whenTextView = (TextView) view.findViewById(R.id.event_list_item_day_name);
		timeTextView = (TextView) view.findViewById(R.id.event_list_item_plan_time);
		friendsTextView = (TextView) view.findViewById(R.id.event_list_item_attendees_text_view);
		likesTextView = (TextView) view.findViewById(R.id.event_list_item_likes_text_view);
		markupView = view.findViewById(R.id.home_item_markup);
		mEventHiddenContentLayout = (RelativeLayout) view.findViewById(R.id.event_author_layout);
		mEventExpandContentLayout = (RelativeLayout) view.findViewById(R.id.event_hidden_content);
		mAuthorPhoto = (CircularImageView) view.findViewById(R.id.event_list_item_author_image_view);
		eventAuthorTextView = (TextView) view.findViewById(R.id.event_list_item_author_text_view);
		mExpandButton = (Button) view.findViewById(R.id.event_list_item_expand_button);
		mEventDayNumber = (TextView) view.findViewById(R.id.event_list_item_day_number);
		mCalendarEventPhotoChange = (ImageView) view.findViewById(R.id.event_list_item_change_image);
		mLastCommentLayout = (RelativeLayout) view.findViewById(R.id.event_list_last_comment_layout);
		mLastCommentAuthorImageView = (CircularImageView) view.findViewById(R.id.event_list_item_comment_author_image_view);
		mLastCommentAuthorTextView = (TextView) view.findViewById(R.id.event_list_item_comment_author_text_view);
		mCommentsLayout = (LinearLayout) view.findViewById(R.id.event_list_comments_layout);
		joinButton = (Button) view.findViewById(R.id.event_adapter_join_button);
		checkinButton = (Button) view.findViewById(R.id.event_adapter_checkin_button);
		reminderButton = (Button) view.findViewById(R.id.event_adapter_reminder_button);
		progressBar = (ProgressBar) view.findViewById(R.id.event_list_item_progressbar);

		// Collapses the author section and resets the label, since a recycled view may still be
		// expanded from another position.
		mExpandButton.setText("more");
		mEventHiddenContentLayout.setVisibility(View.GONE);
		likesCount = 0;
		
		// The position tags let shared listeners find this row's maps entries and let image
		// callbacks check that the view still shows the same position.
		view.setTag(position);
		mEventHiddenContentLayout.setTag(position);
		mEventExpandContentLayout.setTag(position);
		mExpandButton.setTag(position);

		hiddenLayouts.put(position, mEventHiddenContentLayout);
		expandButtons.put(position, mExpandButton);

		final EventData plan = eventsList.get(position);
		
		// Shared by the expand area and the expand button; it toggles the author section of the
		// row found by the tag and switches the label between "more" and "less".
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();

				RelativeLayout selectedHiddenLayout = hiddenLayouts.get(tag);
				Button selectedExpandButton = expandButtons.get(tag);

				if (selectedHiddenLayout.getVisibility() == View.VISIBLE) {
					selectedHiddenLayout.setVisibility(View.GONE);
					selectedExpandButton.setText("more");
				} else {
					selectedHiddenLayout.setVisibility(View.VISIBLE);
					selectedExpandButton.setText("less");
				}
			}
		};
		
		if (plan.getFavorite()) {
			likesTextView.setSelected(true);
		} else {
			likesTextView.setSelected(false);
		}
		
		// Chooses post or delete from plan.getFavorite() at click time; by the time
		// afterUpdateLikes runs, the task has already changed the event's likes and database rows,
		// and the callback only updates the row's state and text.
		View.OnClickListener toggleLikeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!plan.getFavorite()) {
					postPlanLikeAsyncTask = new PostPlanLikeAsyncTask(context, plan, new CalendarUtil.GetLikesFromServerAsyncTaskCallback() {

						@Override
						public void afterGetLikes(ArrayList<PlanLike> planLikeList) {
							
						}

						@Override
						public void afterUpdateLikes() {
							likesTextView.setSelected(true);
							likesCount++;
							// The count is shown only above one; since likesCount starts at 0 on
							// each bind, a first like gives 1 and clears the text, while starting
							// from 1 would give 2 and "(2)".
							if (likesCount > 1) {
								likesTextView.setText("(" + likesCount + ")");
							} else {
								likesTextView.setText("");
							}
							plan.setFavorite(true);
							notifyDataSetChanged();
							mEventHiddenContentLayout.setVisibility(View.VISIBLE);
						}
					});
					// THREAD_POOL_EXECUTOR lets the like request run in parallel with other
					// AsyncTasks instead of queuing behind them on the serial default executor.
					postPlanLikeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					deletePlanLikeAsyncTask = new DeletePlanLikeAsyncTask(context, plan, new CalendarUtil.GetLikesFromServerAsyncTaskCallback() {

						@Override
						public void afterGetLikes(ArrayList<PlanLike> planLikeList) {
							
						}

						@Override
						public void afterUpdateLikes() {
							likesTextView.setSelected(false);
							// Unliking from a freshly bound row moves the counter from 0 to -1,
							// which falls into the empty-text branch.
							likesCount--;
							if (likesCount > 1) {
								likesTextView.setText("(" + likesCount + ")");
							} else {
								likesTextView.setText("");
							}
							plan.setFavorite(false);
							notifyDataSetChanged();
							mEventHiddenContentLayout.setVisibility(View.VISIBLE);
						}
					});
					deletePlanLikeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		};
		
		likesTextView.setOnClickListener(toggleLikeClickListener);
						
		mEventExpandContentLayout.setOnClickListener(clickListener);
		mExpandButton.setOnClickListener(clickListener);

		Typeface regular = FontUtil.getRobotoRegular(getContext());
		titleTextView.setTypeface(regular);
		whereTextView.setTypeface(regular);
		whenTextView.setTypeface(regular);
		mEventDayNumber.setTypeface(regular);
		timeTextView.setTypeface(regular);
		friendsTextView.setTypeface(regular);
		likesTextView.setTypeface(regular);

		// Calls the photo-change callback directly, so setChangeCalendarPhotoCallback must have
		// been called before a calendar row's icon is tapped.
		mCalendarEventPhotoChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeCalendarPhotoCallback.changeCalendarPhotoCallback(plan);
			}
		});

		// Compared against the position in the image callbacks so that a view recycled to another
		// row is not given this row's image.
		eventImageView.setTag(position);

		// Preferences are read on every bind; if the stored string is not valid JSON, the
		// exception is printed and calendarImages keeps whatever it held from an earlier bind.
		SharedPreferences sharedPref = context.getSharedPreferences("calendarPlans", Context.MODE_PRIVATE);
		String stringEventImagesList = sharedPref.getString("list", null);

		if (stringEventImagesList != null) {
			try {
				calendarImages = new JSONArray(stringEventImagesList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			calendarImages = new JSONArray();
		}
		
		// Non-calendar events with a thumbnail load it straight from its URL; calendar events and
		// events without a thumbnail take the branch that looks up a local file or a server image.
		if (plan.getThumbImg() != null && !plan.isCalendarEvent()) {
				// Replaces every "%2B" with "_" in both URLs and stores them back on the plan, so
				// later binds skip this step; for example "a%2Bb.jpg" becomes "a_b.jpg".
				if (plan.getThumbImg().contains("%2B")) {
					plan.setImg(plan.getImg().replace("%2B", "_"));
					plan.setThumbImg(plan.getThumbImg().replace("%2B", "_"));
				}
				ImageLoader.getInstance().displayImage(plan.getThumbImg(), eventImageView);
		} else {
			String eventPhotoPath = null;

			if (plan.isCalendarEvent()) {
				for (int i = 0; i < calendarImages.length(); i++) {
					try {
						JSONObject obj = (JSONObject) calendarImages.get(i);
						if (obj.opt(plan.getEid()) != null) {
							eventPhotoPath = (String) obj.opt(plan.getEid());
							ImageLoader.getInstance().displayImage("file:///" + eventPhotoPath, eventImageView);
							break;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			// The default image is shown first. Only one server fetch runs at a time across the
			// whole adapter, so if another is in flight this row keeps the default image until a
			// later bind.
			if (eventPhotoPath == null) {
				
				eventImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image));
				if (getImageFromServerAsyncTask == null) {
					getImageFromServerAsyncTask = new GetImageFromServerAsyncTask(context, plan, null, eventImageView, position,
							new CalendarUtil.GetImageFromServerAsyncTaskCallback() {

								@Override
								public void afterImageLoad(EventData event, ImageView imageView, int position) {
									// The tag check skips the replacement when the view has since
									// been rebound to another position, but the task field is
									// reset either way.
									if ((Integer) imageView.getTag() == position) {
										getImageFromUrlAndReplaceEvent(imageView, plan, position);
									}

									getImageFromServerAsyncTask = null;
								}
							});
					getImageFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		// The start date is in seconds; multiplying by the long literal 1000L keeps the product in
		// long arithmetic, for example 1,700,000,000 s gives 1,700,000,000,000 ms, which is beyond
		// int range.
		Date startDate = new Date(plan.getStartDate() * 1000L);
		// Date.getMonth is zero-based, so adding one passes 1 to 12 to DateUtil.getMonthName.
		currentMonth = DateUtil.getMonthName(startDate.getMonth() + 1);
		
		titleTextView.setText(plan.getActivity());

		if (plan.getAuthor().getFullName() != null) {
			eventAuthorTextView.setVisibility(View.VISIBLE);
			eventAuthorTextView.setText(plan.getAuthor().getFullName());
		} else {
			eventAuthorTextView.setVisibility(View.GONE);
		}

		// Loads the author photo asynchronously; if the author has no photo, the view keeps the
		// bitmap it already had.
		getAuthorPhoto(plan, mAuthorPhoto);
		
		whereTextView.setVisibility(View.VISIBLE);
		
		// Rows flagged by getFbBirthday or getFbEvent show a fixed venue label, others show a
		// formatted address, and rows with no location hide the line.
		if (plan.getFbBirthday() || plan.getFbEvent()) {
			whereTextView.setText(R.string.stream_facebook_birthday_venue_label);
		} else if (plan.getLocation() != null) {
			LocationData location = plan.getLocation();
			String address = ValidTextUtil.getValidAddressText(location.getCity(), location.getState(), location.getAddress());
			whereTextView.setText(address);
		} else {
			whereTextView.setVisibility(View.GONE);
		}

		String dateNumber = null;
		String dayInWeek = null;
		String time = null;
		String endTime = null;
		boolean aboveOneDay = DateFormatUtil.isAboveOneDay(plan.getStartDate(), plan.getEndDate());

		// Birthday, all-day and multi-day plans are formatted with the GMT variants, and every
		// other plan with the default-zone variants of the same four formatters.
		if (plan.getFbBirthday() || plan.getAllDay() || aboveOneDay) {
			dayInWeek = DateFormatUtil.formatTimeToWeekDayGMT(plan.getStartDate());
			dateNumber = DateFormatUtil.formatTimeToDayGMT(plan.getStartDate());
			time = DateFormatUtil.formatTimeToFullTimeGMT(plan.getStartDate());
			endTime = DateFormatUtil.formatTimeToFullTimeGMT(plan.getEndDate());
		} else {
			dayInWeek = DateFormatUtil.formatTimeToWeekDay(plan.getStartDate());
			dateNumber = DateFormatUtil.formatTimeToDay(plan.getStartDate());
			time = DateFormatUtil.formatTimeToFullTime(plan.getStartDate());
			endTime = DateFormatUtil.formatTimeToFullTime(plan.getEndDate());
		}

		whenTextView.setText(dayInWeek);
		timeTextView.setText(time + "/" + endTime);
		mEventDayNumber.setText(dateNumber);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(plan.getStartDate() * 1000L);

		whenTextView.setTextColor(Color.parseColor("#FFFFFF"));
		mEventDayNumber.setVisibility(View.VISIBLE);

		// The first matching category sets both colors, in this order: calendar, external or
		// stream, friend or Fb, then own or attending. For example, a plan authored by the current
		// user fails the friend test and reaches the last branch. A plan that matches none keeps
		// the colors of the view's previous row.
		if (plan.isCalendarEvent()){
			markupView.setBackgroundColor(Color.parseColor("#8b49ab"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#8b49ab"));
		} else if (plan.getType().equals("external") || isStreamEvent(plan)) {
			markupView.setBackgroundColor(Color.parseColor("#eec22d"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#eec22d"));
		} else if (isFriendCannonballEvent(plan) || plan.getFbBirthday() || plan.getFbEvent() || isFbFriendEvent(plan)) {
			markupView.setBackgroundColor(Color.parseColor("#25b53d"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#25b53d"));
		} else if (plan.getCurrentlyAttendingEvent() || isUserCannonballEvent(plan)) {
			markupView.setBackgroundColor(Color.parseColor("#2384fb"));
			mEventDayNumber.setBackgroundColor(Color.parseColor("#2384fb"));
		}

		// The attendee count comes from getFbEventAttendees for Fb events and from the members
		// list otherwise, and is shown only above one; for example, 3 shows "(3)" and 1 shows
		// nothing.
		if (plan.getFbEvent()) {
			if (plan.getFbEventAttendees() > 1) {
				friendsTextView.setText(String.format("(%d)", plan.getFbEventAttendees()));
			} else {
				friendsTextView.setText("");
			}
		} else {
			if (plan.getMembersList().size() > 1) {
				friendsTextView.setText(String.format("(%d)", plan.getMembersList().size()));
			} else {
				friendsTextView.setText("");
			}
		}

		// Like counts appear only when a favorite callback was supplied, the likes have been
		// loaded, and they are not being refreshed.
		if (saveFavoriteCallback != null) {
			
			if (plan.getLikes() == null) {
				likesTextView.setVisibility(View.INVISIBLE);
			} else {
				if (plan.refreshingLikes()) {
					likesTextView.setVisibility(View.INVISIBLE);
				} else {
					likesTextView.setVisibility(View.VISIBLE);
					int likes = plan.getLikes().size();
					
					if (likes > 1) {
						likesTextView.setText(String.format("(%s)", plan.getLikes().size()));
					} else {
						likesTextView.setText("");
					}
				}
			}
		} else {
			likesTextView.setVisibility(View.INVISIBLE);
		}

		if (plan.isCalendarEvent()) {
			mCalendarEventPhotoChange.setVisibility(View.VISIBLE);
		} else {
			mCalendarEventPhotoChange.setVisibility(View.GONE);
		}

		// The join button is disabled only for STATUS_ATTENDING; invited, maybe and any other
		// status all leave it enabled with the black background.
		if (!plan.getStatus().equals(EventData.STATUS_INVITED)) {
			if (plan.getStatus().equals(EventData.STATUS_ATTENDING)) {
				joinButton.setEnabled(false);
				joinButton.setBackground(context.getResources().getDrawable(R.drawable.button_round_submit));
			} else if (plan.getStatus().equals(EventData.STATUS_MAYBE)) {
				joinButton.setEnabled(true);
				joinButton.setBackground(context.getResources().getDrawable(R.drawable.button_round_black_submit));
			} else {
				joinButton.setEnabled(true);
				joinButton.setBackground(context.getResources().getDrawable(R.drawable.button_round_black_submit));
			}
		} else {
			joinButton.setEnabled(true);
			joinButton.setBackground(context.getResources().getDrawable(R.drawable.button_round_black_submit));
		}

		// The first message also fills the last-comment header, and each message up to the second
		// gets its own row in mCommentsLayout.
		if (plan.getMessagesList().size() > 0) {
			mLastCommentLayout.setVisibility(View.VISIBLE);
			// Clears comment rows left from the row this view previously showed before adding new
			// ones.
			mCommentsLayout.removeAllViews();
			for (int i = 0; i < plan.getMessagesList().size(); i++) {
				MessageData message = plan.getMessagesList().get(i);
				if (i == 0) {
					 String messageText = getMessageToComments(message, plan);
					 mLastCommentAuthorTextView.setText(messageText);
					 if (message.user != null) {
						// The photo URL is stored as the tag and checked in onLoadingComplete so
						// that a header rebound to another plan is not given a late bitmap.
						mLastCommentAuthorImageView.setTag(message.user.getPhoto());
						ImageLoader.getInstance().loadImage(message.user.getPhoto(), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (mLastCommentAuthorImageView.getTag() == imageUri && loadedImage != null) {
									mLastCommentAuthorImageView.setImageBitmap(loadedImage);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						});
					}
					// Opens the commenter's profile, or the plan author's profile when the message
					// has no user.
					mLastCommentLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (message.user != null) {
								goToUserProfile(message.user);
							} else {
								goToUserProfile(plan.getAuthor());
							}
						}
					});
				}
				 
				 // Inflated without a parent, so the row takes its layout parameters from
				 // mCommentsLayout when it is added.
				 View row = inflater.inflate(R.layout.comment_layout_row, null);
				 CircularImageView dayImage = (CircularImageView) row.findViewById(R.id.comment_item_author_image_view);
				 TextView dayTextView = (TextView) row.findViewById(R.id.comment_item_author_text_view);
			
				 String messageText = getMessageToComments(message, plan);
				 dayTextView.setText(messageText);
				 dayTextView.setTextColor(Color.parseColor("#0094da"));
				 
				 // Uses the commenter's photo, falling back to the plan author's photo when the
				 // message has no user.
				 if (message.user != null) {
					ImageLoader.getInstance().displayImage(message.user.getPhoto(), dayImage);
				 } else {
					ImageLoader.getInstance().displayImage(plan.getAuthor().getPhoto(), dayImage);
				 }
				 
				 mCommentsLayout.addView(row);
				 
				 row.setOnClickListener(new View.OnClickListener() {

					 @Override
					 public void onClick(View v) {
						 startCommentsActivity(plan);
					}
				 });
				 
				 // at most two comment rows are shown
				 if (i == 1) {
					 break;
				 }
			}
		} else {
			mLastCommentLayout.setVisibility(View.GONE);
		}
		
		// Row taps are reported as CLICK_VIEW_EVENT only when an item listener has been set;
		// otherwise they are ignored.
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onEventClick(plan, CLICK_VIEW_EVENT);
				}
			}
		});

		eventAuthorTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToUserProfile(plan.getAuthor());
			}
		});

		mAuthorPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToUserProfile(plan.getAuthor());
			}
		});

		// Join sends status "3" and passes its own button so SetStatusReceiver can recolor it;
		// check-in sends "4" and passes null, which leaves any earlier button in State.
		joinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatus(plan, "3", false, false, progressBar, joinButton);
			}
		});

		checkinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatus(plan, "4", false, false, progressBar, null);
			}
		});

		reminderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openReminderMenuCallback.openReminderMenuCallback(plan);
			}
		});

		return view;
	}

	/**
	 * A null user is ignored; a non-null user requires setOnAuthorClickListener to have been
	 * called first.
	 */
	private void goToUserProfile(CannonballUserData user) {
		if (user != null) {
			goToProfileListener.onAuthorClick(user);
		}
	}

	/**
	 * True when the author's uuid equals the logged-in user's uuid; a null author gives false.
	 */
	private boolean isUserCannonballEvent(EventData event) {
		return event.getAuthor() != null && LoginManager.getInstance().getCurrentUserData().getUuid().equals(event.getAuthor().getUuid());
	}

	/**
	 * True for any non-null author other than the logged-in user, so in the color chain such plans
	 * match before the attending check.
	 */
	private boolean isFriendCannonballEvent(EventData event) {
		return event.getAuthor() != null && !LoginManager.getInstance().getCurrentUserData().getUuid().equals(event.getAuthor().getUuid());
	}

	/**
	 * True for Fb events whose getFbEventAuthor value differs from the logged-in user's getFbid.
	 */
	private boolean isFbFriendEvent(EventData event) {
		return event.getFbEvent() && LoginManager.getInstance().getCurrentUserData().getFbid() != event.getFbEventAuthor();
	}

	/**
	 * Plans whose author is flagged external are colored like "external" type plans.
	 */
	private boolean isStreamEvent(EventData event) {
		return event.getAuthor() != null && event.getAuthor().getIsExternal();
	}

	private String getMessageToComments(MessageData message, EventData plan) {
		String messageText;
		if (message.user != null) {
			if (message.user.getFullName() != null) {
				// A user message with no text becomes the image-added line when its media has a
				// URL, and an empty string otherwise.
				if (message.getMessage() == null) {
					if (message.getMediaData().getUrl() != null) {
						messageText = String.format("@%s %s", message.user.getFullName(), "added an image on this event");
					} else {
						messageText = "";
					}
				} else {
					// The name is removed before the keyword tests, so those tests see only the
					// rest of the text; "attending" is checked before "created", and anything else
					// counts as a comment.
					if (message.getMessage().contains(message.user.getFullName())) {
						messageText = message.getMessage().replace(message.user.getFullName(), "");
					} else {
						messageText = message.getMessage();
					}
					 if (messageText.contains("attending")) {
						 messageText = String.format("@%s %s", message.user.getFullName(), "is attending this event");
					 } else if (messageText.contains("created")) {
						 messageText = String.format("@%s %s", message.user.getFullName(), "created this event");
					 } else  {
						 messageText = String.format("@%s %s", message.user.getFullName(), "commented on this event");
					 }
				}
			} else {
				// A user without a full name gets the raw message text, which may be null.
				messageText = message.getMessage();
			}
		} else {
			 // A message with no user is attributed to the plan author and classified with the
			 // same keyword rules.
			 if (message.getMessage().contains(plan.getAuthor().getFullName())) {
				 messageText = message.getMessage().replace(plan.getAuthor().getFullName(), "");
			 } else {
				 messageText = message.getMessage();
			 }
			 if (messageText.contains("attending")) {
				 messageText = String.format("@%s %s", plan.getAuthor().getFullName(), "is attending this event");
			 } else if (messageText.contains("created")) {
				 messageText = String.format("@%s %s", plan.getAuthor().getFullName(), "created this event");
			 } else  {
				 messageText = String.format("@%s %s", plan.getAuthor().getFullName(), "commented on this event");
			 }
		}
		return messageText;
	}

	public void setOnItemClickListener(SimpleEventClicker listener) {
		this.listener = listener;
	}

	public void setOnAuthorClickListener(GoToProfileClickListener listener) {
		goToProfileListener = listener;
	}

	public interface SimpleEventClicker {
		void onEventClick(EventData event, int which);
	}

	public interface GoToProfileClickListener {
		void onAuthorClick(CannonballUserData user);
	}

	/**
	 * Queues an UpdateEventCommand through DBService; both like tasks call it after changing the
	 * event's likes and favorite flag.
	 */
	public void saveEventToBase(EventData eventData) {
		DBService.request(context, null, new UpdateEventCommand(eventData));
	}

	public void getAuthorPhoto(final EventData plan, final ImageView imageView) {
		if (plan.getAuthor().getPhoto() != null) {
			ImageLoader.getInstance().loadImage(plan.getAuthor().getPhoto(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
					if (bm != null) {
						imageView.setImageBitmap(bm);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});

		}
	}

	/**
	 * Copies the plan's image URLs onto the first list entry with the same event id, loads the
	 * thumbnail at the view's current size, and for calendar events records the cached file path.
	 */
	public void getImageFromUrlAndReplaceEvent(final ImageView imageView, final EventData plan, final int position) {
		for (EventData eventData : eventsList) {
			if (eventData.getEid().equals(plan.getEid())) {
				eventData.setImg(plan.getImg());
				eventData.setThumbImg(plan.getThumbImg());
				break;
			}
		}
		
		final String url = plan.getThumbImg();

		if (url != null) {
			// The requested size is the view's current width and height, which are 0 before the
			// view has been laid out.
			ImageLoader.getInstance().loadImage(url, new ImageSize(imageView.getWidth(), imageView.getHeight()), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}

				@Override
				@SuppressWarnings("deprecation")
				public void onLoadingComplete(String finalUrl, View view, Bitmap bm) {
					// The position tag guard skips both setting the bitmap and storing the path
					// when the view now shows another row.
					if ((Integer) imageView.getTag() == position) {
						imageView.setImageBitmap(bm);
						if (plan.isCalendarEvent()) {
							File f = ImageLoader.getInstance().getDiskCache().get(url);
							storeImageInPreferences(f.getAbsolutePath(), plan.getEid());
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}
			});
		} else {
			// With no thumbnail URL, the default image is shown and nothing is stored.
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image));
		}
	}

	/**
	 * Opens the comments screen for the plan, passing the whole EventData under the extra
	 * "EXTRA_EVENT_DATA".
	 */
	private void startCommentsActivity(EventData eventData) {
		Intent intent = new Intent(context, CommentsActivity.class);
		intent.putExtra("EXTRA_EVENT_DATA", eventData);
		context.startActivity(intent);
	}

	/**
	 * Inserts or updates the event id to path entry in the preferences array. For example, with
	 * [{"e1":"/a"}], storing e2 appends {"e2":"/p"}, while storing e1 replaces "/a" in place.
	 * commit writes the result synchronously.
	 */
	private void storeImageInPreferences(String path, String eventId) {
		SharedPreferences sharedPref = context.getSharedPreferences("calendarPlans", Context.MODE_PRIVATE);
		String stringEventImagesList = sharedPref.getString("list", null);

		try {
			JSONArray array;

			if (stringEventImagesList != null) {
				 array = new JSONArray(stringEventImagesList);
				 boolean isEventNotFound = true;

				 for (int i = 0; i < array.length(); i++) {
					 JSONObject obj = (JSONObject) array.get(i);
					 if (obj.opt(eventId) != null) {
						 obj.put(eventId, path);
						 isEventNotFound = false;
						 break;
					 }
				 }

				if (isEventNotFound) {
					 JSONObject newObj = new JSONObject();
					 newObj.put(eventId,  path);
					 array.put(newObj);
				}
		 } else {
			 array = new JSONArray();
			 JSONObject newObj = new JSONObject();
				newObj.put(eventId,  path);
				array.put(newObj);
		 }

		 SharedPreferences.Editor editor = sharedPref.edit();
		 editor.putString("list",  array.toString());
		 editor.commit();
		 } catch (JSONException e) {
		 e.printStackTrace();
		}
	}

	/**
	 * Records the event, progress bar and button in the shared State, then starts HttpService with
	 * a PostPlanStatusCommand and the result receiver. status must be a decimal integer string,
	 * since it is parsed with Integer.parseInt. A null joinButton keeps the button from an earlier
	 * call.
	 */
	public void setStatus(EventData event, String status, boolean isFacebookUpdate, boolean isTwitterUpdate, ProgressBar progressBar, Button joinButton) {
		state.progressBar = progressBar;
		state.progressBar.setVisibility(View.VISIBLE);
		state.event = event;
		if (joinButton != null) {
			state.joinButton = joinButton;
		}
		MessageData messageData = new MessageData();
		messageData.setEventStatus(status);
		Intent intent = new Intent(context, HttpService.class);
		// The share flags are set on the event before the command is built from it.
		event.setShareFacebook(isFacebookUpdate);
		event.setShareTwitter(isTwitterUpdate);
		PostPlanStatusCommand command = new PostPlanStatusCommand(context, event, Integer.parseInt(status), 5000);
		intent.putExtra("EXTRA_HTTP_COMMAND", command);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.setStatusReceiver);
		context.startService(intent);
	}

	/**
	 * Result code 1 reports the error code and hides the progress bar, and code 2 applies the new
	 * status; any other code leaves the progress bar showing.
	 */
	private class SetStatusReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				case 1:
					int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
					TransportErrorUtil.processError(errorCode, context);
					state.progressBar.setVisibility(View.GONE);
					break;
				case 2:
					state.progressBar.setVisibility(View.GONE);
					PlanStatus result = (PlanStatus) resultData.getSerializable("EXTRA_RESULT");
					// Only the first list entry whose event id matches the pending event is
					// updated; its status is stored as the string form of the returned integer.
					for (Iterator<EventData> itr = eventsList.iterator(); itr.hasNext();) {
						EventData ev = itr.next();
						if (ev.getEid().equals(state.event.getEid())) {
							ev.setStatus(String.valueOf(result.getStatus()));
							CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
							 if (result.getStatus() == PlanStatus.STATUS_ATTENDING) {
								 ev.getMembersList().add(user);
								 if (state.joinButton != null) {
									 state.joinButton.setBackgroundColor(Color.parseColor("#0092DC"));
								 }
								 UiUtil.showToast(context, R.string.joined_event);
							 } else if (result.getStatus() == PlanStatus.STATUS_NOT_ATTENDING) {
								 UiUtil.showToast(context, R.string.declined_event);
							 }
							// indexOf relies on CannonballUserData.equals; in the attending case
							// the user was just added, so a match is found there.
							int index = ev.getMembersList().indexOf(user);
							if (index != NOT_FIND) {
								ev.getMembersList().get(index).setStatus(String.valueOf(result.getStatus()));
							}
							break;
						}
					}
					 // Refreshes the list so getView redraws join state, attendee counts and
					 // colors from the updated events.
					 notifyDataSetChanged();
					break;
			}
		}
	}
	
	/**
	 * Fetches the likes of one event in the background. what is 0 on success, 1 on an
	 * authentication failure and 2 on any other failure; success passes the list to afterGetLikes,
	 * and failures go to TransportErrorUtil.
	 */
	private class GetLikesAsyncTasks extends AsyncTask<Object, Void, Message> {

		private Context context;
		private EventData event;
		private ArrayList<PlanLike> likes;
		private CalendarUtil.GetLikesFromServerAsyncTaskCallback callback;

		public GetLikesAsyncTasks(Context context, EventData event, CalendarUtil.GetLikesFromServerAsyncTaskCallback callback) {
			this.context = context;
			this.event = event;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Message doInBackground(Object... params) {
			Message message = new Message();
			try {						
				likes = new GetSinglePlanLikesCommand(context, event.getEid()).execute(null);
				message.what = 0;
			} catch (AuthenticationException e) {
				LogUtil.log(context, "MainFragment", "AuthenticationException while search events request", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(context, "MainFragment", "Problem while search events request", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (context != null) {
				switch (result.what) {
					case 0:
						if (callback != null && context != null) {
							callback.afterGetLikes(likes);
						}
						break;
					default:
						TransportErrorUtil.processError(result, context);
						break;
				}
			}
		}
	}
	
	/**
	 * Posts a like for the event in the background, using the same what codes as the other tasks;
	 * on success onPostExecute updates the event and the database before calling back.
	 */
	private class PostPlanLikeAsyncTask extends AsyncTask<Object, Void, Message> {

		private Context context;
		private EventData event;
		private PlanLike planLike;
		private CalendarUtil.GetLikesFromServerAsyncTaskCallback callback;

		public PostPlanLikeAsyncTask(Context context, EventData event, CalendarUtil.GetLikesFromServerAsyncTaskCallback callback) {
			this.context = context;
			this.event = event;
			this.callback = callback;
		}

		@Override
		protected Message doInBackground(Object... params) {
			Message message = new Message();
			try {						
				planLike = new PostPlanLikeCommand(context, event).execute(null);
				message.what = 0;
			} catch (AuthenticationException e) {
				LogUtil.log(context, "MainFragment", "AuthenticationException while search events request", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(context, "MainFragment", "Problem while search events request", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (context != null) {
				switch (result.what) {
					case 0:
						if (callback != null && context != null) {
							// On success, the new like is added to the event's existing like
							// list. It is set before saveEventToBase so the saved event carries
							// it, and the UI callback runs last.
							event.setFavorite(true);
							// Every getHelper is paired with releaseHelper below, and the release
							// runs even when the DAO write fails, because the SQLException is
							// caught first.
							DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
							ArrayList<PlanLike> likeList = new ArrayList<PlanLike>();
							// A new list is built so the event gets its previous likes plus the
							// new one; a null like list counts as empty.
							if (event.getLikes() != null) {
								likeList.addAll(event.getLikes());
							}
							likeList.add(planLike);
							event.setLikes(likeList);
							try {
								databaseHelper.getPlanLikeDao().createOrUpdate(planLike);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							OpenHelperManager.releaseHelper();
							saveEventToBase(event);
							callback.afterUpdateLikes();
						}
						break;
					default:
						TransportErrorUtil.processError(result, context);
						break;
				}
			}
		}
	}
	
	/**
	 * Deletes the current user's like on the server in the background; on success it removes every
	 * like by that user from both the event and the database, then clears the favorite flag.
	 */
	private class DeletePlanLikeAsyncTask extends AsyncTask<Object, Void, Message> {

		private Context context;
		private EventData event;
		private CalendarUtil.GetLikesFromServerAsyncTaskCallback callback;

		public DeletePlanLikeAsyncTask(Context context, EventData event, CalendarUtil.GetLikesFromServerAsyncTaskCallback callback) {
			this.context = context;
			this.event = event;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected Message doInBackground(Object... params) {
			Message message = new Message();
			try {						
				  new DeletePlanLikeCommand(context, event).execute(null);
				message.what = 0;
			} catch (AuthenticationException e) {
				LogUtil.log(context, "MainFragment", "AuthenticationException while search events request", e);
				message.what = 1;
				message.obj = e.getMessage();
			} catch (Exception e) {
				LogUtil.log(context, "MainFragment", "Problem while search events request", e);
				message.what = 2;
				message.obj = e.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (context != null) {
				switch (result.what) {
					case 0:
						if (callback != null && context != null) {
							String userId = LoginManager.getInstance().getCurrentUserData().getUuid();
							DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
							// event.getLikes() must be non-null here; iterator.remove removes
							// entries during the loop without a ConcurrentModificationException.
							for (Iterator<PlanLike> iterator = event.getLikes().iterator(); iterator.hasNext(); ) {
								PlanLike like = iterator.next();
								if (like.getUserId().equals(userId)) {
									try {
										databaseHelper.getPlanLikeDao().delete(like);
									} catch (SQLException e) {
										e.printStackTrace();
									}
									iterator.remove();
								}
							}
							OpenHelperManager.releaseHelper();
							// The favorite flag is cleared after the likes are pruned and before
							// the event is saved, so the saved event reflects both changes before
							// the row callback runs.
							event.setFavorite(false);
							saveEventToBase(event);
							callback.afterUpdateLikes();
						}
						break;
					default:
						TransportErrorUtil.processError(result, context);
						break;
				}
			}
		}
	}
}
