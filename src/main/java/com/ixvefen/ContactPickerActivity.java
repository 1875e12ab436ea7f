/*
 * Shows a searchable list of one contact source for an event and sends an invitation for each
 * contact the user taps. onCreate fills a ContactPickerActivityState from the intent or the saved
 * bundle. If no friend lists came with it, HttpService is asked to load them and
 * LoadFriendsReceiver puts them in the state. checkContactsType then gives the adapter the list
 * and the click listener for the source. Every invite path ends in inviteUser, whose server answer
 * reaches InviteUsersReceiver. The back key and both action-bar buttons go through onFinish, which
 * returns the state's FriendsData with RESULT_OK.
 */
package com.ixvefen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixvefen.adapter.ContactsPickerAdapter;
import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.analytic.GoogleAnalytics;
import com.ixvefen.asynctask.GetPhoneNumberAsyncTask;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.fragment.dialog.FragmentDialogClickListener;
import com.ixvefen.fragment.dialog.PickerFragmentDialog;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.task.apiv2.PostPlanInvitesFriendUserDataCommand;
import com.ixvefen.util.AsyncTaskUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this activity when user choose friends to invitation into event.
 *
 * @see com.ixvefen.adapter.ContactsPickerAdapter
 */
public class ContactPickerActivity extends AnalyticFragmentActivity {

    /**
     * Intent extra keys read by initState. EXTRA_FRIENDS_DATA is also the key under which onFinish
     * returns the lists to the caller.
     */
    public static final String EXTRA_EID = "EXTRA_EID";
    public static final String EXTRA_EVENT_NAME = "EXTRA_EVENT_NAME";

    public static final String EXTRA_FRIENDS_DATA = "EXTRA_FRIENDS_DATA";

    // need for phone, facebook, foursquare contact lists
    public static final String EXTRA_CONTACTS_TYPE = "EXTRA_CONTACTS_TYPE";

    // type for new planning
    public static final String EXTRA_LIST_TYPE = "EXTRA_LIST_TYPE";

    /**
     * Bundle keys written in onSaveInstanceState. The list type is not among them and is always
     * read again from the intent.
     */
    private static final String STATE_EID = "STATE_EID";
    private static final String STATE_EVENT_NAME = "STATE_EVENT_NAME";
    private static final String STATE_FRIENDS_DATA = "STATE_FRIENDS_DATA";
    private static final String STATE_CONTACTS_TYPE = "STATE_CONTACTS_TYPE";

    /**
     * Lets showNumbersFragmentDialog find and remove an earlier number dialog before it adds a new
     * one.
     */
    private static final String NUMBERS_DIALOG_TAG = "NUMBERS_DIALOG_TAG";

    protected NewPlanActionBar actionBar;
    protected ProgressBar progressBar;
    protected ListView contactListView;
    protected EditText searchEditText;

    protected CannonballUserData userData;

    protected ContactsPickerAdapter adapter;

    protected ContactPickerActivityState state;

    /**
     * List type from EXTRA_LIST_TYPE, 0 when absent. initAdapter hands it to
     * ContactsPickerAdapter.
     */
    protected int type;

    /**
     * Kept between the asynchronous phone lookup and the number dialog. onPhonesLoaded fills the
     * contact and numbers, and numbersDialogClickListener reads them once a number is picked.
     */
    private FriendUserData selectedPhoneContact;
    private List<String> selectedPhoneNumbers;
    private Button selectedBtn;

    protected FriendUserData fbFriendWaitingInvitation;
    protected boolean willPostToTimeline;
    /**
     * Set to true when requestFacebookFriends starts and cleared in its callback.
     */
    protected boolean requestedFacebookFriends;

    /**
     * Arguments for setContentVisibility: list and spinner both hidden, list shown, or spinner
     * shown in place of the list.
     */
    public static final int CONTENT_INVISIBLE = 0;
    public static final int CONTENT_VISIBLE = 1;
    public static final int CONTENT_LOADING = 2;

