/*
 * Keeps the state of a contact picker in a fragment that survives configuration changes: the
 * friends data, two loaded flags, which list to show, and a receiver for phonebook loading
 * results. onCreate builds a state object and attaches the receiver, then fills the state from the
 * saved bundle or from the launching intent. Phonebook results go through the inner receiver into
 * onSmsFriendsLoaded, and social friend results come in through onFriendsLoaded. onDestroy
 * detaches the receiver, and subclasses supply onLoadingError.
 */
package com.ixvefen.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.ixvefen.R;
import com.ixvefen.adapter.ContactsPickerAdapter;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactLoaderFragment extends Fragment {

    public static final String VIEW_MY_FRIEND_LIST = "VIEW_MY_FRIEND_LIST";
    public static final String VIEW_FRIEND_FRIENDS_LIST = "VIEW_FRIEND_FRIENDS_LIST";
    public static final String EXTRA_USERNAME = "EXTRA_USERNAME";
    public static final String EXTRA_FRIEND_UUID = "EXTRA_FRIEND_UUID";
    public static final String VIEW_REQUESTS_LIST = "VIEW_REQUESTS_LIST";
    public static final String EXTRA_PICKED_LIST = "EXTRA_PICKED_LIST";
    private static final String STATE_SMS_FRIEND_LIST_LOADED = "STATE_SMS_FRIEND_LIST_LOADED";
    private static final String STATE_FRIEND_LIST_LOADED = "STATE_FRIEND_LIST_LOADED";
    private static final String STATE_REQUESTS_DATA = "STATE_REQUESTS_DATA";
    private static final String STATE_FRIENDS_DATA = "STATE_FRIENDS_DATA";
    protected ContactsPickerAdapter adapter;
    /**
     * Created fresh in each onCreate. The receiver it owns is pointed at this fragment by attach
     * and cleared by detach.
     */
    protected ContactLoaderFragmentState contacLoaderState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on a configuration change, so the state object and
        // its receiver carry over with it.
        setRetainInstance(true);
        contacLoaderState = new ContactLoaderFragmentState();
        // Attach before anything can post a result, so that results reach this fragment.
        contacLoaderState.attach(this);

        //Restore state
        if (savedInstanceState != null) {
            contacLoaderState.friendsData = (FriendsData) savedInstanceState
                    .getSerializable(STATE_FRIENDS_DATA);
            contacLoaderState.friendListLoaded = savedInstanceState
                    .getBoolean(STATE_FRIEND_LIST_LOADED);
            contacLoaderState.smsFriendListLoaded = savedInstanceState
                    .getBoolean(STATE_SMS_FRIEND_LIST_LOADED);
        }
        else {
            contacLoaderState.friendsData = new FriendsData();
            List<FriendUserData> extraFriendsList = (List<FriendUserData>) getActivity()
                    .getIntent().getSerializableExtra(EXTRA_PICKED_LIST);

            // For example, if EXTRA_ACTION equals VIEW_REQUESTS_LIST, the fragment hides user
            // friends, takes friendUuid from the intent and builds the title from the current
            // user's full name.
            if (VIEW_REQUESTS_LIST.equals(getActivity().getIntent().getSerializableExtra(
                    "EXTRA_ACTION"))) {
                contacLoaderState.showUserFriends = false;
                contacLoaderState.friendUuid = (String) getActivity().getIntent()
                        .getSerializableExtra(EXTRA_FRIEND_UUID);
                String username = LoginManager.getInstance().getCurrentUserData().getFullName();
                getActivity().setTitle(
                        getString(R.string.requests_list_activity_title, username));
            }
            else if (VIEW_MY_FRIEND_LIST.equals(getActivity().getIntent().getSerializableExtra(
                    "EXTRA_ACTION"))
                    || getActivity().getIntent().getSerializableExtra(EXTRA_FRIEND_UUID)
                            .equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
                contacLoaderState.showUserFriends = false;
            }
            else {
                contacLoaderState.friendUuid = (String) getActivity().getIntent()
                        .getSerializableExtra(EXTRA_FRIEND_UUID);
                String username = (String) getActivity().getIntent()
                        .getSerializableExtra(EXTRA_USERNAME);
                contacLoaderState.showUserFriends = true;
                getActivity().setTitle(
                        getString(R.string.followings_list_activity_title, username));
            }

            // Friends passed in as already picked replace the picked list. Calling clear and then
            // addAll keeps the same list object.
            if (extraFriendsList != null) {
                contacLoaderState.friendsData.pickedFriendList.clear();
                contacLoaderState.friendsData.pickedFriendList.addAll(extraFriendsList);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Clear the receiver before the fragment goes away, so later phonebook results are no
        // longer handed to it.
        contacLoaderState.detach();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This literal has the same value as STATE_FRIENDS_DATA, which onCreate reads back.
        outState.putSerializable("STATE_FRIENDS_DATA", contacLoaderState.friendsData);
        outState.putBoolean(STATE_FRIEND_LIST_LOADED, contacLoaderState.friendListLoaded);
        outState.putBoolean(STATE_SMS_FRIEND_LIST_LOADED, contacLoaderState.smsFriendListLoaded);
    }

    public void onFriendsLoaded(FriendsData friendsData) {
        // A null result is ignored, leaving the lists and the flag unchanged. Otherwise the result
        // is merged into the existing friendsData through changeSocialFriendLists rather than
        // replacing it.
        if (friendsData != null) {
            this.contacLoaderState.friendsData.changeSocialFriendLists(friendsData);
            contacLoaderState.friendListLoaded = true;
        }
    }

    public void onSmsFriendsLoaded(List<FriendUserData> smsFriedList) {
        if (smsFriedList != null) {
            // This replaces the list reference outright, unlike the merge used for social friends.
            this.contacLoaderState.friendsData.smsFriendList = smsFriedList;
            contacLoaderState.smsFriendListLoaded = true;
        }
    }

    public FriendsData getFriendsData() {
        // The state is null until onCreate has run.
        if (contacLoaderState == null) {
            return null;
        }
        return contacLoaderState.friendsData;
    }

    public abstract void onLoadingError();

    private class GetPhonebookReceiver implements DetachableResultReceiver.Receiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // A failure, code 1, leaves the loaded flag as it was, which is false after a code 0.
            // Unknown codes change nothing.
            switch (resultCode) {
                // loading finished
                case 2:
                    // The flag is set before the call, so it ends true even when the result list
                    // is null and onSmsFriendsLoaded does nothing.
                    contacLoaderState.smsFriendListLoaded = true;
                    onSmsFriendsLoaded((ArrayList<FriendUserData>) resultData
                            .getSerializable("EXTRA_RESULT"));
                    break;
                // loading failed
                case 1:
                    TransportErrorUtil.processError(
                            resultData.getInt("EXTRA_ERROR_CODE"),
                            getActivity());
                    break;
                // loading started
                case 0:
                    contacLoaderState.smsFriendListLoaded = false;
                    break;
                default:
                    break;
            }
        }
    }

    protected static class ContactLoaderFragmentState {
        public DetachableResultReceiver getPhonebookReceiver;
        public boolean smsFriendListLoaded = false;
        public boolean friendListLoaded = false;
        public FriendsData friendsData;
        public boolean showUserFriends = true;
        public ArrayList<FriendUserData> requests;
        public String friendUuid;

        public ContactLoaderFragmentState() {
            // A Handler built without a looper binds to the current thread's looper, which is the
            // main thread here because onCreate constructs the state. Results are posted to that
            // looper.
            Handler handler = new Handler();
            getPhonebookReceiver = new DetachableResultReceiver(handler);
        }

        public void attach(ContactLoaderFragment contactLoaderFragment) {
            // Each attach creates a new inner receiver bound to the given fragment and replaces
            // any earlier one.
            getPhonebookReceiver.setReceiver(contactLoaderFragment.new GetPhonebookReceiver());
        }

        public void detach() {
            getPhonebookReceiver.clearReceiver();
        }
    }

}
