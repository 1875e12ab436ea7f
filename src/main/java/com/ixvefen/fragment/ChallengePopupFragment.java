/*
 * A dialog that fetches challenge events for the next 30 days around the last GPS fix and shows
 * them one at a time. onCreateView wires the buttons, creates a State that holds the loaded events
 * and two result receivers, and sends the load request; the receivers then fill State and update
 * the views. The section field switches both main buttons between a check-in or make-your-own step
 * and a challenge-friends or next-match step after a successful check-in. setLocation has to run
 * before the view is created for the location to reach the request, and setListener before the
 * more-challenges button is pressed.
 */
package com.ixvefen.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.App;
import com.ixvefen.NewPlanMainActivity;
import com.ixvefen.NewPlanShareActivity;
import com.ixvefen.R;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetChallengePlansCommand;
import com.ixvefen.task.apiv2.PostPlanStatusCommand;
import com.ixvefen.util.CalendarUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChallengePopupFragment extends DialogFragment {
	
	/**
	 * Values held by section: the first selects check-in and create-own-plan actions, the second
	 * selects challenge-friends and next-event actions.
	 */
	private static final int FIRST_SECTION = 0;
	private static final int SECOND_SECTION = 1;

	/**
	 * Starts as FIRST_SECTION through the int default of 0; only a successful check-in sets
	 * SECOND_SECTION, and findMoreChallenges sets it back.
	 */
	private int section;
	
	private RelativeLayout mEmptyLayout;
	private TextView mTitleTextView;
	private TextView mEventNameTextView;
	private TextView mJoinTextView;
	private ImageView mEventImageView;
	private ImageView mCheckImageView;
	private Button leftButton;
	private Button rightButton;
	private Button moreChallengesButton;
	private Button closeDialogButton;
	
    /**
     * Read once by loadChallenges; when null, the request is sent with latitude and longitude 0.
     */
    Location mLastKnownLocation;

    /**
     * goToChallenges calls this directly, so setListener must be called before the more-challenges
     * button can be pressed.
     */
    private CalendarUtil.ChangeTabListener mListener;

	/**
	 * Holds the loaded events, the current event and the result receivers that deliver network
	 * results to this fragment.
	 */
	private State state;

	/**
	 * Position of state.event within state.eventsList; findMoreChallenges advances it and a new
	 * load resets it to 0.
	 */
	private int indexOfEvent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_challenge_popup, container, false);

		mEmptyLayout = (RelativeLayout) view.findViewById(R.id.challenge_empty);

		mTitleTextView = (TextView) view.findViewById(R.id.event_title);
		mEventNameTextView = (TextView) view.findViewById(R.id.event_name_text);
		mJoinTextView = (TextView) view.findViewById(R.id.join_text);
		mEventImageView = (ImageView) view.findViewById(R.id.event_image);
		mCheckImageView = (ImageView) view.findViewById(R.id.check_image);
		leftButton = (Button) view.findViewById(R.id.sign_me_button);
		rightButton = (Button) view.findViewById(R.id.my_challenge_button);
		moreChallengesButton = (Button) view.findViewById(R.id.more_challenges_button);
		closeDialogButton = (Button) view.findViewById(R.id.close_dialog_button);

		// The window feature is requested here, before the returned view becomes the dialog
		// content, because Android rejects feature requests once content has been added.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The listeners read state only when clicked, so they can be set before state exists.
		initListeners();
		
		state = new State();
		// attach must come before loadChallenges, which hands state.loadChallengeReceiver to the
		// request.
		state.attach(this);
		
		initButtons();
		
		loadChallenges();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Point point = App.getScreenSize(getActivity());
	    // Sizes the dialog to 95% of the screen each time it resumes, for example 1080 by 1920
	    // becomes 1026 by 1824.
	    getDialog().getWindow().setLayout((int)(point.x * .95), (int)(point.y * 0.95));
	}

	@Override
	public void onDestroyView() {
		// Clears both receivers so results arriving after the view is gone no longer reach
		// callbacks that touch its views.
		state.detach();
		super.onDestroyView();
	}

	private void initListeners() {
		// The left button checks in on the first step and opens friend sharing on the second.
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (section == FIRST_SECTION) {
					performCheckin();
				} else {
					challengeFriends();
				}
			}
		});
		
		// The right button opens plan creation on the first step and moves to the next event on
		// the second.
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (section == FIRST_SECTION) {
					createPlan();
				} else {
					findMoreChallenges();
				}
			}
		});
		
		moreChallengesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToChallenges();
			}
		});
		
		closeDialogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
	}

	/**
	 * Sets the check image and both button labels from section; it must be called again whenever
	 * section changes.
	 */
	private void initButtons() {
		switch (section) {
		case FIRST_SECTION:
			mCheckImageView.setVisibility(View.GONE);
			leftButton.setText("Yes, sign me up");
			rightButton.setText("No, I'll make my own challenge");
			break;
		case SECOND_SECTION:
			mCheckImageView.setVisibility(View.VISIBLE);
			leftButton.setText("Challenge Friends");
			rightButton.setText("Find me a match");
			break;
		}
	}

	public void setListener(CalendarUtil.ChangeTabListener listener) {
		mListener = listener;
	}

	//Load Challenged
	private void loadChallenges() {
        // Times are in seconds; 2592000 is 30 × 86400, so a start of 1000000 gives an end of
        // 3592000.
        long startTime = System.currentTimeMillis() / 1000;
        long endTime = startTime + 2592000; // + 30 days
        
        // Falls back to 0,0 when no location fix was supplied.
        double lat = 0, lng = 0;

		if (mLastKnownLocation != null) {
			lat = mLastKnownLocation.getLatitude();
			lng = mLastKnownLocation.getLongitude();
		}
        float radius = 50;
        HttpService.request(getActivity(), state.loadChallengeReceiver, new GetChallengePlansCommand(getActivity(), startTime, endTime, lat, lng, radius));
    }

	/**
	 * Result code 1 is only logged; code 2 carries the event list under EXTRA_RESULT.
	 */
	private class LoadChallengeReceiver implements DetachableResultReceiver.Receiver {
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {

			case 1:
				Log.d("Load Challenge", resultData.toString());
				break;

			case 2:
				ArrayList<EventData> eventsList = (ArrayList<EventData>) resultData.getSerializable("EXTRA_RESULT");
				
				// On a null or empty list the empty layout stays visible and state.event stays
				// unset.
				if (eventsList != null && !eventsList.isEmpty()) {
					// A fresh load restarts at the first event.
					indexOfEvent = 0;
					state.eventsList = eventsList;
					state.event = eventsList.get(indexOfEvent);
					setData();
				}
				
				break;
			}
		}
	}
	
	/**
	 * Hides the empty layout and fills title, name and image from state.event, then marks the join
	 * text with a check when the logged-in user's uuid is among the event's members.
	 */
	private void setData() {
		mEmptyLayout.setVisibility(View.GONE);
		
		mTitleTextView.setText(String.format("Today's crazy event is %s", state.event.getActivity()));
		mEventNameTextView.setText(state.event.getActivity());
		ImageLoader.getInstance().displayImage(state.event.getImg() , mEventImageView);

		boolean imInvited = false;
		
		// Needs a non-null members list and a logged-in current user; the loop stops at the first
		// uuid match.
		for (CannonballUserData user : state.event.getMembersList()) {
			if (user.getUuid().equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
				imInvited = true;
				break;
			}
		}
		
		if (imInvited) {
			mJoinTextView.setText("√ My Stream");
		} else {
			mJoinTextView.setText("+ My Stream");
		}
		
	}
	
	private void performCheckin () {
		// Posts an attending status for the current event; CheckinReceiver handles the outcome.
		HttpService.request(getActivity(), state.checkinReceiver, new PostPlanStatusCommand(getActivity(), state.event, PlanStatus.STATUS_ATTENDING, 5000));
	}

	private class CheckinReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {

			case 1:
				Log.d("Check in Challenge", resultData.toString());
				break;

			case 2:
				// After a successful check-in the user counts as joined, so the join text and
				// buttons move to the second step.
				section = SECOND_SECTION;
				mJoinTextView.setText("√ My Stream");
				initButtons();
				break;
			}
		}
	}
	
	private void createPlan() {
		Intent intent = new Intent(getActivity(), NewPlanMainActivity.class);
		intent.putExtra("EXTRA_CHALLENGE_PLAN", true);
		// The dialog is dismissed right after the launch, so the activity starts without this
		// popup behind it.
		startActivityForResult(intent, 1);

		getDialog().dismiss();
	}
	
	private void challengeFriends() {
		Intent intent = new Intent(getActivity(), NewPlanShareActivity.class);
		// The current event is passed as an intent extra; the same EventData type is read back
		// from a Bundle with getSerializable in LoadChallengeReceiver.
		intent.putExtra("EXTRA_EVENT", state.event);
		startActivity(intent);

		getDialog().dismiss();
	}
	
	private void findMoreChallenges() {
		// Advances only while a next element exists: with 3 events and index 1, 3 > 2 moves to
		// index 2; at index 2, 3 > 3 fails and the dialog closes with a message.
		if (state.eventsList.size() > (indexOfEvent + 1)) {
			indexOfEvent++;
			state.event = state.eventsList.get(indexOfEvent);
			// The new event starts again at the check-in step.
			section = FIRST_SECTION;
			initButtons();
			setData();
		} else {
			Toast.makeText(getActivity(), "There's no more challenges at the moment", Toast.LENGTH_LONG).show();
			getDialog().dismiss();
		}
	}
	
	private void goToChallenges() {
		getDialog().dismiss();
		// Closes the popup and asks the listener to switch to tab 1.
		mListener.changeTab(1);
	}
	
	/**
	 * Only affects requests made after it runs, and loadChallenges runs in onCreateView. It runs
	 * before the dialog is attached, so permissions are checked on the app context.
	 * mLastKnownLocation keeps its old value when either permission is missing, and can be null
	 * if GPS has no last fix.
	 */
	public void setLocation(LocationManager location) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mLastKnownLocation = location.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		} else {
			mLastKnownLocation = location.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
	}
	
	/**
	 * Static, so it holds no fragment reference of its own; the fragment's callbacks reach it only
	 * through attach.
	 */
	private static class State {
		
		public ArrayList<EventData> eventsList;
		public EventData event;
		public FriendsData friendsData;
		
		public DetachableResultReceiver loadChallengeReceiver;
		public DetachableResultReceiver checkinReceiver;
		
		public State() {
			
			// The Handler is created on the thread that builds State, which is onCreateView's
			// thread, so results are delivered there.
			Handler mHandler = new Handler();
			loadChallengeReceiver = new DetachableResultReceiver(mHandler);
			checkinReceiver = new DetachableResultReceiver(mHandler);
			
		}
		public void attach(ChallengePopupFragment mFragment) {
			// Inner-class receivers are bound to the fragment passed in, giving them access to its
			// views and fields until detach.
			loadChallengeReceiver.setReceiver(mFragment.new LoadChallengeReceiver());
			checkinReceiver.setReceiver(mFragment.new CheckinReceiver());
			
		}
		public void detach() {
			loadChallengeReceiver.clearReceiver();
			checkinReceiver.clearReceiver();
		}
		
	}

}
