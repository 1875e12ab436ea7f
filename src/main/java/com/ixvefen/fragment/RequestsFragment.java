/*
 * Shows incoming friend requests in a list and lets the user accept or ignore each one, or open
 * the requester's profile. Request data comes either from a FriendsData extra on the hosting
 * activity's intent or through the overridden onFriendsLoaded callback, which sorts it and copies
 * it into the list the adapter holds. Accept and ignore each send a command to HttpService with
 * one of two result receivers kept in FriendsFragmentState, and result code 2 on a receiver
 * removes the chosen user from the list. The state is built and attached in onCreate and detached
 * in onDestroy, while the lists and adapter are rebuilt in every onCreateView.
 */
package com.ixvefen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvefen.App;
import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.adapter.ContactsPickerAdapter;
import com.ixvefen.adapter.EventViewMembersAdapter;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.FriendsUserDao;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeleteUserFriendsCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestsFragment extends ContactLoaderFragment{
	
    /**
     * Both receivers show and dismiss the progress dialog under this one tag, so each dismiss call
     * finds the dialog that its code 0 showed.
     */
    private static final String DIALOG_PROGRESS_TAG = "dialog_progress_tag";
    /**
     * Request code for the profile screen; onActivityResult acts only on results carrying it.
     */
    private static final int CODE_USER_DETAILS = 1;

	private ListView cannonballListView;
	private ProgressBar progressBar;
	private List<FriendUserData> friendsList;
	/**
	 * The same instance is handed to the adapter in initAdapter, so every update mutates it in
	 * place instead of replacing the reference.
	 */
	private List<FriendUserData> requestsList;

	private TextView mNoRequestsTextView;
	/**
	 * Extra key on the hosting activity's intent; a FriendsData stored under it is shown at once
	 * without waiting for a load.
	 */
	public static final String REQUESTS_DATA = "requests_data";
	
	//State
	private FriendsFragmentState state;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Init state
		state = new FriendsFragmentState();
		// Binds both detachable receivers to fresh inner receiver objects of this fragment;
		// onDestroy clears them again.
		state.attach(this);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.requests_fragment, container, false);
		
		//Init data
		friendsList = new ArrayList<FriendUserData>();
		// Fresh lists on each view creation; initAdapter below builds a new adapter over these
		// exact instances.
		requestsList = new ArrayList<FriendUserData>();

		//Find views
		cannonballListView = (ListView) rootView.findViewById(R.id.cannonball_friends_list);
		progressBar = (ProgressBar) rootView.findViewById(R.id.cannonball_friends_progress_bar);
		mNoRequestsTextView = (TextView) rootView.findViewById(R.id.requests_fragment_no_requests_text_view);
		// The ListView swaps to this text whenever the adapter has no rows.
		cannonballListView.setEmptyView(mNoRequestsTextView);
		
		//Init adapter
		cannonballListView.setAdapter(initAdapter());
		
		//Enable loading progress
		setProgressBar(true);

		
		//Check if we was start with data
		if(getActivity().getIntent().getSerializableExtra(REQUESTS_DATA)!=null)
		{
        //load data
        FriendsData friendsData = (FriendsData) getActivity().getIntent().getSerializableExtra(REQUESTS_DATA);
        // Intent data is shown immediately; onFriendsLoaded also hides the progress bar, as the
        // else branch does when there is nothing to show.
        onFriendsLoaded(friendsData);
		} else
		{
			setProgressBar(false);
		}
		return rootView;
	}

	
	/**
	 * Builds the picker adapter over requestsList and friendsList; row taps open the profile, and
	 * the accept/ignore button listener is only installed when contacLoaderState.showUserFriends
	 * is false.
	 */
	private ListAdapter initAdapter() {
		adapter = new ContactsPickerAdapter(getActivity(), requestsList, friendsList, 
				new ArrayList<FriendUserData>(), !contacLoaderState.showUserFriends, 1, 1);
		adapter.setOnItemClickListener(new EventViewMembersAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(int position, FriendUserData item) {
				startProfileUserActivity(item);
			}
		});

		if(!contacLoaderState.showUserFriends)
		{
			adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
			adapter.setInviteClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {				
					FriendUserData item = (FriendUserData) v.getTag();
					// The action is chosen by the clicked Button's label: text equal to the accept
					// string accepts, any other text ignores; a view with no tag does nothing.
					String buttonText = ((Button) v).getText().toString();
					if (item != null) {
					    if(getResources().getString(R.string.contact_picker_accept_button).equals(buttonText)) //Accept request
					    {
					        acceptRequest(item.getUuid());
					        // Recorded after the service starts, yet still in time: results arrive
					        // through a Handler on the main thread, which cannot run the callback
					        // until this click handler returns.
					        state.selectedUserForAcceptance = item;
					    }else //Ignore request
					    {
					        ignoreRequest(item.getUuid());
					        state.selectedUserForRemove = item;
					    }
					}
				}
			});
		}
		return adapter;
	}

	@Override
	public void onDestroy()
	{
	    //Clear state
	    state.detach();
	    // Receivers are detached before the superclass teardown so they stop forwarding results
	    // into this fragment.
	    super.onDestroy();
	}

	
    /**
     * Sends a DeleteUserFriendsCommand to HttpService; progress, error and success come back
     * through IgnoreRequestReceiver.
     */
    public void ignoreRequest(String uuid) {
        final Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.ignoreRequestReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new DeleteUserFriendsCommand(getActivity(),uuid));
        getActivity().startService(intent);
    }
    
    /**
     * Sends a PostFriendRequestCommand to HttpService; its outcome is reported to
     * AcceptRequestReceiver.
     */
    public void acceptRequest(String uuid) {
        final Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.acceptRequestReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(getActivity(), uuid));
        getActivity().startService(intent);
    }

    
	/**
	 * Toggles the bar and the empty text in opposite directions: true shows the bar and hides the
	 * text, false does the reverse.
	 */
	private void setProgressBar(boolean visibility)
	{
		progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
		mNoRequestsTextView.setVisibility(!visibility ? View.VISIBLE : View.GONE);
	}
	
    /**
     * Created in onCreate rather than onCreateView, so the receivers and selected users outlive
     * view recreation.
     */
    private class FriendsFragmentState {
        public DetachableResultReceiver acceptRequestReceiver;
        public DetachableResultReceiver ignoreRequestReceiver;

        public FriendUserData selectedUserForAcceptance; //used for remove in callbacks
        /**
         * Set by the ignore branch of the button listener and read by IgnoreRequestReceiver on
         * result code 2.
         */
        public FriendUserData selectedUserForRemove;
      
        public FriendsFragmentState() {
            // The Handler binds to the thread running onCreate, so receiver callbacks are
            // delivered on that thread.
            Handler handler = new Handler();
            acceptRequestReceiver = new DetachableResultReceiver(handler);
            ignoreRequestReceiver = new DetachableResultReceiver(handler);
        }

        public void attach(RequestsFragment requestsFragment) {
            acceptRequestReceiver.setReceiver(requestsFragment.new AcceptRequestReceiver());
            ignoreRequestReceiver.setReceiver(requestsFragment.new IgnoreRequestReceiver());
        }

        public void detach() {
            acceptRequestReceiver.clearReceiver();
            ignoreRequestReceiver.clearReceiver();
        }
    }
	
    /**
     * Code 0 shows the progress dialog, code 1 reports EXTRA_ERROR_CODE through TransportErrorUtil
     * and closes the dialog, code 2 drops the accepted user from the list; other codes are
     * ignored.
     */
    public class AcceptRequestReceiver implements DetachableResultReceiver.Receiver
    {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            switch (resultCode) {
            case 0: {
                DialogUtil.showProgressFragmentDialog(getActivity(), R.string.loading_dialog_text, DIALOG_PROGRESS_TAG);
                break;
            }
            case 1: {
                final int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                TransportErrorUtil.processError(errorCode, getActivity());
                DialogUtil.dismissFragmentDialog(getActivity(), DIALOG_PROGRESS_TAG);
                break;
            }
            case 2: {
                acceptFriendAfterAdd(state.selectedUserForAcceptance.getUuid());
                DialogUtil.dismissFragmentDialog(getActivity(), DIALOG_PROGRESS_TAG);
                break;
            }
            default:
                break;
        }
        }
    }
    
    /**
     * Same flow as AcceptRequestReceiver, but code 2 removes the user stored in
     * selectedUserForRemove.
     */
    public class IgnoreRequestReceiver implements DetachableResultReceiver.Receiver
    {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            switch (resultCode) {
            case 0: {
                DialogUtil.showProgressFragmentDialog(getActivity(), R.string.loading_dialog_text, DIALOG_PROGRESS_TAG);
                break;
            }
            case 1: {
                final int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                TransportErrorUtil.processError(errorCode, getActivity());
                DialogUtil.dismissFragmentDialog(getActivity(), DIALOG_PROGRESS_TAG);
                break;
            }
            case 2: {
                ignoreFriendAfterAdd(state.selectedUserForRemove.getUuid());
                DialogUtil.dismissFragmentDialog(getActivity(), DIALOG_PROGRESS_TAG);
                break;
            }
            default:
                break;
        }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely.
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
            case CODE_USER_DETAILS:
                boolean removedFlag = data.getBooleanExtra("EXTRA_REMOVED_FLAG", false);
                if(removedFlag) {
                    String uid = data.getStringExtra("EXTRA_REMOVED_FRIEND_UID");
                    // "".equals(null) is false, so a null uid passes the first test and is
                    // rejected by the second; empty and null both skip removal.
                    if(!"".equals(uid) && uid!=null)
                        removeFriendAfterAdd(uid);
                }
            }
        }
    }
    
    /**
     * Removes only the first entry with a matching uuid; the break is required because continuing
     * a for-each after remove would throw ConcurrentModificationException.
     */
    private void ignoreFriendAfterAdd(String uuid)
    {
        for(FriendUserData contact : requestsList){
            if(contact.getUuid().equals(uuid)){
                requestsList.remove(contact);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    
    /**
     * Acts only when the uuid is in requestsList; it then deletes the first stored row whose uuid
     * column matches, and on SQLException it logs the trace and still removes the entry from the
     * list.
     */
    private void removeFriendAfterAdd(String uuid)
    {
        for(FriendUserData contact : requestsList){
            if(contact.getUuid().equals(uuid)){
                DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                try {
                    FriendsUserDao dao = helper.getFriendsUserDao();
                    // An accepted user has no stored row; deleting no row (null) does nothing.
                    dao.delete(dao.queryBuilder().where().eq("uuid", contact.getUuid()).queryForFirst());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                requestsList.remove(contact);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    
    /**
     * Same single-match removal as ignoreFriendAfterAdd, run after a successful accept.
     */
    private void acceptFriendAfterAdd(String uuid)
    {
        for(FriendUserData contact : requestsList){
            if(contact.getUuid().equals(uuid)){
                requestsList.remove(contact);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    
	@Override
	public void onLoadingError() {
		setProgressBar(false);
		UiUtil.showToast(getActivity(), R.string.no_connection_to_server_dialog_text);
	}

	@Override
	public void onFriendsLoaded(FriendsData friendsData) {
		super.onFriendsLoaded(friendsData);
		setProgressBar(false);
		// Sorts the incoming list in place, which needs FriendUserData to be Comparable; clear
		// plus addAll then keeps the adapter's list instance.
		Collections.sort(friendsData.requestsList);
		requestsList.clear();
		requestsList.addAll(friendsData.requestsList);
		adapter.notifyDataSetChanged();
	}
	
    /**
     * Started for result with CODE_USER_DETAILS so a friend removed on the profile screen is
     * reported back to onActivityResult.
     */
    private void startProfileUserActivity(FriendUserData user) {
        Intent intent = new Intent(getActivity(), ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", user);
        intent.putExtra("EXTRA_ACTION", 1);
        intent.putExtra("IS_ACTIVITY", true);
        startActivityForResult(intent, CODE_USER_DETAILS);
    }
	
	
}