    /**
     * Used for phone contacts and for the combined source 6. It opens the SMS composer for the
     * row's user, posts the server invitation and disables the button. The row view's tag must
     * hold a FriendUserData; a null tag does nothing.
     */
    private View.OnClickListener smsInviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FriendUserData user = (FriendUserData) view.getTag();
            if (user != null) {
                inviteViaSms(user);
                inviteUser(user);
                setBtnSentState(view);
            }


        }
    };

    /**
     * For app users: only the server invitation is posted and the button is disabled, with no SMS.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FriendUserData user = (FriendUserData) view.getTag();
            if (user != null) {

                inviteUser(user);
                setBtnSentState(view);
            }
        }
    };

    /**
     * For Facebook friends the button is not disabled. postFacebookRequest adds the user to the
     * picked list and redraws the list instead.
     */
    private View.OnClickListener facebookFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FriendUserData user = (FriendUserData) v.getTag();
            if (user != null) {
                postFacebookRequest(user);
            }

        }
    };

    /**
     * The dialog was built from selectedPhoneNumbers in the same order, so which indexes that list
     * directly. With numbers [a, b], picking entry 1 sets b as the medium id before the invitation
     * is posted.
     */
    private FragmentDialogClickListener numbersDialogClickListener = new FragmentDialogClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            selectedPhoneContact.setMediumId(selectedPhoneNumbers.get(which));
            inviteUser(selectedPhoneContact);
            setBtnSentState(selectedBtn);
            dialog.dismiss();

        }
    };


    /**
     * The order matters. initState must run first because initActionBar and initViews read the
     * state. initViews creates the adapter, list and progress views that checkContactsType uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        initState(savedInstanceState);
        initActionBar();
        initViews();
        checkContactsType();
    }

    /**
     * Unhooks this activity from both result receivers and from any phone-number lookup still in
     * progress.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        state.detach();
    }


    /**
     * A new state is made on every create and pointed at this activity before any request starts.
     * The contact source defaults to 1 when read from the intent, but to 0 when read from a bundle
     * that lacks the key.
     */
    private void initState(Bundle savedInstanceState) {
        state = getState();
        state.attach(this);

        if (savedInstanceState == null) {
            type = getIntent().getIntExtra(EXTRA_LIST_TYPE, 0);
            state.eid = getIntent().getStringExtra(EXTRA_EID);
            state.eventName = getIntent().getStringExtra(EXTRA_EVENT_NAME);
            state.friendsData = (FriendsData) getIntent().getSerializableExtra(EXTRA_FRIENDS_DATA);
            state.contactsType = getIntent().getIntExtra(EXTRA_CONTACTS_TYPE, 1);

        } else {
            type = getIntent().getIntExtra(EXTRA_LIST_TYPE, 0);
            state.eid = savedInstanceState.getString(STATE_EID);
            state.eventName = savedInstanceState.getString(STATE_EVENT_NAME);
            state.friendsData = (FriendsData) savedInstanceState.getSerializable(STATE_FRIENDS_DATA);
            state.contactsType = savedInstanceState.getInt(STATE_CONTACTS_TYPE);


        }


        // An empty FriendsData lets the list show at once. The first 200 friends are then
        // requested, and LoadFriendsReceiver swaps in the loaded data.
        if (state.friendsData == null) {
            state.friendsData = new FriendsData();

            loadFriends(0, 200);

        }
    }

    /**
     * Needs a logged-in user from LoginManager. HttpService sends its answer to
     * loadFriendsReceiver, which calls back through the Handler made when the state was built.
     */
    private void loadFriends(int offset, int limit) {
        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.loadFriendsReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND",
                new GetUserFriendsCommand(this,LoginManager.getInstance().getCurrentUserData().getUuid(), offset, limit, false));
        startService(intent);
    }

    /**
     * Subclasses can return their own state type here. The base version always makes a fresh
     * state.
     */
    protected ContactPickerActivityState getState() {
        return new ContactPickerActivityState();
    }

    protected void setType(int type) {
        this.type = type;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in initState when the screen is recreated (a rotation).
        outState.putString(STATE_EID, state.eid);
        outState.putString(STATE_EVENT_NAME, state.eventName);
        outState.putSerializable(STATE_FRIENDS_DATA, state.friendsData);
        outState.putInt(STATE_CONTACTS_TYPE, state.contactsType);
    }


    /**
     * The source-specific title is set first. The final setTitle call then replaces it with the
     * event name.
     */
    private void initActionBar() {


        actionBar = (NewPlanActionBar) findViewById(R.id.contact_picker_action_bar);
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);

        // Read from the intent, not from the state, so after recreation this uses the intent value
        // and not the saved contact source.
        int sourceType = getIntent().getIntExtra(EXTRA_CONTACTS_TYPE, 1);

        // Sources 1 to 4 each have their own title string. Any other value leaves the title as it
        // was.
        switch (sourceType) {
        case 1:
            actionBar.setTitle(getString(R.string.contact_picker_invite_button));
            break;
        case 3:
            actionBar.setTitle( getString(R.string.profile_fb_action_bar_title));
            break;
        case 2:
            actionBar.setTitle( getString(R.string.profile_sms_action_bar_title));
            break;
        case 4:
            actionBar.setTitle( getString(R.string.profile_tw_action_bar_title));
            break;
        default:
            break;

        }


        // Both buttons end the screen the same way as the back key, so the picked lists always
        // reach the caller.
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });


        actionBar.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });


        actionBar.setTitle(state.eventName);
    }

    /**
     * Must run after initActionBar because it touches actionBar. The adapter is set on the list
     * while still empty, and checkContactsType fills it.
     */
    protected void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.contact_picker_fragment_progress_bar);
        contactListView = (ListView) findViewById(R.id.contact_picker_fragment_list);
        searchEditText = (EditText) findViewById(R.id.contact_picker_fragment_search_edit);
        searchEditText.addTextChangedListener(searchTextWatcher);


        actionBar.setVisibility(View.VISIBLE);
        findViewById(R.id.contact_picker_fragment_friends_streams_tab).setVisibility(View.GONE);

        initAdapter();
        contactListView.setAdapter(adapter);
    }

    /**
     * A new lookup starts only when AsyncTaskUtil.checkAsyncTask accepts the task already kept in
     * the state. From Honeycomb on, the thread pool executor is named explicitly; earlier versions
     * use plain execute.
     */
    protected void executeSelectedPhoneContact(FriendUserData user) {
        if (AsyncTaskUtil
                .checkAsyncTask(state.getPhoneNumberAsyncTask)) {
            state.getPhoneNumberAsyncTask = new GetPhoneNumberAsyncTask(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                state.getPhoneNumberAsyncTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, user);
            } else {
                state.getPhoneNumberAsyncTask.execute(user);
            }
        }
    }

    /**
     * Result of the phone lookup. A null or empty list, or a null user, does nothing. One number
     * is used at once. Two or more open a dialog to choose from, and the choice is handled by
     * numbersDialogClickListener.
     */
    public void onPhonesLoaded(FriendUserData user,
                               List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        if (user != null) {
            selectedPhoneContact = user;
            selectedPhoneNumbers = numbers;
            if (numbers.size() == 1) {
                user.setMediumId(numbers.get(0));
                inviteUser(user);
                setBtnSentState(selectedBtn);
            } else {
                showNumbersFragmentDialog();
            }
        }
    }

    /**
     * The transaction removes any dialog left under the tag and is put on the back stack. The
     * dialog is then shown with the numbers held in selectedPhoneNumbers.
     */
    private void showNumbersFragmentDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(NUMBERS_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        PickerFragmentDialog
                .newInstance(
                        getString(R.string.sms_contact_picker_phone_dialog_title),
                        selectedPhoneNumbers.toArray(new String[0]),
                        -1,
                        numbersDialogClickListener).show(fm, NUMBERS_DIALOG_TAG);
    }

    /**
     * Starts with two empty user lists and passes the state's pickedFriendList itself. Case 1
     * falls through into default, so both end with the same icons. Sources 3 and 2 also set header
     * titles, and 2 sets no first title.
     */
    protected void initAdapter() {
        adapter = new ContactsPickerAdapter(this, new ArrayList<FriendUserData>(),
                new ArrayList<FriendUserData>(), state.friendsData.pickedFriendList, true, type, 1);
        switch (state.contactsType) {
        case 1:
            adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
        default:
            adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
            break;
        case 3:

            adapter.setFirstTitleRes(R.string.contact_picker_header_facebook_cb_title);
            adapter.setSecondTitleRes(R.string.contact_picker_header_facebook_title);
            adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
            break;
        case 2:
            adapter.setFirstTitleRes(0);
            adapter.setSecondTitleRes(R.string.contact_picker_header_address_book_title);
            adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
            break;
        case 6:
            adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
            break;
        }
    }


    /**
     * Shows the spinner first. changeAdapterData shows the list again as soon as it has run.
     */
    protected void checkContactsType() {
        setContentVisibility(CONTENT_LOADING);

        switch (state.contactsType) {
        // Case 1 sets the invite listener and then falls through to default, which loads the
        // app-user list a second time. Other unlisted sources get that list with no listener set
        // here.
        case 1:
            changeAdapterData(state.friendsData.cannonballFriendList);
            adapter.setInviteClickListener(inviteClickListener);
        default:
            changeAdapterData(state.friendsData.cannonballFriendList);
            break;
        case 3:
            changeAdapterData(state.friendsData.facebookFriendList);
            adapter.setInviteClickListener( facebookFriendClickListener );
            break;
        case 2:
            changeAdapterData(state.friendsData.smsFriendList);
            adapter.setInviteClickListener(smsInviteClickListener );
            break;
        // Source 6 copies app, Facebook, Foursquare and phone contacts, in that order, into a new
        // list. Sorting that list leaves the state's own lists untouched.
        case 6:
            List<FriendUserData> contactsList = new ArrayList<>();

            contactsList.addAll(state.friendsData.cannonballFriendList);
            contactsList.addAll(state.friendsData.facebookFriendList);
            contactsList.addAll(state.friendsData.foursquareFriendList);
            contactsList.addAll(state.friendsData.smsFriendList);
            // Phone contacts get the SMS composer as well; app users only the invitation.
            adapter.setInviteClickListener(smsInviteClickListener);



            changeAdapterData(contactsList);
            break;

        }


    }

    /**
     * Back is taken over so that the result is set before the screen closes. Returning true stops
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends one InvitationData with the current user as inviter and state.eid as the plan. The
     * invitee's uuid, medium id and name go with it, and the external type is 3 whatever the
     * contact source. The answer goes to inviteUsersReceiver.
     */
    protected void inviteUser(FriendUserData user) {
        Intent intent = new Intent(this, HttpService.class);
        ArrayList<InvitationData> arrayList = new ArrayList<InvitationData>();
        InvitationData d = new InvitationData();
        d.setInviter( LoginManager.getInstance().getCurrentUserData().getUuid() );
        d.setUpid(state.eid);
        d.setUuid(user.getUuid());

        d.setExternalContact( user.getMediumId());
        d.setExternalName( user.getName() );
        d.setExternalType( 3);
        arrayList.add(d);

        intent.putExtra("EXTRA_HTTP_COMMAND",
                new PostPlanInvitesFriendUserDataCommand(this, arrayList));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.inviteUsersReceiver);
        startService(intent);
    }

    /**
     * Nothing happens for a user without a phone number. Otherwise the user is added to
     * pickedFriendList and the analytics call is made before the composer opens. The message body
     * carries the event name and a link built from the event id.
     */
    private void inviteViaSms(FriendUserData user) {
        String message = "You've been invited to an event via Cannonball: " + state.eventName + "!\n\nhttps://www.planner.example/v2/#plan=" + state.eid;
        if (user != null && user.getHasPhoneNumber()) {

            String number = user.getPhoneNumber();
            state.friendsData.pickedFriendList.add(user);
            String uri = "smsto:" + number;
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse(uri));
            smsIntent.putExtra("sms_body", message);
            smsIntent.putExtra("compose_mode", true);
            smsIntent.putExtra("exit_on_sent", true);
            GoogleAnalytics.notifyGoogleAnalyticsOfPlanInvitations(
                    this, 2,
                    state.eid);
            startActivity(smsIntent);

        }

    }

    /**
     * Shows the share dialog only when MessageDialog says it can; otherwise a toast appears. In
     * both cases the invitation is posted, the user is added to pickedFriendList and the list is
     * redrawn.
     */
    protected void postFacebookRequest(FriendUserData user) {


        String message = "You've been invited to " + state.eventName + "!";
        String url = "https://www.planner.example/v2/?plan=" + state.eid;


        if( MessageDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setContentTitle("My Cannonball Invite")
                    .setContentDescription(message)
                    .setContentUrl(Uri.parse(url))
                    .build();

            MessageDialog.show(this, shareLinkContent);
        }
        else{
            Toast.makeText(this, "Please Install Facebook Messenger", Toast.LENGTH_SHORT).show();

        }
        inviteUser(user);
        state.friendsData.pickedFriendList.add(user);
        adapter.notifyDataSetChanged();
    }


    /**
     * Asks the Graph API for name, id and picture of the user's friends, at most 20 per response.
     * Only this one response is read and no further page is requested.
     */
    protected void requestFacebookFriends() {

        requestedFacebookFriends = true;

        Bundle params = new Bundle();
        params.putString("fields", "name, id, picture");
        params.putInt("limit", 20);

        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET,
                new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A failed request has no JSON. The list is cleared only once the answer holds
                // one, so a failed request keeps the friends read before.
                try {
                    if (response.getJSONObject() == null) {
                        throw new JSONException("no answer to the friends request");
                    }
                    JSONArray rawName = response.getJSONObject().getJSONArray("data");
                    state.friendsData.facebookFriendList.clear();

                    for (int i = 0; i < rawName.length(); i++) {
                        JSONObject friendObject = rawName.getJSONObject(i);
                        // Each friend becomes a FriendUserData with the Graph id as medium id and
                        // medium type fb.
                        FriendUserData fbFriendData = new FriendUserData();
                        fbFriendData.setName( friendObject.getString("name") );
                        fbFriendData.setMediumId( friendObject.getString("id") );
                        fbFriendData.setMediumTypeString("fb");

                        // Reads picture.data.url. A missing key throws JSONException, which ends
                        // the loop but keeps the friends already added.
                        String urlPhoto = ((JSONObject) ((JSONObject) friendObject
                                .get("picture")).get("data")).getString("url");
                        fbFriendData.setPhoto( urlPhoto);


                        state.friendsData.facebookFriendList.add(fbFriendData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ContactPickerActivity.this, R.string.problem_while_request_error_toast, Toast.LENGTH_SHORT).show();
                }
                // The screen is refreshed, after a failure too, only if the Facebook list is the
                // one in view. Otherwise the data waits and requestedFacebookFriends stays true.
                if(state.contactsType == 3) {
                    checkContactsType();
                    setContentVisibility(CONTENT_VISIBLE);
                    requestedFacebookFriends = false;
                }

            }
        }).executeAsync();


    }

    /**
     * Returns the state's FriendsData with a refresh flag. The back key and both action-bar
     * buttons use this path.
     */
    private void onFinish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_FRIENDS_DATA, state.friendsData);
        resultIntent.putExtra("EXTRA_NEED_REFRESH", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * After each edit the adapter's filter runs with the whole current text.
     */
    protected TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            adapter.getFilter().filter(s);

        }
    };

    /**
     * Sorts the given list in place by FriendUserData's natural order. For sources 1, 2 and 3 this
     * list is the state's own, so those lists stay sorted.
     */
    protected void changeAdapterData( List<FriendUserData> users){
        Collections.sort(users);

        adapter.updateOriginalUsers( users );
        setContentVisibility(CONTENT_VISIBLE);
    }

    /**
     * A disabled button takes no more clicks, and it shows the following icon. view must not be
     * null.
     */
    protected void setBtnSentState(View view){
        view.setEnabled(false);
        view.setBackgroundDrawable(getResources().getDrawable( R.drawable.following_icon ));
    }

    /**
     * Values other than the three content constants change nothing.
     */
    protected void setContentVisibility(int visible){
        switch (visible) {
            case CONTENT_LOADING:
                contactListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case CONTENT_VISIBLE:
                contactListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case CONTENT_INVISIBLE:
                contactListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            default:break;
        }

    }
    /**
     * Holds the event data, friend lists, phone lookup and the two result receivers. Both
     * receivers share one Handler made in the constructor. That Handler is bound to the thread
     * that builds the state, which is the main thread when built in onCreate.
     */
    protected static class ContactPickerActivityState {
        public String eid;
        public String eventName;

        public int contactsType;

        private GetPhoneNumberAsyncTask getPhoneNumberAsyncTask;

        protected boolean sentSMS = false;
        public FriendsData friendsData;

        private DetachableResultReceiver loadFriendsReceiver;
        private DetachableResultReceiver inviteUsersReceiver;
        public FriendUserData friend;
        String invitedFriendName;
        public View inviteBtn;

        public ContactPickerActivityState() {
            Handler handler = new Handler();
            loadFriendsReceiver = new DetachableResultReceiver(handler);
            inviteUsersReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Gives each receiver a new inner receiver of activity, and passes activity to a phone
         * lookup if one is kept.
         */
        public void attach(ContactPickerActivity activity) {
            loadFriendsReceiver.setReceiver(activity.new LoadFriendsReceiver());
            inviteUsersReceiver.setReceiver(activity.new InviteUsersReceiver());

            if (getPhoneNumberAsyncTask != null) {
                getPhoneNumberAsyncTask.attach(activity);
            }
        }

        /**
         * Clears both receivers' targets and detaches a kept phone lookup from its activity.
         */
        public void detach() {
            loadFriendsReceiver.clearReceiver();
            inviteUsersReceiver.clearReceiver();
            if (getPhoneNumberAsyncTask != null) {
                getPhoneNumberAsyncTask.detach();
            }
        }

    }

    /**
     * Receives the answer to loadFriends.
     */
    private class LoadFriendsReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 2:
                    // Replaces the whole FriendsData but keeps the pickedFriendList the adapter
                    // holds, and hands the loaded lists to the adapter. Only result code 2 is
                    // handled; every other code is ignored.
                    FriendsData loaded = (FriendsData) resultData.getSerializable("EXTRA_RESULT");
                    loaded.pickedFriendList = state.friendsData.pickedFriendList;
                    state.friendsData = loaded;
                    checkContactsType();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the answer to inviteUser. Code 1 passes EXTRA_ERROR_CODE to TransportErrorUtil,
     * code 2 shows a toast, and other codes are ignored.
     */
    private class InviteUsersReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1:
                    int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, ContactPickerActivity.this);
                    break;
                case 2:
                    Toast.makeText(ContactPickerActivity.this, "Invitation sent.", Toast.LENGTH_LONG).show();
                    break;
            }
        }

    }
}
