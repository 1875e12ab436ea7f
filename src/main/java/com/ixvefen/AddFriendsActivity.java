/*
 * Screen for adding friends from one of four contact sources, selected by state.contactsType from
 * the contact picker base class: server-searched app users (1), phone contacts invited by SMS (2),
 * Facebook (3) and Twitter (4). Every network action is an HttpService command started by an
 * intent that carries a command object and one of four DetachableResultReceivers held in
 * AddFriendsActivityState. That state's attach and detach bind and unbind the inner receiver
 * classes, which then update the list, the progress dialog and the stored login data. Facebook and
 * Twitter linking both end in updateAccount, whose result is merged into userData by
 * afterAccountUpdate.
 */
package com.ixvefen;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.TwitterUserData;
import com.ixvefen.data.UserInvitationData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountUpdateCommand;
import com.ixvefen.task.apiv2.GetFriendsByKeywordCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.task.apiv2.PostUserInviteCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.Settings;
import com.ixvefen.util.SocialUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendsActivity extends ContactPickerActivity {
	/**
	 * Shortest query that searchFriends sends to the server, counted on the untrimmed text.
	 */
	private static final int MINIMUM_SEARCH_TOKEN_LENGTH = 3;

    /**
     * Observer of the SMS provider registered by smsInviteClickListener; it and smsContentResolver
     * are both non-null only after the first SMS invite click, which is why onDestroy checks both.
     */
    private SendSmsObserver smsResolver;
    private ContentResolver smsContentResolver;
    /**
     * Logged-in user's data, taken from LoginManager in onCreate; afterAccountUpdate copies new
     * social fields into it and stores it.
     */
    private CannonballUserData userData;
    /**
     * Data last handed to updateAccount, kept so AccountUpdateReceiver can pass it to
     * afterAccountUpdate; the result bundle is not read for it.
     */
    private CannonballUserData updatedUserData;
    /**
     * Progress dialog shown while an account update command reports it is running.
     */
    private Dialog dialog;
    /**
     * Facebook SDK callback manager; created in onCreate before loginOnFacebook registers on it,
     * and fed every activity result by onActivityResult.
     */
    private CallbackManager mCallbackManager;
    private String fbFriendWaitingInvitation;


    /**
     * Starts the Twitter login. On success the token and secret go into userData and into Settings
     * under "tw_token" and "tw_token_secret", then userData itself is sent to updateAccount, so
     * for this update updatedUserData and userData are the same object when the result is merged.
     */
    protected void linkTwitter() {
        SocialUtil.TwitterCallback callback = new SocialUtil.TwitterCallback() {
            @Override
            public void afterAuth(TwitterUserData twUser) {
                Settings settings = ((App)getApplication()).getSettings();
                userData.setTwtoken(twUser.getToken());
                userData.setTwtokenSecret(twUser.getSecret());

                settings.putString("tw_token", twUser.getToken());
                settings.putString("tw_token_secret", twUser.getSecret());
                updateAccount(userData);
            }
        };
        SocialUtil.getInstance().loginWithTwitter(AddFriendsActivity.this, callback);
    }


    /**
     * userData and mCallbackManager are set before the switch because loginOnFacebook and
     * linkTwitter rely on them. Type 3 starts a Facebook login only when App reports no login,
     * while type 4 always starts Twitter linking.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        userData = LoginManager.getInstance().getCurrentUserData();
        mCallbackManager = CallbackManager.Factory.create();

        switch (state.contactsType) {
            case 3: // Facebook contacts
                if (!App.isLoggedIn()) {
                    loginOnFacebook();
                }
                break;

            case 4: // Twitter contacts
                linkTwitter();
                break;
        }

        // The cancel listener does nothing, so cancelling only closes the dialog and does not stop
        // the running command.
        dialog = DialogUtil.createCancelableProgressDialog(this, R.string.loading_dialog_text, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // do nothing
            }
        });
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes every activity result to the Facebook callback manager, which is how the login
     * started in loginOnFacebook reaches the callback registered there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onPause() {
		super.onPause();
    }

    @Override
    public void onDestroy() {
        if (smsContentResolver != null && smsResolver != null) {
            smsContentResolver.unregisterContentObserver(smsResolver);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Starts a Facebook login and registers a callback on mCallbackManager. On success it builds a
     * new CannonballUserData from the access token and user id, then asks the Graph "me" endpoint
     * for name and email before sending that user to updateAccount and storing it as login data.
     */
    private void loginOnFacebook() {
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile, email, user_friends"));
        com.facebook.login.LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final CannonballUserData fbUser = new CannonballUserData();
                        fbUser.setFbtoken(loginResult.getAccessToken().getToken());
                        fbUser.setFbid(loginResult.getAccessToken().getUserId());

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        try {
                                            // The whole "name" field goes into the first name.
                                            // getString throws JSONException when "name" is
                                            // absent, which ends in the toast below and skips the
                                            // update; email is optional and set only when present.
                                            fbUser.setFirstName(object.getString("name"));
                                            if (object.has("email")) {
                                                fbUser.setEmail(object.getString("email"));
                                            }
                                            // updateAccount runs asynchronously, so storeLoginData
                                            // here saves the Facebook-only user before the server
                                            // result is merged by afterAccountUpdate.
                                            updateAccount(fbUser);
                                            LoginManager.storeLoginData(fbUser);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(AddFriendsActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                        // Restricts the "me" request to the fields onCompleted reads.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id, name, email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    // A cancelled login leaves the account unlinked and shows no message.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(AddFriendsActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Returns the subclass state, so the casts to AddFriendsActivityState elsewhere hold and the
     * four receivers exist.
     */
    @Override
	protected ContactPickerActivityState getState() {
		return new AddFriendsActivityState();
	}

    @Override
    protected void initViews() {
        super.initViews();

        // Cannonball contacts are searched on the server instead of filtered locally
        if (state.contactsType == 1) {
            // The list starts empty and is filled only by search results. The text watcher is
            // removed and list filtering turned off, so typing does not filter, and a search runs
            // only from the keyboard action.
            state.friendsData.cannonballFriendList.clear();
            searchEditText.removeTextChangedListener(searchTextWatcher);
            contactListView.setTextFilterEnabled(false);

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The list is cleared even when the query is empty, and the action is always
                    // reported as handled.
                    state.friendsData.cannonballFriendList.clear();
                    String searchString = searchEditText.getText().toString();

                    if (!searchString.equals("")) {
                        searchFriends(searchString);
                    }
                    return true;
                }
            });
        }
	}



    /**
     * The "add all" button sends a friend request for every entry in the adapter's first list. The
     * per-row listener depends on the contact type: the SMS listener for phone contacts (2) and
     * inviteClickListener for types 1, 3 and 4. Any other value keeps whatever the base class set.
     */
    @Override
    protected void initAdapter() {
        super.initAdapter();

        adapter.setInviteAllBtnTitleRes(R.string.contact_picker_add_all_button);
        adapter.setInviteAllClickListener(inviteAllClickListener);

        switch (state.contactsType) {
            case 3: // Facebook contacts
                adapter.setInviteClickListener(inviteClickListener);
                break;

            case 2: // phone contacts, invited by SMS
                adapter.setInviteClickListener(smsInviteClickListener);
                break;

            case 1: // Cannonball contacts
                adapter.setInviteClickListener(inviteClickListener);
                break;

            case 4: // Twitter contacts
                adapter.setInviteClickListener(inviteClickListener);
                break;
        }
    }

	@Override
	protected void checkContactsType() {
        super.checkContactsType();
        // Facebook (3) keeps the listener set in initAdapter. Every other type except 2 gets
        // inviteClickListener. The listeners are set after super.checkContactsType, which sets
        // the plan-invite listener for type 1.
        switch (state.contactsType) {
            case 2: // phone contacts, invited by SMS
                adapter.setInviteClickListener(smsInviteClickListener);
                break;

            case 3: // Facebook contacts
                break;
            default:
                adapter.setInviteClickListener(inviteClickListener);
                break;
        }
	}

    /**
     * Sends a friend request for the contact's medium id through HttpService and keeps the name in
     * state. AddFriendsReceiver acts only on errors. The parameter hides the userData field, and
     * only the contact is used here.
     */
    public void addFriend(FriendUserData userData) {
        final String uuid = userData.getMediumId();
        state.invitedFriendName = userData.getName();
        // Send request to friend
        final Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", ((AddFriendsActivityState)state).addFriendsReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(this, uuid));
        startService(intent);
    }

    private void postFacebookRequest(String to) {

        String message = "Join me at cannonball!";
        String url = "https://www.invite-app.example";

        if (MessageDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle("My Cannonball Invite")
                        .setContentDescription(message)
                        .setContentUrl(Uri.parse(url))
                        .build();

            MessageDialog.show(this, linkContent);
        } else {
            Toast.makeText(this, "Please Install Facebook Messenger", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Posts an invitation carrying the contact's name, medium id and medium type.
	 * InviteFriendsReceiver handles the result according to the invitation's external type.
	 */
	private void inviteFriend(FriendUserData userData) {
        final Intent intent = new Intent(this, HttpService.class);

        state.invitedFriendName = userData.getName();

        intent.putExtra("EXTRA_STATUS_RECEIVER", ((AddFriendsActivityState)state).inviteFriendsReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new PostUserInviteCommand(this, userData.getName(), userData.getMediumId(), userData.getMediumTypeInt()));
        startService(intent);
	}

    /**
     * Replaces the adapter's data with the server search result, converted to the friend type the
     * list uses.
     */
    public void afterSearchFriends(ArrayList<CannonballUserData> userDataList) {
        changeAdapterData(CannonballUserData.toFriendUserDataList(userDataList));
    }

    /**
     * Blank queries, and queries shorter than MINIMUM_SEARCH_TOKEN_LENGTH, only show a toast. The
     * length test uses the untrimmed text, so "ab" is refused while " ab" (three characters) is
     * sent. Before a new search the service is stopped, then started again with the keyword
     * command.
     */
    public void searchFriends(String search) {
        if (search.trim().equals("")) {
            UiUtil.showToast(this, R.string.search_friends_wrong_query_text);
        } else if (search.length() < MINIMUM_SEARCH_TOKEN_LENGTH) {
            UiUtil.showToast(this, getString(R.string.search_friends_fragment_length_error_toast, MINIMUM_SEARCH_TOKEN_LENGTH));
        } else {
            cancelSearchFriends();

            Intent intent = new Intent(this, HttpService.class);
            intent.putExtra("EXTRA_STATUS_RECEIVER", ((AddFriendsActivityState)state).searchFriendsReceiver);
            intent.putExtra("EXTRA_HTTP_COMMAND", new GetFriendsByKeywordCommand(this, search));
            startService(intent);
        }
    }

    /**
     * stopService stops the whole HttpService, not a single command.
     */
    private void cancelSearchFriends() {
        Intent intent = new Intent(this, HttpService.class);
        stopService(intent);
    }
    /**
     * Remembers the data so AccountUpdateReceiver can merge it, then starts the account update
     * command. A second call before the first result arrives replaces updatedUserData, so both
     * results then merge the later data.
     */
    private void updateAccount(CannonballUserData userData) {
        updatedUserData = userData;
        final Intent intent = new Intent(this, HttpService.class);

        intent.putExtra("EXTRA_STATUS_RECEIVER", ((AddFriendsActivityState)state).accountUpdateReceiver );
        intent.putExtra("EXTRA_HTTP_COMMAND", new AccountUpdateCommand(this, userData));

        startService(intent);
    }

    /**
     * Copies each Facebook and Twitter field that is non-null and non-empty into userData, so an
     * empty value never erases a stored one. For example, a Facebook-only update with fbid set and
     * twid null changes only fbid and fbtoken. userData is then stored whether or not anything
     * changed.
     */
    public void afterAccountUpdate(CannonballUserData updateUserData) {
        if (updateUserData.getFbid() != null && !"".equals(updateUserData.getFbid())) {
            userData.setFbid(updateUserData.getFbid());
        }
        if (updateUserData.getFbtoken() != null && !"".equals(updateUserData.getFbtoken())) {
            userData.setFbtoken(updateUserData.getFbtoken());
        }
        if (updateUserData.getTwid() != null && !"".equals(updateUserData.getTwid())) {
            userData.setTwid(updateUserData.getTwid());
        }
        if (updateUserData.getTwname() != null && !"".equals(updateUserData.getTwname())) {
            userData.setTwname(updateUserData.getTwname());
        }

        if (updateUserData.getTwkey() != null && !"".equals(updateUserData.getTwkey())) {
            userData.setTwkey(updateUserData.getTwkey());
        }
        if (updateUserData.getTwtoken() != null && !"".equals(updateUserData.getTwtoken())) {
            userData.setTwtoken(updateUserData.getTwtoken());
        }

        LoginManager.storeLoginData(userData);
    }


    /**
     * Shows the progress dialog while running and hides it on error or finish. Both of those
     * outcomes merge updatedUserData, so the local data changes even when the server reported an
     * error; the error is shown first.
     */
    private class AccountUpdateReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: // running
                    dialog.show();
                    break;
                case 1: // error
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), AddFriendsActivity.this);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    afterAccountUpdate(updatedUserData);
                    break;
                case 2: // finished
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    afterAccountUpdate(updatedUserData);
                    break;
            }
        }

    }

	/**
	 * Maps the search command's states onto the content area: loading while running, hidden on
	 * error, and visible on finish. On finish, the serialized list in "EXTRA_RESULT" replaces the
	 * adapter data.
	 */
	private class SearchFriendsReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {
                case 0: // running
                    setContentVisibility(CONTENT_LOADING);
                    break;

                case 1: // error
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), AddFriendsActivity.this);
                    setContentVisibility(CONTENT_INVISIBLE);
                    break;

                case 2: // finished
                    setContentVisibility(CONTENT_VISIBLE);
                    ArrayList<CannonballUserData> cannonballUserDatas = (ArrayList<CannonballUserData>)resultData.getSerializable("EXTRA_RESULT");
                    afterSearchFriends(cannonballUserDatas);
                    break;
            }
        }
    }

    /**
     * Only errors of a friend request are shown; running and finished results do nothing.
     */
    private class AddFriendsReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            switch (resultCode) {
                case 1: // error
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), AddFriendsActivity.this);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The invitation is read from the bundle before the result code is checked.
     */
    private class InviteFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            UserInvitationData invitation = (UserInvitationData)resultData.getSerializable("EXTRA_RESULT");

            // Codes other than 1 and 2 return at once; errors and finished results both continue
            // to the shared handling after the switch.
            switch (resultCode) {

            case 1: // error
                // Error happened down in HttpService, show as toast to user
                break;

            case 2: // finished
                // For SMS, the remembered button is shown as sent and the SMS observer removed.
                // For a Facebook id, the user is logged in first if needed, otherwise the message
                // dialog opens.
                switch (invitation.getExternalType()) {
                    case UserInvitationData.CONTACT_TYPE_SMS:
                        setBtnSentState(state.inviteBtn);
                        state.friend = null;
                        state.inviteBtn = null;
                        if (smsContentResolver != null) {
                            smsContentResolver.unregisterContentObserver(smsResolver);
                        }
                        break;

                    case UserInvitationData.CONTACT_TYPE_FACEBOOKID:
                        if (!App.isLoggedIn()) {
                            loginOnFacebook();
                        } else {
                            postFacebookRequest(invitation.getExternalContact());
                        }
                        break;

                    default:
                        break;
                }

                break;
            default:
                return;
            }

            // Runs for both errors and finished results: processError gets the error code and a
            // message naming the invited friend. The invite state is then reset and the observer
            // removed.
            TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), state.invitedFriendName + " has already been invited.", AddFriendsActivity.this);
            state.invitedFriendName = "";
            state.friend = null;
            state.inviteBtn = null;
            if (smsContentResolver != null) {
                smsContentResolver.unregisterContentObserver(smsResolver);
            }
        }
    }

    /**
     * Sends a friend request for every entry in the adapter's first list, whether or not it is an
     * app user, then refreshes the list.
     */
    private View.OnClickListener inviteAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (FriendUserData userData : adapter.getFirstList()) {
                addFriend(userData);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Acts only on rows whose tag is a contact with a phone number. An observer from an earlier
     * click is removed first, so at most one is registered; the SMS app then opens on an "smsto:"
     * address with the invite text.
     */
    private View.OnClickListener smsInviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String outCipherText = "Hey! Join me at Cannonball! ";
            FriendUserData item = (FriendUserData)view.getTag();
            if (item == null || !item.getHasPhoneNumber()) {
                return;
            }
            String phoneNumber = item.getPhoneNumber();

            if (smsContentResolver != null && smsResolver != null) {
                smsContentResolver.unregisterContentObserver(smsResolver);
            }
            // Create observer
             smsResolver = new SendSmsObserver(new Handler());
             // Registered before the SMS app opens so changes made while composing are seen. It is
             // unregistered on the next click, when an invite result arrives, or at destroy.
             smsContentResolver = getContentResolver();
             smsContentResolver.registerContentObserver(Uri.parse("content://sms"),
                true, smsResolver);

            // The contact and its button are kept in state so InviteFriendsReceiver can mark the
            // button as sent.
            state.friend = item;
            state.inviteBtn = view;
            String uri = "smsto:" + phoneNumber;
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

            smsIntent.putExtra("sms_body",outCipherText);
            smsIntent.putExtra("compose_mode", true);
            smsIntent.putExtra("exit_on_sent", true);
            startActivity(smsIntent);
        }
    };

    /**
     * The row's tag holds the contact: app users get a friend request and others an invitation. In
     * both cases the contact is added to pickedFriendList, and rows without a tag are ignored.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FriendUserData item = (FriendUserData)view.getTag();
            if (item != null) {
                if (item.getIsCannonball()) {
                    addFriend(item);
                } else {
                    inviteFriend(item);
                }
                state.friendsData.pickedFriendList.add(item);
            }
        }
    };

    /**
     * On any change under the SMS provider, it queries the sent box and prints each column name
     * and value of the first row to standard output. A null cursor is ignored, and every non-null
     * cursor is closed.
     */
    public class SendSmsObserver extends ContentObserver {

        public SendSmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Uri uriSMSURI = Uri.parse("content://sms/sent");
            Cursor cur = getContentResolver().query(uriSMSURI, null,
                null, null, null);
            if (cur == null) {
                return;
            }

            if (cur.getCount() > 0) {
                // Dump the columns of the first sent message
                cur.moveToNext();

                for(int i = 0; i < cur.getColumnCount(); i++) {
                    System.out.println("     " + cur.getColumnName(i) + " " + cur.getString(i));
                }
            }
            cur.close();
        }
    }

	/**
	 * Holds the four result receivers in the state object rather than in the activity. Each
	 * receiver is built on a Handler of the constructing thread, so results are delivered on that
	 * thread's looper.
	 */
	protected static class AddFriendsActivityState extends ContactPickerActivityState {
        public DetachableResultReceiver addFriendsReceiver;
        public DetachableResultReceiver inviteFriendsReceiver;
		public DetachableResultReceiver searchFriendsReceiver;
        public DetachableResultReceiver accountUpdateReceiver;

        public AddFriendsActivityState() {
            final Handler handler = new Handler();
            addFriendsReceiver = new DetachableResultReceiver(handler);
            inviteFriendsReceiver = new DetachableResultReceiver(handler);
			searchFriendsReceiver = new DetachableResultReceiver(handler);
            accountUpdateReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Binds a new inner receiver of the given activity to each of the four receivers, so
         * results reach that activity's dialog, list and state.
         */
        @Override
        public void attach(ContactPickerActivity activity) {
            addFriendsReceiver.setReceiver(((AddFriendsActivity)activity).new AddFriendsReceiver());
            inviteFriendsReceiver.setReceiver(((AddFriendsActivity)activity).new InviteFriendsReceiver());
            searchFriendsReceiver.setReceiver(((AddFriendsActivity)activity).new SearchFriendsReceiver());
            accountUpdateReceiver.setReceiver(((AddFriendsActivity)activity).new AccountUpdateReceiver());
        }

        /**
         * Clears all four receivers, after which the activity no longer gets command results.
         */
        @Override
        public void detach() {
            addFriendsReceiver.clearReceiver();
            inviteFriendsReceiver.clearReceiver();
			searchFriendsReceiver.clearReceiver();
            accountUpdateReceiver.clearReceiver();
        }
    }

}
