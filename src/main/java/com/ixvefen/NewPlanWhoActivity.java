/*
 * Lets the user pick friends to invite to a plan being created, by editing the invited list of the
 * EventData passed in as EXTRA_EVENT and returning that event with RESULT_OK. onCreate restores or
 * reads the event, builds an adapter over its invited list, then starts HttpService with a friends
 * command whose results come back through a DetachableResultReceiver held in the inner State. The
 * receiver turns the service's result codes into loading, error or loaded screens, and loaded
 * friends are sorted and handed to the adapter. State keeps the event, friend lists, load flags
 * and current contacts type. The receiver is attached in onCreate and detached in onDestroy, so
 * results stop reaching a destroyed activity.
 */
package com.ixvefen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixvefen.adapter.ContactsPickerAdapter;
import com.ixvefen.adapter.NewPlanFriendsAdapter;
import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.widget.FriendsEmptyView;
import com.ixvefen.widget.NewPlanActionBar;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddFriendCallback, whose two methods keep pickedFriendList in step with users added
 * or removed.
 */
public class NewPlanWhoActivity extends AnalyticActivity implements
		NewPlanFriendsAdapter.AddFriendCallback {
	private static final String STATE_EVENT = "STATE_EVENT";
	private static final String STATE_FRIENDS_DATA = "STATE_FRIENDS_DATA";
	private static final String STATE_FRIEND_LIST_LOADED = "STATE_FRIEND_LIST_LOADED";
	private static final String STATE_SMS_FRIEND_LIST_LOADED = "STATE_SMS_FRIEND_LIST_LOADED";

	/**
	 * Arguments for setContentVisibility: list hidden, list shown, or progress bar shown in place
	 * of the list.
	 */
	public static final int CONTENT_INVISIBLE = 0;
	public static final int CONTENT_VISIBLE = 1;
	public static final int CONTENT_LOADING = 2;

	public static final String EXTRA_EVENT = "EXTRA_EVENT";
	public static final String EXTRA_PICKED_LIST = "EXTRA_PICKED_LIST";

	private EditText contactPickerText;
	private ListView listView;

	private State state;

	private ContactsPickerAdapter friendsAdapter;

	private static final int REQUEST_CODE_CHOOSE_FRIEND = 0;

	private String fbFriendWaitingInvitation;

	private boolean requestedFacebookFriends;
	private Button getFacebookFriendsButton;

	private TextWatcher searchTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// Each edit passes the whole current text to the adapter's filter.
			friendsAdapter.getFilter().filter(s);
		}
	};

	private View.OnClickListener inviteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row's view tag carries the user, and a view without one is ignored. The user is
			// appended to the event's invited list, the same list handed to the adapter in
			// initAdapter, and the adapter then redraws.
			FriendUserData selectedUser = (FriendUserData) v.getTag();
			if (selectedUser != null) {
				state.event.getInvitedList().add(selectedUser);
				friendsAdapter.notifyDataSetChanged();
			}
		}
	};

	private NewPlanActionBar actionBar;
	private ProgressDialog mDialogFriends;
	private FriendsEmptyView emptyView;

	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = new State();
		state.attach(this);
		// After a configuration change the event comes from the saved bundle, so invites made
		// before it are kept.
		if (savedInstanceState != null) {
			state.event = (EventData) savedInstanceState
					.getSerializable(STATE_EVENT);
		} else {
			state.event = (EventData) getIntent().getSerializableExtra(
					EXTRA_EVENT);
		}
		setContentView(R.layout.activity_contact_picker);

		initComponents();
		setListeners();
		setData();

		// The dialog is created here and hidden at once, so loadFriends can show it and the
		// receivers and onDestroy can dismiss it without a null check.
		mDialogFriends = ProgressDialog.show(NewPlanWhoActivity.this, "",
				"Loading. Please wait...", true);
		mDialogFriends.dismiss();
		loadFriends();
	}

	private void initComponents() {

		LinearLayout linearLayoutForTabs = (LinearLayout) findViewById(R.id.contact_picker_fragment_friends_streams_tab);
		linearLayoutForTabs.setVisibility(View.GONE);
		
		actionBar = (NewPlanActionBar) findViewById(R.id.contact_picker_action_bar);
		contactPickerText = (EditText) findViewById(R.id.contact_picker_fragment_search_edit);
		progressBar = (ProgressBar) findViewById(R.id.contact_picker_fragment_progress_bar);
		listView = (ListView) findViewById(R.id.contact_picker_fragment_list);
		emptyView = (FriendsEmptyView) findViewById(R.id.contact_picker_fragment_empty_view);
		// Type 1 takes the default branch of toggleContactsType, which shows cannonballFriendList.
		state.contactsType = 1;
	}

	private void requestFacebookFriends() {
		Bundle params = new Bundle();
		params.putString("fields", "name, id, picture");

		// Only the first 20 friends are asked for, and no further page is requested.
		params.putInt("limit", 20);
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends",
				params, HttpMethod.GET, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// The list is cleared once the answer holds one, so a repeated request does
						// not duplicate entries and a failed one, with no JSON, keeps them. A
						// JSONException partway through leaves the list partly filled. A friend
						// without a "picture" object also ends parsing.
						try {
							if (response.getJSONObject() == null) {
								throw new JSONException("no answer to the friends request");
							}
							JSONArray friendsArray = response.getJSONObject()
									.getJSONArray("data");
							state.friendsData.facebookFriendList.clear();

							for (int i = 0; i < friendsArray.length(); i++) {
								JSONObject friendObject = friendsArray
										.getJSONObject(i);
								FriendUserData fbFriendData = new FriendUserData();
								fbFriendData.setName(friendObject
										.getString("name"));
								fbFriendData.setMediumId(friendObject
										.getString("id"));
								fbFriendData.setMediumTypeString("fb");
								String urlPhoto = ((JSONObject) ((JSONObject) friendObject
										.get("picture")).get("data"))
										.getString("url");
								fbFriendData.setPhoto(urlPhoto);
								state.friendsData.facebookFriendList
										.add(fbFriendData);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(NewPlanWhoActivity.this, R.string.problem_while_request_error_toast,
									Toast.LENGTH_SHORT).show();
						}
						// The adapter is refreshed, after a failure too, only while the Facebook
						// type (3) is active. Otherwise the list is stored and shown on a later
						// toggle, and requestedFacebookFriends stays true.
						if (state.contactsType == 3) {
							toggleContactsType();
							setContentVisibility(CONTENT_VISIBLE);
							requestedFacebookFriends = false;
						}

					}
				}).executeAsync();
	}

	private void getFacebookFriends() {
		// Set before the login check, so it stays true when the user is not logged in and no
		// request is sent.
		requestedFacebookFriends = true;

		if (App.isLoggedIn()) {
			setContentVisibility(CONTENT_LOADING);
			requestFacebookFriends();
		}
	}

	/**
	 * Builds a new adapter on every call. Type 2 shows SMS contacts, 3 Facebook friends, 6 the
	 * four lists merged in the order below, and any other value the cannonball list.
	 */
	private void toggleContactsType() {
		initAdapter();
		switch (state.contactsType) {
		case 2:
			changeAdapterData(state.friendsData.smsFriendList);
			break;
		case 3:
			changeAdapterData(state.friendsData.facebookFriendList);
			break;
		case 6:
			// The merged list is a new ArrayList, so sorting it in changeAdapterData leaves the
			// source lists in their own order.
			List<FriendUserData> allLists = new ArrayList<>();
			allLists.addAll(state.friendsData.cannonballFriendList);
			allLists.addAll(state.friendsData.facebookFriendList);
			allLists.addAll(state.friendsData.foursquareFriendList);
			allLists.addAll(state.friendsData.smsFriendList);
			changeAdapterData(allLists);
			break;
		default:
			changeAdapterData(state.friendsData.cannonballFriendList);
			break;
		}
	}

	private void setListeners() {
		contactPickerText.addTextChangedListener(searchTextWatcher);

		actionBar.setLeftButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewPlanWhoActivity.this.finish();
			}
		});

		actionBar.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The event carries the invited list edited on this screen and goes back under the
				// same key the caller used to pass it in.
				data.putExtra(EXTRA_EVENT, state.event);

				setResult(RESULT_OK, data);
				NewPlanWhoActivity.this.finish();
			}
		});
	}

	private void initAdapter() {
		// The event's invited list is handed to the adapter together with the current
		// contactsType; the invite listener appends to that same list.
		friendsAdapter = new ContactsPickerAdapter(this, new ArrayList<FriendUserData>(),
				new ArrayList<FriendUserData>(), state.event.getInvitedList(), true, state.contactsType, 2);
		friendsAdapter.setInviteButtonIcons(R.drawable.follow_icon,
				R.drawable.following_icon);
		friendsAdapter.setInviteClickListener(inviteClickListener);
		listView.setAdapter(friendsAdapter);
		listView.setEmptyView(emptyView);
		listView.setTextFilterEnabled(true);
	}

	private void setData() {
		actionBar.setTitle(getString(R.string.new_plan_who_title));
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
		state.contactsType = 1;

		initAdapter();
	}

	/**
	 * A value other than the three constants changes nothing.
	 */
	private void setContentVisibility(int visibility) {
		switch (visibility) {
		case CONTENT_VISIBLE:
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			break;

		case CONTENT_LOADING:
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;

		case CONTENT_INVISIBLE:
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			break;
		}
	}

	private void changeAdapterData(List<FriendUserData> list) {
		// Sorts in place by FriendUserData's natural order, so for types 2, 3 and the default the
		// list stored in state is reordered as well.
		Collections.sort(list);
		friendsAdapter.updateOriginalUsers(list);
	}

	@Override
	public void onDestroy() {
		state.detach();
		// onCreate creates mDialogFriends, so it is not null here.
		if (mDialogFriends.isShowing())
			mDialogFriends.dismiss();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_EVENT, state.event);
		// The friend lists and load flags are written along with the event, although onCreate
		// reads back only the event.
		outState.putSerializable(STATE_FRIENDS_DATA, state.friendsData);
		outState.putBoolean(STATE_FRIEND_LIST_LOADED,
				state.friendListLoaded);
		outState.putBoolean(STATE_SMS_FRIEND_LIST_LOADED,
				state.smsFriendListLoaded);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class LoadFriendsReceiver implements
			DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			int errorCode;
			FriendsData friendsData;
			// Code 1 reports EXTRA_ERROR_CODE through TransportErrorUtil, 0 shows the progress
			// bar, and 2 delivers a FriendsData in EXTRA_RESULT. Any other code is ignored.
			switch (resultCode) {
			case 1:
				errorCode = resultData.getInt("EXTRA_ERROR_CODE");
				TransportErrorUtil.processError(errorCode, NewPlanWhoActivity.this);
				setContentVisibility(CONTENT_VISIBLE);
				if (mDialogFriends.isShowing())
					mDialogFriends.dismiss();
				break;

			case 0:
				setContentVisibility(CONTENT_LOADING);
				break;

			case 2:
				setContentVisibility(CONTENT_VISIBLE);
				friendsData = (FriendsData) resultData
						.getSerializable("EXTRA_RESULT");
				onFriendsLoaded(friendsData);
				if (mDialogFriends.isShowing())
					mDialogFriends.dismiss();
				break;
			}
		}
	}

	private class GetPhonebookReceiver implements
			DetachableResultReceiver.Receiver {
		/**
		 * Handles phonebook results the same way: an error code goes to TransportErrorUtil, and a
		 * finished result passes the SMS contact list to onSmsFriendsLoaded.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			int errorCode;
			switch (resultCode) {
			case 1:
				errorCode = resultData.getInt("EXTRA_ERROR_CODE");
				TransportErrorUtil.processError(errorCode, NewPlanWhoActivity.this);
				break;

			case 2:
				onSmsFriendsLoaded((ArrayList<FriendUserData>) resultData
						.getSerializable("EXTRA_RESULT"));
				break;
			}
		}
	}

	public void onFriendsLoaded(FriendsData friendsData) {
		if (friendsData != null) {
			// A loaded app friend that is already on the event's invited list is recorded as
			// picked. indexOf finds it through FriendUserData's equals.
			for (FriendUserData user : friendsData.cannonballFriendList) {
				if (state.event.getInvitedList().indexOf(user) != -1)
					state.friendsData.pickedFriendList.add(user);
			}

			// The new lists then replace the social lists in state. A null result skips this block
			// but still refreshes the adapter from the lists already held.
			state.friendsData.changeSocialFriendLists(friendsData);
			state.friendListLoaded = true;
		}
		changeAdapterData(state.friendsData.cannonballFriendList);
	}

	public void onSmsFriendsLoaded(List<FriendUserData> smsFriendList) {
		if (smsFriendList != null) {
			// Replaces the stored list reference and does not refill the old list.
			state.friendsData.smsFriendList = smsFriendList;
			state.smsFriendListLoaded = true;
			friendsAdapter.notifyDataSetChanged();
		}
	}

	private void loadFriends() {
		Intent intent = new Intent(this, HttpService.class);

		// The receiver's handler was created on the thread that ran onCreate, so the service's
		// results are posted back to that thread.
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.loadFriendsReceiver);
		mDialogFriends.show();
		// Asks for the friends of the current user's uuid. If LoginManager returned no current
		// user, getUuid would throw here.
		intent.putExtra("EXTRA_HTTP_COMMAND",
				new GetUserFriendsCommand(NewPlanWhoActivity.this,
						LoginManager.getInstance().getCurrentUserData().getUuid(),
						0, 200, false));
		startService(intent);
	}

	/**
	 * Groups what the screen needs between callbacks. The receiver is created once with its
	 * handler, and only the activity it reports to changes, through attach and detach.
	 */
	private class State {
		private EventData event;
		public FriendsData friendsData = new FriendsData();
		public boolean friendListLoaded = false;
		public boolean smsFriendListLoaded = false;
		private int contactsType;
		private DetachableResultReceiver loadFriendsReceiver;

		public State() {
			Handler handler = new Handler();
			loadFriendsReceiver = new DetachableResultReceiver(handler);
		}

		public void attach(NewPlanWhoActivity activity) {
			// activity.new binds the inner receiver to the given activity instance, so results
			// call that instance's methods.
			loadFriendsReceiver.setReceiver(activity.new LoadFriendsReceiver());
		}

		public void detach() {
			loadFriendsReceiver.clearReceiver();
		}
	}

	public FriendsData getFriendsData() {
		// Returns null before onCreate has created state.
		return state == null ? null : state.friendsData;
	}

	@Override
	public void afterFriendRemoved(FriendUserData user) {
		// Removes the user from pickedFriendList; the event's invited list is left as it is.
		state.friendsData.pickedFriendList.remove(user);
	}

	@Override
	public void afterFriendAdded(FriendUserData user) {
		// Appends without a membership check, so the same user can appear more than once.
		state.friendsData.pickedFriendList.add(user);
	}
}
