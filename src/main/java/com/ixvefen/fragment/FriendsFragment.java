/*
 * Shows friends and pending friend requests in one list and lets the user accept, ignore or
 * unfollow from a row. Both lists are filled in onFriendsLoaded, an override that onCreateView
 * also calls when the starting intent carries a FriendsData extra. A row action starts HttpService
 * with a command and one of three result receivers kept in FriendsFragmentState, which also
 * records the row the action was taken on. When the service reports that the call finished, the
 * receiver edits the matching list, and for an unfollow also the local database. The receivers are
 * attached in onCreate and cleared in onDestroy.
 */
package com.ixvefen.fragment;

import android.app.Activity;
import android.app.Dialog;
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
import com.ixvefen.widget.FriendsEmptyView;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsFragment extends ContactLoaderFragment {
    public static final String REQUESTS_DATA = "requests_data";
    /**
     * Intent extra key under which the starting activity may pass a FriendsData; onCreateView
     * reads it and loads it at once.
     */
    public static final String FRIENDS_DATA = "friends_data";
    /**
     * Request code for the profile screen; onActivityResult acts only on results carrying it.
     */
    private static final int CODE_USER_DETAILS = 1;
    private static final String DIALOG_PROGRESS_TAG = "dialog_progress_tag";
    /**
     * Created in onCreate rather than with the view, so it lives as long as the fragment and holds
     * the three receivers and the last row acted on.
     */
    private FriendsFragmentState state;
    /**
     * Shown by each receiver when the service reports running, and dismissed on error or finish.
     */
    private Dialog mDialog;

    private ListView cannonballListView;
    /**
     * Both lists are created in onCreateView and handed to the adapter; they are only changed in
     * place, never reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<FriendUserData> friendsList;
    private List<FriendUserData> requestsList;

    private ProgressBar progressBar;
    private FriendsEmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new FriendsFragmentState();
        // attach must follow construction: until then the three receivers have no target for their
        // results.
        state.attach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.friends_fragment, container, false);

        mDialog = DialogUtil.createProgressDialog(getActivity(), R.string.loading_dialog_text);

        friendsList = new ArrayList<FriendUserData>();
        requestsList = new ArrayList<FriendUserData>();

        cannonballListView = (ListView) rootView.findViewById(R.id.cannonball_friends_list);

        progressBar = (ProgressBar) rootView.findViewById(R.id.cannonball_friends_progress_bar);

        emptyView = (FriendsEmptyView) rootView.findViewById(
                R.id.contact_picker_fragment_empty_view);

        cannonballListView.setEmptyView(emptyView);

        cannonballListView.setAdapter(initAdapter());
        // The bar stays up until data arrives; the branch below either loads data at once or hides
        // the bar again so the empty view appears.
        setProgressBar(true);

        if (getActivity().getIntent().getSerializableExtra(FRIENDS_DATA) != null) {
            FriendsData friendsData =
                    (FriendsData) getActivity().getIntent().getSerializableExtra(FRIENDS_DATA);
            onFriendsLoaded(friendsData);
        } else {
            setProgressBar(false);
        }
        return rootView;
    }

    private ListAdapter initAdapter() {
        // The third list is a fresh empty list that no field keeps, so nothing here ever adds to
        // it. The same negated showUserFriends flag decides below whether rows get action button
        // icons and a click listener.
        adapter = new ContactsPickerAdapter(getActivity(), requestsList, friendsList, new ArrayList<FriendUserData>(),
                !contacLoaderState.showUserFriends, 1, 1);
        adapter.setOnItemClickListener(new EventViewMembersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, FriendUserData item) {
                startProfileUserActivity(item);
            }
        });
        if (!contacLoaderState.showUserFriends) {
            adapter.setInviteButtonIcons(R.drawable.following_icon, R.drawable.follow_icon);
            adapter.setInviteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's item travels in the button's tag, and the action is chosen by
                    // comparing the button's current text with the accept and unfollow labels; any
                    // other text counts as ignore. A null tag does nothing.
                    final FriendUserData item = (FriendUserData) v.getTag();
                    final String buttonText = ((Button) v).getText().toString();
                    if (item != null) {
                        if (getResources().getString(R.string.contact_picker_accept_button).equals(buttonText)) {
                            // The item is saved right after the service starts; the receivers post
                            // to a handler made on this main thread, so no result callback can run
                            // before this click handler returns.
                            acceptRequest(item.getUuid());
                            state.selectedUserForAcceptance = item;
                        } else if (getResources().getString(R.string.contact_picker_unfollow_button).equals(buttonText)) {
                            removeFriend(item.getUuid());
                            state.selectedUserForRemove = item;
                        } else {
                            ignoreRequest(item.getUuid());
                            // Ignore uses the same slot as unfollow; which list gets edited later
                            // depends only on which receiver reports.
                            state.selectedUserForRemove = item;
                        }
                    }
                }
            });
        }
        return adapter;
    }

    @Override
    public void onDestroy() {
        // Clearing the receivers first means results arriving after destruction reach none of this
        // fragment's code.
        state.detach();
        super.onDestroy();
    }

    /**
     * ignoreRequest and removeFriend send the same delete command; only the receiver differs, and
     * it decides whether requestsList or friendsList is edited when the call finishes.
     */
    public void ignoreRequest(String uuid) {
        Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.ignoreRequestReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND",
                new DeleteUserFriendsCommand(getActivity(), uuid));
        getActivity().startService(intent);
    }

    public void removeFriend(String uuid) {
        Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.removeFriendReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND",
                new DeleteUserFriendsCommand(getActivity(), uuid));
        getActivity().startService(intent);
    }

    /**
     * Accepting posts a friend request for the uuid; on finish the entry moves from requestsList
     * to friendsList.
     */
    public void acceptRequest(String uuid) {
        Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.acceptRequestReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND",
                new PostFriendRequestCommand(getActivity(), uuid));
        getActivity().startService(intent);
    }

    /**
     * The bar and the empty view are never visible together: true shows the bar, false shows the
     * empty view.
     */
    private void setProgressBar(boolean visibility) {
        progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    private class FriendsFragmentState {
        public FriendUserData selectedUserForAcceptance;
        public FriendUserData selectedUserForRemove;
        public DetachableResultReceiver removeFriendReceiver;
        public DetachableResultReceiver acceptRequestReceiver;
        public DetachableResultReceiver ignoreRequestReceiver;

        public FriendsFragmentState() {
            // One handler, made on the thread that runs onCreate, is shared by all three
            // receivers, so every result is delivered back on that thread.
            Handler handler = new Handler();
            removeFriendReceiver = new DetachableResultReceiver(handler);
            acceptRequestReceiver = new DetachableResultReceiver(handler);
            ignoreRequestReceiver = new DetachableResultReceiver(handler);
        }

        public void attach(FriendsFragment fragment) {
            removeFriendReceiver.setReceiver(fragment.new RemoveFriendsReceiver());
            acceptRequestReceiver.setReceiver(fragment.new AcceptRequestReceiver());
            ignoreRequestReceiver.setReceiver(fragment.new IgnoreRequestReceiver());
        }

        public void detach() {
            removeFriendReceiver.clearReceiver();
            acceptRequestReceiver.clearReceiver();
            ignoreRequestReceiver.clearReceiver();

        }
    }

    public class RemoveFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Code 0 shows the dialog, 1 passes EXTRA_ERROR_CODE to TransportErrorUtil and
            // dismisses it, 2 updates the list and dismisses it; any other code is ignored.
            switch (resultCode) {
                case 0: // running
                    mDialog.show();
                    break;
                case 1: // error
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());

                    mDialog.dismiss();
                    break;
                case 2: // finished
                    // The uuid comes from the row saved at click time, not from resultData.
                    removeFriendAfterAdd(state.selectedUserForRemove.getUuid());
                    mDialog.dismiss();
                    break;
            }
        }
    }

    public class AcceptRequestReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // running
                    mDialog.show();
                    break;
                case 1: // error
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    mDialog.dismiss();
                    break;
                case 2: // finished
                    acceptFriendAfterAdd(state.selectedUserForAcceptance.getUuid());
                    mDialog.dismiss();
                    break;

            }
        }
    }

    public class IgnoreRequestReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // running
                    mDialog.show();
                    break;
                case 1: // error
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());

                    mDialog.dismiss();
                    break;
                case 2: // finished
                    // Only requestsList loses the entry; friendsList and the database are
                    // untouched.
                    ignoreFriendAfterAdd(state.selectedUserForRemove.getUuid());
                    mDialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the profile screen with EXTRA_REMOVED_FLAG set and a non-empty
        // EXTRA_REMOVED_FRIEND_UID removes anything here, and it only updates the local list and
        // database.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_USER_DETAILS:
                    boolean removedFlag = data.getBooleanExtra("EXTRA_REMOVED_FLAG", false);
                    if (removedFlag) {
                        String uid = data.getStringExtra("EXTRA_REMOVED_FRIEND_UID");
                        if (!"".equals(uid) && uid != null) {
                            removeFriendAfterAdd(uid);
                        }
                    }
            }
        }
    }

    /**
     * Only the first entry with that uuid is removed; the break right after remove is required,
     * since continuing a for-each over a modified ArrayList throws
     * ConcurrentModificationException.
     */
    private void ignoreFriendAfterAdd(String uuid) {
        for (FriendUserData contact : requestsList) {
            if (contact.getUuid().equals(uuid)) {
                requestsList.remove(contact);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Only friendsList is searched: a uuid not found there changes nothing, not even the database.
     * For a match, the stored row with the same uuid is deleted through ORMLite before the entry
     * leaves the list.
     */
    private void removeFriendAfterAdd(String uuid) {
        for (FriendUserData contact : friendsList) {
            if (contact.getUuid().equals(uuid)) {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                try {
                    FriendsUserDao friendsUserDao = databaseHelper.getFriendsUserDao();
                    friendsUserDao.delete(friendsUserDao.queryBuilder().where().eq("uuid", contact.getUuid()).queryForFirst());
                } catch (SQLException e) {
                    // A SQLException is only printed; the entry is still removed from the list
                    // below.
                    e.printStackTrace();
                } finally {
                    // Each getHelper must be paired with releaseHelper, and finally does this even
                    // when the query fails.
                    OpenHelperManager.releaseHelper();
                }
                friendsList.remove(contact);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void acceptFriendAfterAdd(String uuid) {
        for (FriendUserData contact : requestsList) {
            if (contact.getUuid().equals(uuid)) {
                requestsList.remove(contact);
                // The accepted entry is appended to the end of friendsList without re-sorting.
                friendsList.add(contact);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onLoadingError() {
        // Hiding the bar lets the empty view show, then a toast reports that the server could not
        // be reached.
        setProgressBar(false);
        UiUtil.showToast(getActivity(), R.string.no_connection_to_server_dialog_text);
    }

    @Override
    public void onFriendsLoaded(FriendsData friendsData) {
        super.onFriendsLoaded(friendsData);

        setProgressBar(false);

        // friendsList is appended to without being cleared, while requestsList below is cleared
        // and replaced; friends and streams end up in one list.
        friendsList.addAll(friendsData.cannonballFriendList);
        friendsList.addAll(friendsData.streamsList);

        // Collections.sort uses the natural order of FriendUserData. The second call sorts the
        // request list inside friendsData itself before it is copied.
        Collections.sort(friendsList);
        Collections.sort(friendsData.requestsList);

        requestsList.clear();
        requestsList.addAll(friendsData.requestsList);

        adapter.notifyDataSetChanged();
    }

    private void startProfileUserActivity(FriendUserData user) {
        // The request code makes onActivityResult handle what the profile screen returns; the
        // user, action 1 and the IS_ACTIVITY flag travel as extras.
        Intent intent = new Intent(getActivity(), ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", user);
        intent.putExtra("EXTRA_ACTION", 1);
        intent.putExtra("IS_ACTIVITY", true);
        startActivityForResult(intent, CODE_USER_DETAILS);
    }
}
