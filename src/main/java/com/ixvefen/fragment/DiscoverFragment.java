/*
 * Runs a four-tab discovery screen (browse events, streams, friends and trending) inside one
 * inflated layout. Switching tabs shows one of four list views and recolours the tab buttons.
 * Network work goes through HttpService commands that report back through DetachableResultReceiver
 * objects, except browse events, which load in an AsyncTask. The inner receiver classes turn those
 * replies into adapter updates and setContentVisibility calls. All lists, receivers and the
 * running task live in a ContactPickerFragmentState; its attach method, called in initState and
 * onResume, binds fresh receivers to this fragment, and detach, called in onPause and onDestroy,
 * unbinds them, so replies are only applied while the fragment is resumed.
 */
package com.ixvefen.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.App;
import com.ixvefen.EventViewActivity;
import com.ixvefen.FriendsActivity;
import com.ixvefen.InterestingCalendarsActivity;
import com.ixvefen.PickNewStreamsActivity;
import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.adapter.BrowseAdapter;
import com.ixvefen.adapter.ContactsPickerAdapter;
import com.ixvefen.adapter.NewStreamsAdapter;
import com.ixvefen.adapter.StreamsAdapter;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.data.StreamCategory;
import com.ixvefen.data.UserInvitationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.FriendsUserDao;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.DeleteUserFriendsCommand;
import com.ixvefen.task.apiv2.GetBrowseEventsCommand;
import com.ixvefen.task.apiv2.GetFriendsByKeywordCommand;
import com.ixvefen.task.apiv2.GetStreamsFromServerCommand;
import com.ixvefen.task.apiv2.GetTrendingStreamsCommand;
import com.ixvefen.task.apiv2.GetUserFriendsCommand;
import com.ixvefen.task.apiv2.PostFriendRequestCommand;
import com.ixvefen.task.apiv2.PostUserInviteCommand;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inner receiver classes and the browse task read and write this fragment's fields directly, so
 * every callback runs against whichever fragment instance the state last attached.
 */
public class DiscoverFragment extends Fragment {
    /**
     * Tab identifiers held in selectedTab. setContentVisibility maps each one to the single list
     * view it shows, so the four values only need to differ from one another.
     */
    public static final int TAB_FRIENDS = 10;

    public static final int TAB_BROWSE = 11;

    public static final int TAB_STREAMS = 12;

    public static final int TAB_TRENDING = 13;

    /**
     * Bundle key that initState reads a serialized FriendsData from when the fragment is
     * recreated.
     */
    private static final String STATE_FRIENDS_DATA = "STATE_FRIENDS_DATA";

    /**
     * Argument values for setContentVisibility: invisible hides every list and the spinner,
     * loading shows only the spinner, and visible shows the current tab's list.
     */
    public static final int CONTENT_INVISIBLE = 0;

    public static final int CONTENT_VISIBLE = 1;

    public static final int CONTENT_LOADING = 2;

    public static final String EXTRA_CONTACTS_TYPE = "EXTRA_CONTACTS_TYPE";

    public static final String EXTRA_EVENT_NAME = "EXTRA_EVENT_NAME";

    public static final String EXTRA_LIST_TYPE = "EXTRA_LIST_TYPE";

    public static final String EXTRA_EID = "EXTRA_EID";

    public static final String EXTRA_FRIENDS_DATA = "EXTRA_FRIENDS_DATA";

    private NewPlanActionBar mActionBar;

    /**
     * Friends-tab adapter. initAdapters creates it once, and changeFriendsAdapterData later swaps
     * its rows instead of building a new adapter.
     */
    private ContactsPickerAdapter adapter;

    private BrowseAdapter browseAdapter;

    /**
     * Streams-tab adapter. It shows the category entries plus the followed streams, or server
     * search results after afterSearchStreams.
     */
    private NewStreamsAdapter streamsAdapter;

    /**
     * Shared blocking dialog. The add and remove receivers show it on their start code and dismiss
     * it on result. onCreateView creates it already dismissed, so those receivers never meet a
     * null field.
     */
    private ProgressDialog mDialogFriends;

    /**
     * Tab currently on screen. It starts as TAB_BROWSE and is also overwritten by searchFriends,
     * searchStreams and removeStreamFromAdapter, so a search or a removal can move the visible
     * list without a tab tap.
     */
    private int selectedTab;

    /**
     * Holds every list, receiver and the browse task. It is rebuilt on each onCreateView through
     * initState.
     */
    private ContactPickerFragmentState state;

    private ListView contactListView;
    private ListView streamsListView;
    private ListView trendingListView;
    private View tabBar;
    private GridView browseListView;
    private View searchView;
    private ProgressBar progressBar;
    private RelativeLayout streamsButton;
    private RelativeLayout browseButton;
    private RelativeLayout friendsButton;
    private RelativeLayout trendingButton;
    private TextView friendsTextView;
    private TextView browseTextView;
    private TextView streamsTextView;
    private TextView trendingTextView;
    private EditText searchEditText;
    private StreamsAdapter trendingAdapter;

    /**
     * Profile action for trending rows; opens ProfileUserActivity for the tapped stream.
     */
    private StreamsAdapter.StartProfileCallback startProfileCallback = new StreamsAdapter.StartProfileCallback(){
        @Override
        public void startProfileUserActivity(FriendUserData stream) {
            startProfile(stream);
        }
    };

    /**
     * Follow action for trending rows. It sends a friend request through addFriend and does not
     * touch state.friend or the picked list.
     */
    private StreamsAdapter.AddStreamCallback addStreamCallback = new StreamsAdapter.AddStreamCallback(){
        @Override
        public void addStream(FriendUserData stream) {
            addFriend(stream);
        }
    };

    /**
     * Reads the StreamCategory from the tapped view's tag and routes on its endpoint. An empty
     * endpoint, which setCalendarCategoriesData gives only to the TV entry, opens
     * InterestingCalendarsActivity by category name. The endpoint "following" opens the user's
     * friend list. Any other endpoint path is passed as the keyword to PickNewStreamsActivity. A
     * view with no tag does nothing.
     */
    private View.OnClickListener categoriesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StreamCategory streamCategory = (StreamCategory) v.getTag();
            if (streamCategory != null) {
                if (streamCategory.getEndpoint().isEmpty()) {
                    Intent i = new Intent(getActivity(), InterestingCalendarsActivity.class);
                    i.putExtra("CALENDAR_LEVEL", 3);
                    i.putExtra("CALENDAR_KEYWORD", streamCategory.getName());
                    getActivity().startActivity(i);
                } else if (streamCategory.getEndpoint().equals("following")) { // all friends
                    // The friend list is set aside and replaced by an empty one while the intent
                    // is built, so the FriendsData sent to FriendsActivity carries its other lists
                    // without the cannonball friends. Because the extra holds this same
                    // FriendsData object, the original list is put back only after
                    // startActivityForResult has been called, leaving state as it was.
                    List<FriendUserData> newFriends = state.friendsData.cannonballFriendList;
                    state.friendsData.cannonballFriendList = new ArrayList<FriendUserData>();
                    Intent i = new Intent(getActivity(), FriendsActivity.class);
                    i.putExtra("friends_data", state.friendsData);
                    i.putExtra("EXTRA_ACTION", "VIEW_MY_FRIEND_LIST")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(i, 1);
                    state.friendsData.cannonballFriendList = newFriends;
                } else {
                    Intent i = new Intent(getActivity(), PickNewStreamsActivity.class);
                    i.putExtra(InterestingCalendarsActivity.CALENDAR_KEYWORD, streamCategory.getEndpoint());
                    getActivity().startActivity(i);
                }
            }
        }
    };

    /**
     * Follow and unfollow toggle for stream rows. The button's current background tells which
     * state the row is in. The backgrounds are compared through getConstantState, because two
     * separate loads of the same drawable are different objects that share one constant state.
     */
    private View.OnClickListener cannonballStreamClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final FriendUserData item = (FriendUserData) v.getTag();
            if (item != null) {

                final Drawable drawable = ((Button) v).getBackground();

                if (drawable.getConstantState().equals(getResources().getDrawable(R.drawable.following_icon)
                        .getConstantState())) {
                    // Unfollow needs confirmation. On yes, a delete request is started and the row
                    // leaves the picked list at once, without waiting for the server reply.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("Are you sure you want to unfollow " + item.getName() + "?")
                            .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeFriend(item.getUuid());
                                    // Recorded for RemoveFriendsReceiver, which uses it to pick
                                    // the local list to clean up. Receiver callbacks are posted
                                    // through the state's Handler, so they run after this click
                                    // handler returns and see this value even though the request
                                    // was started first.
                                    state.selectedUserForRemove = item;
                                    state.friendsData.pickedFriendList.remove(item);
                                    streamsAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                } else {
                    // Follow path. A row with a non-null medium type whose numeric value is not 0
                    // gets an invite; a null type or type 0 gets a friend request by uuid. For
                    // example, getMediumTypeInt() == 0 goes to addFriend.
                    state.friend = item;
                    if (item.getMediumType() != null) {
                        if (item.getMediumTypeInt() != 0) {
                            inviteFriend(item);
                        } else {
                            addFriend(item);
                        }
                    } else {
                        addFriend(item);
                    }
                    ((Button) v).setBackgroundDrawable(getResources().getDrawable(R.drawable.following_icon));
                    streamsAdapter.removeStreamFromList(item);
                    streamsAdapter.notifyDataSetChanged();
                    reloadFriendsDataAfterAdd();
                }
            }
        }
    };

    /**
     * Same follow and unfollow logic as the stream listener, but for rows of the friends-tab
     * adapter. On follow, the button is left alone and the row is added to the picked list that
     * initAdapters handed to ContactsPickerAdapter, then the adapter is told to redraw.
     */
    private View.OnClickListener cannonballUserClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final FriendUserData item = (FriendUserData) v.getTag();
            if (item != null) {
                final Drawable drawable = ((Button) v).getBackground();
                if (drawable.getConstantState().equals(getResources().getDrawable(R.drawable.following_icon)
                        .getConstantState())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("Are you sure you want to unfollow " + item.getName() + "?")
                            .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeFriend(item.getUuid());
                                    state.selectedUserForRemove = item;
                                    state.friendsData.pickedFriendList.remove(item);
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                } else {
                    state.friend = item;
                    if (item.getMediumType() != null) {
                        if (item.getMediumTypeInt() != 0) {
                            inviteFriend(item);
                        } else {
                            addFriend(item);
                        }
                    } else {
                        addFriend(item);
                    }
                    // A row followed twice is added twice here, since the list is not checked for
                    // the item first.
                    state.friendsData.pickedFriendList.add(item);
                    adapter.notifyDataSetChanged();
                }
            }
        }

    };

    /**
     * Routes each non-empty edit of the search box. Clearing the box does nothing, so the last
     * results stay on screen.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().isEmpty()) {
                // On the friends or streams tab, contactsType 1 or 5 sends the text to
                // searchFriends, which either reads the database or queries the server. Any other
                // type filters the current adapter rows locally. On browse or trending, the text
                // goes to searchStreams, which moves the screen to the streams tab.
                if (selectedTab == TAB_FRIENDS || selectedTab == TAB_STREAMS) {
                    if (state.contactsType == 1
                            || state.contactsType == 5) {
                        searchFriends(s.toString());
                    } else {
                        adapter.getFilter().filter(s.toString());
                    }
                } else {
                    searchStreams(s.toString());
                }
            }
        }
    };

    /**
     * Shortest text sent to the server. For example, "ab" (2 chars) makes searchFriends reload
     * local friends and searchStreams show the categories, while "abc" starts a keyword request.
     */
    private static final int MINIMUM_SEARCH_TOKEN_LENGTH = 3;

    /**
     * Inflated root kept across onCreateView calls. If a new inflate fails, the old root is
     * returned instead.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (view != null) {
            // A view can have only one parent, so the kept root is detached from its old container
            // before the fragment returns any view again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        try {
            view = inflater.inflate(R.layout.activity_contact_picker, null);
        } catch (InflateException e) {
            // On the first call nothing has been inflated yet, so this returns null and none of
            // the setup below runs.
            return view;
        }

        // The order matters. initState must run first because initViews, through initAdapters,
        // reads state.friendsData, state.browseEvents and the receivers. The browse load must come
        // after initViews because its onPreExecute calls setContentVisibility and onPostExecute
        // fills browseAdapter.
        initState(savedInstanceState);
        initViews(view);
        executeLoadBrowseCommand();
        // The dialog is created and hidden at once so the receivers can later call show and
        // isShowing on an existing object.
        mDialogFriends = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);
        mDialogFriends.dismiss();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (state != null) {
            // Unbinds the receivers and the browse task so late replies no longer reach this
            // destroyed fragment.
            state.detach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Results arriving while paused are not delivered here; onResume attaches again.
        if (state != null) {
            state.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (state != null) {
            // Binds newly created receiver objects to this fragment. Replies that arrived while
            // paused are not replayed here.
            state.attach(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the bundle, so initState builds a new FriendsData unless the caller's
        // bundle already holds STATE_FRIENDS_DATA.
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a fresh state and attaches it at once, so every receiver is ready before the first
     * request. It then fills the fixed category list and restores or creates friendsData, so
     * friendsData is never null after this call.
     */
    private void initState(Bundle savedInstanceState) {
        state = new ContactPickerFragmentState();
        state.attach(this);
        setCalendarCategoriesData();

        if (savedInstanceState == null) {
            state.friendsData = new FriendsData();
        } else {
            state.friendsData = (FriendsData) savedInstanceState.getSerializable(STATE_FRIENDS_DATA);
            if (state.friendsData == null) {
                state.friendsData = new FriendsData();
            }
        }
    }

    /**
     * Looks up every view, wires the tab and item listeners, creates and binds the four adapters,
     * and leaves only the browse grid visible with the tab bar and search row hidden.
     */
    private void initViews(View view) {
        mActionBar = (NewPlanActionBar) view.findViewById(R.id.contact_picker_action_bar);

        progressBar = (ProgressBar) view.findViewById(R.id.contact_picker_fragment_progress_bar);
        searchView = view.findViewById(R.id.contact_picker_fragment_search_layout);
        tabBar = view.findViewById(R.id.contact_picker_fragment_friends_streams_tab);
        contactListView = (ListView) view.findViewById(R.id.contact_picker_fragment_list);
        streamsListView = (ListView) view.findViewById(R.id.contact_picker_fragment_list_streams);
        browseListView = (GridView) view.findViewById(R.id.contact_picker_fragment_list_browse);
        trendingListView = (ListView) view.findViewById(R.id.contact_picker_fragment_list_trending);

        searchEditText = (EditText) view.findViewById(R.id.contact_picker_fragment_search_edit);

        browseButton = (RelativeLayout) view.findViewById(R.id.contact_picker_fragment_browse_button);
        friendsButton = (RelativeLayout) view.findViewById(R.id.contact_picker_fragment_friends_button);
        streamsButton = (RelativeLayout) view.findViewById(R.id.contact_picker_fragment_streams_button);
        trendingButton = (RelativeLayout) view.findViewById(R.id.contact_picker_fragment_trending_button);

        friendsTextView = (TextView) view.findViewById(R.id.contact_picker_fragment_people_text);
        streamsTextView = (TextView) view.findViewById(R.id.contact_picker_fragment_streams_text);
        browseTextView = (TextView) view.findViewById(R.id.contact_picker_fragment_browse_text);
        trendingTextView = (TextView) view.findViewById(R.id.contact_picker_fragment_trending_text);

        searchEditText.addTextChangedListener(searchTextWatcher);

        selectedTab = TAB_BROWSE;

        // Entering the streams tab does several steps in order. searchStreams acts on the current
        // text: short text shows the categories, longer text starts a server search.
        // restartStreamsView recolours the tabs. The followed streams are then sorted and shown
        // under the categories. A tap on the already selected tab is ignored.
        streamsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedTab != TAB_STREAMS) {
                    selectedTab = TAB_STREAMS;
                    searchStreams(searchEditText.getText().toString());
                    restartStreamsView();
                    initAdapters();
                    // Sorts in place, so state.friendsData.streamsList itself is reordered, not a
                    // copy.
                    Collections.sort(state.friendsData.streamsList);
                    streamsAdapter.updateCategoriesAddedStreams(state.categories, state.friendsData.streamsList);
                }
            }
        });

        // A server search is only started for non-empty text. restartFriendsView then forces
        // contactsType 1 and shows the full local friend list, which a later search reply replaces
        // through SearchFriendsReceiver.
        friendsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedTab != TAB_FRIENDS) {
                    selectedTab = TAB_FRIENDS;
                    String searchText = searchEditText.getText().toString();
                    if (searchText.length() != 0) {
                        searchFriends(searchText);
                    }
                    restartFriendsView();
                }
            }
        });

        browseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedTab != TAB_BROWSE) {
                    selectedTab = TAB_BROWSE;
                    restartBrowseView();
                }
            }
        });

        // Trending data is requested every time the tab is entered, not cached between visits.
        trendingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedTab != TAB_TRENDING) {
                    selectedTab = TAB_TRENDING;
                    restartTrendingView();
                    executeLoadTrendingCommand();
                }
            }
        });

        browseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes state.browseEvents directly. This works because
                // onPostExecute fills browseAdapter from that same list, so both hold the events
                // in the same order.
                EventData eventData = state.browseEvents.get(position);
                Intent intent = new Intent(getActivity(), EventViewActivity.class);
                intent.putExtra("EXTRA_EVENT_DATA", eventData);
                intent.putExtra(EventViewActivity.IS_FB_BIRTHDAY, eventData.getFbBirthday());
                startActivity(intent);
            }
        });

        // All four adapters must exist before the setAdapter calls below, which would otherwise
        // bind null.
        initAdapters();

        contactListView.setAdapter(adapter);
        streamsListView.setAdapter(streamsAdapter);
        browseListView.setAdapter(browseAdapter);
        trendingListView.setAdapter(trendingAdapter);

        // Only the browse grid stays visible, matching the TAB_BROWSE set above; the tab bar and
        // search row are hidden as well.
        contactListView.setVisibility(View.GONE);
        streamsListView.setVisibility(View.GONE);
        trendingListView.setVisibility(View.GONE);
        tabBar.setVisibility(View.GONE);

        searchView.setVisibility(View.GONE);


        mActionBar.setTitle("Discover");
        mActionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
        mActionBar.hideLeftButton();
        mActionBar.hideRightButton();
    }

    /**
     * Sets contactsType 1 and runs toggleContactsType, which loads the cannonball friend list into
     * the adapter. It then recolours the tabs and rebinds the adapter to the list view.
     */
    private void restartFriendsView() {
        searchEditText.setHint("Find a friend");

        state.contactsType = 1;
        toggleContactsType();

        contactListView.setVisibility(View.VISIBLE);
        streamsListView.setVisibility(View.GONE);
        browseListView.setVisibility(View.GONE);
        trendingListView.setVisibility(View.GONE);

        friendsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_blue));
        friendsTextView.setTextColor(getResources().getColor(R.color.cannonball_white));

        streamsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        streamsTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        browseButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        browseTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        trendingButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        trendingTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        contactListView.setAdapter(adapter);
    }

    /**
     * Changes only visibility and colours; the caller supplies the data.
     */
    private void restartStreamsView() {
        contactListView.setVisibility(View.GONE);
        streamsListView.setVisibility(View.VISIBLE);
        browseListView.setVisibility(View.GONE);
        trendingListView.setVisibility(View.GONE);

        friendsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        friendsTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        streamsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_blue));
        streamsTextView.setTextColor(getResources().getColor(R.color.cannonball_white));

        browseButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        browseTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        trendingButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        trendingTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));
    }

    private void restartBrowseView() {
        streamsListView.setVisibility(View.GONE);
        contactListView.setVisibility(View.GONE);
        browseListView.setVisibility(View.VISIBLE);
        trendingListView.setVisibility(View.GONE);

        friendsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        friendsTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        streamsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        streamsTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        browseButton.setBackgroundColor(getResources().getColor(R.color.cannonball_blue));
        browseTextView.setTextColor(getResources().getColor(R.color.cannonball_white));

        trendingButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        trendingTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));
    }

    private void restartTrendingView() {
        streamsListView.setVisibility(View.GONE);
        contactListView.setVisibility(View.GONE);
        browseListView.setVisibility(View.GONE);
        trendingListView.setVisibility(View.VISIBLE);

        friendsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        friendsTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        streamsButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        streamsTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        browseButton.setBackgroundColor(getResources().getColor(R.color.cannonball_white));
        browseTextView.setTextColor(getResources().getColor(R.color.cannonball_blue));

        trendingButton.setBackgroundColor(getResources().getColor(R.color.cannonball_blue));
        trendingTextView.setTextColor(getResources().getColor(R.color.cannonball_white));
    }

    /**
     * Fixed category entries in display order. "following" is the entry categoriesClickListener
     * handles as the friend list, the TV entry's empty endpoint opens the calendar screen, and
     * every other endpoint is passed unchanged as a keyword.
     */
    private void setCalendarCategoriesData() {
        state.categories = new ArrayList<StreamCategory>();
        state.categories.add(new StreamCategory("Streams you are following", "following", R.drawable.following_streams));
        state.categories.add(new StreamCategory("TV", "", R.drawable.ic_tv));
        state.categories.add(new StreamCategory("Music", "users/index/keyword/music", R.drawable.ic_music));
        state.categories.add(new StreamCategory("Movies", "users/index/keyword/movie releases", R.drawable.ic_moviereleases));
        state.categories.add(new StreamCategory("Celebrity Streams", "users/index/keyword/celebrity", R.drawable.ic_featured));
        state.categories.add(new StreamCategory("Local Events", "users/index/keyword/local", R.drawable.ic_featured));
        state.categories.add(new StreamCategory("Fashion", "users/index/keyword/fashion", R.drawable.ic_fashion));
        state.categories.add(new StreamCategory("Featured", "users/index/keyword/featured", R.drawable.ic_featured));
        state.categories.add(new StreamCategory("Tech", "users/index/keyword/tech", R.drawable.ic_education));
        state.categories.add(new StreamCategory("Festivals", "users/index/keyword/festivals", R.drawable.ic_festivals));
        state.categories.add(new StreamCategory("Health", "users/index/keyword/health", R.drawable.ic_health));
        state.categories.add(new StreamCategory("News", "users/index/keyword/news", R.drawable.ic_news));
        state.categories.add(new StreamCategory("Streaming", "users/index/keyword/streaming", R.drawable.ic_featured));
        state.categories.add(new StreamCategory("Recommended", "users/index/recommended/me", R.drawable.ic_mostpopular));
    }

    /**
     * Chooses the friends-tab rows from contactsType. Type 2 shows the sms list, 3 the facebook
     * list, and 6 all four lists joined in one new list. Type 5 keeps the current rows, which are
     * search results. Any other value, including 1 and the initial 0, shows the cannonball list.
     */
    private void toggleContactsType() {
        switch (state.contactsType) {
            case 2:
                changeFriendsAdapterData(state.friendsData.smsFriendList);
                break;
            case 3:
                changeFriendsAdapterData(state.friendsData.facebookFriendList);
                break;
            case 5:
                break;
            case 6:
                List<FriendUserData> allLists = new ArrayList<FriendUserData>();
                allLists.addAll(state.friendsData.cannonballFriendList);
                allLists.addAll(state.friendsData.facebookFriendList);
                allLists.addAll(state.friendsData.foursquareFriendList);
                allLists.addAll(state.friendsData.smsFriendList);
                changeFriendsAdapterData(allLists);
                break;
            default:
                changeFriendsAdapterData(state.friendsData.cannonballFriendList);
                break;
        }
        // Runs after the data swap so types 1 and 5 get their click listener and icon pair, then
        // shows the current tab's list.
        initAdapters();
        setContentVisibility(CONTENT_VISIBLE);
    }

    /**
     * Creates each adapter only while its field is null, so repeated calls keep the same adapters.
     * The listener and icon switch at the end still runs on every call. The friends adapter is
     * only built once friendsData exists and starts with empty lists plus the shared picked list.
     */
    private void initAdapters() {
        if (adapter == null && state.friendsData != null) {
            adapter = new ContactsPickerAdapter(
                    getActivity(),
                    new ArrayList<FriendUserData>(),
                    new ArrayList<FriendUserData>(),
                    state.friendsData.pickedFriendList,
                    true,
                    state.contactsType,
                    1);
        }

        if (streamsAdapter == null) {
            // The add and remove receivers are passed to the streams adapter along with the row
            // and category listeners, so stream actions report to the same receivers this fragment
            // binds.
            streamsAdapter = new NewStreamsAdapter(getActivity(), new ArrayList<Object>(), state.addFriendsReceiver, state.removeFriendReceiver, false);
            streamsAdapter.setStreamsOnClickListener(cannonballStreamClickListener);
            streamsAdapter.setCategoriesOnClickListener(categoriesClickListener);
            streamsAdapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
        }

        if (browseAdapter == null) {
            // Receives the initial empty state.browseEvents. Later loads replace that field but
            // refill this adapter through clear and addAll, so its contents stay equal to the
            // field.
            browseAdapter = new BrowseAdapter(getActivity(), state.browseEvents);
        }

        if (trendingAdapter == null) {
            trendingAdapter = new StreamsAdapter(getActivity(), state.trendingStreams, addStreamCallback, startProfileCallback);
        }

        // Types 1 and 5 share one click listener but pass the two icons in opposite order; which
        // argument means what is defined by ContactsPickerAdapter.
        switch (state.contactsType) {
            case 1: {
                adapter.setInviteClickListener(cannonballUserClickListener);
                adapter.setInviteButtonIcons(R.drawable.following_icon, R.drawable.follow_icon);
                break;
            }
            case 5: {
                adapter.setInviteClickListener(cannonballUserClickListener);
                adapter.setInviteButtonIcons(R.drawable.follow_icon, R.drawable.following_icon);
                break;
            }
            default:
                break;
        }

        adapter.setAdapterType(state.contactsType);
    }

    /**
     * Sorts the given list in place, so passing a state list, such as cannonballFriendList,
     * reorders that list too. It then clears the adapter and loads the sorted rows.
     */
    private void changeFriendsAdapterData(List<FriendUserData> userList) {
        adapter.clear();
        Collections.sort(userList);
        adapter.setAdapterType(state.contactsType);
        adapter.updateOriginalUsers(userList);
    }

    /**
     * Drops the stream row and moves the screen to the streams tab, whatever tab was showing
     * before.
     */
    private void removeStreamFromAdapter(FriendUserData stream) {
        streamsAdapter.removeStreamFromList(stream);
        streamsAdapter.notifyDataSetChanged();
        selectedTab = TAB_STREAMS;
        setContentVisibility(CONTENT_VISIBLE);
    }

    /**
     * Central visibility switch. Loading and invisible hide all four lists. Visible shows only the
     * current tab's list and hides the spinner; an unknown tab value leaves the lists as they
     * were.
     */
    private void setContentVisibility(int visibility) {
        switch (visibility) {
            case CONTENT_INVISIBLE:
                contactListView.setVisibility(View.GONE);
                streamsListView.setVisibility(View.GONE);
                browseListView.setVisibility(View.GONE);
                trendingListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case CONTENT_LOADING:
                contactListView.setVisibility(View.GONE);
                streamsListView.setVisibility(View.GONE);
                browseListView.setVisibility(View.GONE);
                trendingListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case CONTENT_VISIBLE:
                switch (selectedTab) {
                    case TAB_FRIENDS:
                        contactListView.setVisibility(View.VISIBLE);
                        streamsListView.setVisibility(View.GONE);
                        browseListView.setVisibility(View.GONE);
                        trendingListView.setVisibility(View.GONE);
                        break;
                    case TAB_STREAMS:
                        contactListView.setVisibility(View.GONE);
                        streamsListView.setVisibility(View.VISIBLE);
                        browseListView.setVisibility(View.GONE);
                        trendingListView.setVisibility(View.GONE);
                        break;
                    case TAB_TRENDING:
                        contactListView.setVisibility(View.GONE);
                        streamsListView.setVisibility(View.GONE);
                        browseListView.setVisibility(View.GONE);
                        trendingListView.setVisibility(View.VISIBLE);
                        break;
                    case TAB_BROWSE:
                        contactListView.setVisibility(View.GONE);
                        streamsListView.setVisibility(View.GONE);
                        browseListView.setVisibility(View.VISIBLE);
                        trendingListView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Starts a delete request in HttpService. Its reply goes to RemoveFriendsReceiver, which reads
     * state.selectedUserForRemove to know which list to clean up.
     */
    private void removeFriend(String friendUuid) {
        Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.removeFriendReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new DeleteUserFriendsCommand(
                getActivity(), friendUuid));
        getActivity().startService(intent);
    }

    private void startProfile(FriendUserData item){
        Intent intent = new Intent(getActivity(), ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", item);
        intent.putExtra("IS_ACTIVITY", true);
        startActivity(intent);
    }

    /**
     * Sends an invite by name and medium id. The name is kept for the message
     * InviteFriendsReceiver shows when the invite fails.
     */
    private void inviteFriend(FriendUserData friend) {
        final Intent intent = new Intent(getActivity(), HttpService.class);
        state.invitedFriendName = friend.getName();
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.inviteFriendsReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new PostUserInviteCommand(
                getActivity(), friend.getName(), friend.getMediumId(), 0));
        getActivity().startService(intent);
    }

    /**
     * Sends a friend request by uuid. The reply only drives the progress dialog in
     * AddFriendsReceiver.
     */
    public void addFriend(FriendUserData friend) {
        String uuid = friend.getUuid();
        state.invitedFriendName = friend.getName();
        Intent intent = new Intent(getActivity(), HttpService.class);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.addFriendsReceiver);
        intent.putExtra("EXTRA_HTTP_COMMAND", new PostFriendRequestCommand(getActivity(), uuid));
        getActivity().startService(intent);
    }

    /**
     * Loads the friends tab from the local database first and falls back to the server. Friends
     * are rows with mediumType "cb" and isExternal false; streams are the same type with
     * isExternal true. A SQL error leaves both lists empty, which leads to the server path.
     */
    private void executeLoadFriendsCommand() {
        state.contactsType = 1;

        List<FriendUserData> cbListFriends = new ArrayList<FriendUserData>();
        List<FriendUserData> cbListStreams = new ArrayList<FriendUserData>();

        setContentVisibility(CONTENT_LOADING);

        // Load friends from the database
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        try {
            try {
                cbListFriends = databaseHelper.getFriendsUserDao().queryBuilder().where().eq("mediumType", "cb").and().eq("isExternal", false).query();
                cbListStreams = databaseHelper.getFriendsUserDao().queryBuilder().where().eq("mediumType", "cb").and().eq("isExternal", true).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            // Every OpenHelperManager.getHelper call must be paired with releaseHelper; the
            // finally block makes sure that happens even when a query throws.
            OpenHelperManager.releaseHelper();
        }

        // Only the friend count decides. For example, 0 local friends and 3 local streams still go
        // to the server, and the 3 streams read here are not used.
        if (cbListFriends.size() != 0) {
            FriendsData friendsData = new FriendsData();
            friendsData.cannonballFriendList = cbListFriends;
            friendsData.streamsList = cbListStreams;
            onFriendsLoaded(friendsData);
        } else {

            // The picked list is emptied before the server reload, so the followed markers come
            // only from the new result.
            state.friendsData.pickedFriendList.clear();
            HttpService.request(
                    getActivity(),
                    state.loadFriendsReceiver,
                    new GetUserFriendsCommand(
                        getActivity(),
                        LoginManager.getInstance().getCurrentUserData().getUuid(),
                        0,
                        100,
                        false));
        }
    }

    /**
     * The task is stored in state so attach and detach can reach it. THREAD_POOL_EXECUTOR lets it
     * run in parallel instead of waiting behind other AsyncTasks on the default serial executor.
     */
    private void executeLoadBrowseCommand() {
        state.loadBrowseAsyncTasks = new LoadBrowseAsyncTasks(this);
        state.loadBrowseAsyncTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void executeLoadTrendingCommand() {
        HttpService.request(
                getActivity(),
                state.loadTrendingStreamsReceiver,
                new GetTrendingStreamsCommand(
                    getActivity()));
    }

    /**
     * Always asks the server, bypassing the database, so a follow made just before is reflected in
     * the reloaded lists.
     */
    private void reloadFriendsDataAfterAdd() {

        HttpService.request(
            getActivity(),
            state.loadFriendsReceiver,
            new GetUserFriendsCommand(
                        getActivity(),
                        LoginManager.getInstance().getCurrentUserData().getUuid(),
                        0,
                        100,
                        false));
    }

    /**
     * Merges the new lists into the existing state.friendsData object rather than replacing it, so
     * the adapters keep pointing at the same FriendsData. A null on either side shows a toast
     * instead.
     */
    private void onFriendsLoaded(FriendsData friendsData) {

        if (friendsData != null && state.friendsData != null) {
            state.friendsData.changeSocialFriendLists(friendsData);
            setContentVisibility(CONTENT_VISIBLE);
        } else {
            UiUtil.showToast(getActivity(), R.string.search_friends_wrong_query_text);
        }
    }

    /**
     * Always switches to the friends tab and shows the spinner. Text shorter than 3 chars reloads
     * local friends. Longer text sets type 5, reapplies the type-5 listener and icons through
     * initAdapters, and starts a keyword request whose reply reaches SearchFriendsReceiver.
     */
    public void searchFriends(String text) {
        selectedTab = TAB_FRIENDS;
        setContentVisibility(CONTENT_LOADING);
        if (text.length() < MINIMUM_SEARCH_TOKEN_LENGTH) {
            executeLoadFriendsCommand();
        } else {
            cancelSearch();
            state.contactsType = 5;
            initAdapters();

            Intent intent = new Intent(getActivity(), HttpService.class);
            intent.putExtra("EXTRA_STATUS_RECEIVER", state.searchFriendsReceiver);
            intent.putExtra("EXTRA_HTTP_COMMAND", new GetFriendsByKeywordCommand(getActivity(), text));
            getActivity().startService(intent);
        }
    }

    /**
     * Converts the server users to FriendUserData and shows them as type-5 rows.
     */
    public void afterSearchFriends(ArrayList<CannonballUserData> cannonballUserDatas) {
        state.contactsType = 5;
        changeFriendsAdapterData(CannonballUserData.toFriendUserDataList(cannonballUserDatas));
        setContentVisibility(CONTENT_VISIBLE);
    }

    /**
     * Switches to the streams tab. Text shorter than 3 chars shows the categories and the sorted
     * followed streams from local state. Longer text keeps the current list visible and starts a
     * server search whose reply reaches SearchStreamsReceiver.
     */
    public void searchStreams(String text) {
        cancelSearch();
        if (text.length() < MINIMUM_SEARCH_TOKEN_LENGTH) {
            selectedTab = TAB_STREAMS;
            Collections.sort(state.friendsData.streamsList);
            streamsListView.setAdapter(streamsAdapter);
            streamsAdapter.updateCategoriesAddedStreams(state.categories, state.friendsData.streamsList);
            setContentVisibility(CONTENT_VISIBLE);
        } else {
            selectedTab = TAB_STREAMS;
            setContentVisibility(CONTENT_VISIBLE);
            cancelSearch();
            Intent intent = new Intent(getActivity(), HttpService.class);
            intent.putExtra("EXTRA_STATUS_RECEIVER", state.searchStreamsReceiver);
            intent.putExtra("EXTRA_HTTP_COMMAND", new GetStreamsFromServerCommand(getActivity(), text, false));
            getActivity().startService(intent);
        }
    }

    /**
     * Rebinds the adapter, then replaces its rows with the search results through updateStreams.
     */
    public void afterSearchStreams(ArrayList<FriendUserData> streams) {
        streamsListView.setAdapter(streamsAdapter);
        streamsAdapter.updateStreams(streams);
    }

    /**
     * The intent names only the service class and no request, so the stop applies to HttpService
     * as a whole.
     */
    private void cancelSearch() {
        Intent intent = new Intent(getActivity(), HttpService.class);
        getActivity().stopService(intent);
    }

    /**
     * Finds the removed user in the cannonball friend list by uuid and deletes its database row.
     * External users are then dropped from the streams list and adapter, others from the friend
     * list with a refreshed friends adapter. The break right after the removal ends the for-each
     * loop before it steps over a list that has just changed; a uuid that is not found changes
     * nothing.
     */
    private void removeFriendAfterAdd(String uuid) {
        for (FriendUserData contact : state.friendsData.cannonballFriendList) {
            if (contact.getUuid().equals(uuid)) {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                try {
                    FriendsUserDao dao = databaseHelper.getFriendsUserDao();
                    dao.delete(dao.queryBuilder().where().eq("uuid", contact.getUuid()).queryForFirst());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (contact.getIsExternal()) {
                    state.friendsData.streamsList.remove(contact);
                    removeStreamFromAdapter(contact);
                } else {
                    state.friendsData.cannonballFriendList.remove(contact);
                    changeFriendsAdapterData(state.friendsData.cannonballFriendList);
                }
                break;
            }
        }
    }

    /**
     * Same cleanup as removeFriendAfterAdd, but searching the streams list. It always ends by
     * moving to the streams tab through removeStreamFromAdapter.
     */
    private void afterRemoveStream(String uuid) {
        for (FriendUserData contact : state.friendsData.streamsList) {
            if (contact.getUuid().equals(uuid)) {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                try {
                    FriendsUserDao dao = databaseHelper.getFriendsUserDao();
                    dao.delete(dao.queryBuilder().where().eq("uuid", contact.getUuid()).queryForFirst());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                state.friendsData.streamsList.remove(contact);
                removeStreamFromAdapter(contact);
                break;
            }
        }
    }

    /**
     * Handles friend-list replies. Code 2 carries a FriendsData under EXTRA_RESULT; code 1 reports
     * EXTRA_ERROR_CODE and hides all content. There is no case for code 0, so callers show the
     * spinner themselves before the request.
     */
    private class LoadFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 2:
                    FriendsData data = (FriendsData) resultData.getSerializable("EXTRA_RESULT");
                    onFriendsLoaded(data);
                    // Repeated here so the list comes back even when onFriendsLoaded takes its
                    // toast branch and skips its own visibility call.
                    setContentVisibility(CONTENT_VISIBLE);
                    break;
                case 1:
                    if (resultData != null) {
                        TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    }
                    if (mDialogFriends.isShowing()) {
                        mDialogFriends.dismiss();
                    }
                    setContentVisibility(CONTENT_INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches browse events off the main thread. Being an inner class, it updates the enclosing
     * fragment's fields, while its fragment field only acts as a switch that attach and detach
     * turn on and off.
     */
    private class LoadBrowseAsyncTasks extends AsyncTask<Void, Void, Message> {

        private DiscoverFragment fragment;

        public LoadBrowseAsyncTasks(DiscoverFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            setContentVisibility(CONTENT_LOADING);
            super.onPreExecute();
        }

        @Override
        protected Message doInBackground(Void... params) {
            Message message = new Message();
            try {
                message.obj = new GetBrowseEventsCommand(getActivity()).execute(null);
                message.what = 0;
            } catch (AuthenticationException e) {
                message.what = 1;
                message.obj = e.getMessage();
            } catch (Exception e) {
                message.what = 2;
                message.obj = e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message message) {
            super.onPostExecute(message);
            // While detached the result is dropped, not queued, so a browse load that finishes
            // during a pause never reaches the grid.
            if (fragment != null) {
                switch (message.what) {
                    case 0:
                        // Unchecked cast; it relies on GetBrowseEventsCommand returning an
                        // ArrayList of EventData. The adapter is refilled from the new list so
                        // grid positions keep matching state.browseEvents.
                        state.browseEvents = (ArrayList<EventData>) message.obj;
                        browseAdapter.clear();
                        browseAdapter.addAll(state.browseEvents);
                        setContentVisibility(CONTENT_VISIBLE);
                        break;
                    default:
                        // Passes the whole Message, code and text, to TransportErrorUtil for both
                        // failure codes.
                        TransportErrorUtil.processError(message, fragment.getActivity());
                        break;
                }
            }
        }

        public void attach(DiscoverFragment fragment) {
            this.fragment = fragment;
        }

        public void detach() {
            this.fragment = null;
        }

    }

    /**
     * Handles trending replies. Code 0 shows the spinner. Code 2 replaces the stored list and
     * refills the adapter through clear and addAll. Code 1 reports the error and hides all
     * content.
     */
    private class LoadTrendingStreamsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    setContentVisibility(CONTENT_LOADING);
                    break;
                case 2:
                    state.trendingStreams = (ArrayList<FriendUserData>) resultData.getSerializable("EXTRA_RESULT");
                    trendingAdapter.clear();
                    trendingAdapter.addAll(state.trendingStreams);
                    setContentVisibility(CONTENT_VISIBLE);
                    break;
                case 1:
                    if (resultData != null) {
                        TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    }
                    setContentVisibility(CONTENT_INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles unfollow replies. Code 0 shows the blocking dialog. Code 2 cleans up local lists and
     * the database, choosing the stream or friend path by the recorded user's isExternal flag.
     * Code 1 reports the error and closes the dialog.
     */
    public class RemoveFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    mDialogFriends.show();
                    break;
                case 2:
                    // Relies on the confirm dialogs having set selectedUserForRemove for this
                    // request. For example, an external user goes to afterRemoveStream, which
                    // searches streamsList.
                    if (state.selectedUserForRemove.getIsExternal()) {
                        afterRemoveStream(state.selectedUserForRemove.getUuid());
                    } else {
                        removeFriendAfterAdd(state.selectedUserForRemove.getUuid());
                    }
                    if (mDialogFriends.isShowing()) {
                        mDialogFriends.dismiss();
                    }
                    break;
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    if (mDialogFriends.isShowing()) {
                        mDialogFriends.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only drives the dialog. The rows and icons were already updated by the click listeners
     * before this reply.
     */
    private class AddFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    mDialogFriends.show();
                    break;
                case 2:
                    if (mDialogFriends.isShowing()) {
                        mDialogFriends.dismiss();
                    }
                    break;
                case 1:
                    if (mDialogFriends.isShowing()) {
                        mDialogFriends.dismiss();
                    }
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts only to code 1. It shows an "already been invited" message with the stored name, then
     * clears the name and state.friend. Other codes are ignored.
     */
    private class InviteFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            UserInvitationData data = (UserInvitationData) resultData.getSerializable("EXTRA_RESULT");
            switch (resultCode) {
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), state.invitedFriendName + " has already been invited.", getActivity());
                    state.invitedFriendName = "";
                    state.friend = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles keyword friend search replies. Code 0 shows the spinner, code 2 loads the found
     * users as type-5 rows, and code 1 reports the error and hides all content.
     */
    private class SearchFriendsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    setContentVisibility(CONTENT_LOADING);
                    break;
                case 2:
                    setContentVisibility(CONTENT_VISIBLE);
                    ArrayList<CannonballUserData> cannonballUserDatas = (ArrayList<CannonballUserData>) resultData.getSerializable("EXTRA_RESULT");
                    afterSearchFriends(cannonballUserDatas);
                    break;
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    setContentVisibility(CONTENT_INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles stream search replies with the same codes: spinner on 0, results into the streams
     * adapter on 2, error and hidden content on 1.
     */
    private class SearchStreamsReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    setContentVisibility(CONTENT_LOADING);
                    break;
                case 2:
                    setContentVisibility(CONTENT_VISIBLE);
                    ArrayList<FriendUserData> streams = (ArrayList<FriendUserData>) resultData.getSerializable("EXTRA_RESULT");
                    afterSearchStreams(streams);
                    break;
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getActivity());
                    setContentVisibility(CONTENT_INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static nested class, so it holds no implicit fragment reference. A fragment reaches the
     * receivers and the task only through attach, and detach cuts that link again.
     */
    private static class ContactPickerFragmentState {
        public DetachableResultReceiver loadFriendsReceiver;
        public DetachableResultReceiver loadTrendingStreamsReceiver;
        public DetachableResultReceiver removeFriendReceiver;
        public DetachableResultReceiver addFriendsReceiver;
        public DetachableResultReceiver inviteFriendsReceiver;
        public DetachableResultReceiver searchFriendsReceiver;
        public DetachableResultReceiver searchStreamsReceiver;
        public FriendsData friendsData;
        public FriendUserData friend;
        /**
         * Friends-tab mode read by toggleContactsType and initAdapters. The values used are 1, 2,
         * 3, 5 and 6, and the initial 0 falls to the default branches.
         */
        public int contactsType;
        String invitedFriendName;
        public LoadBrowseAsyncTasks loadBrowseAsyncTasks;
        /**
         * Set by the unfollow confirmation before RemoveFriendsReceiver runs, and read there to
         * choose the cleanup path.
         */
        public FriendUserData selectedUserForRemove;
        private ArrayList<EventData> browseEvents;
        private ArrayList<StreamCategory> categories;
        private ArrayList<FriendUserData> trendingStreams;

        public ContactPickerFragmentState() {
            // One Handler shared by all receivers, tied to the thread that builds the state.
            // initState runs on the main thread, so replies can touch views directly.
            Handler handler = new Handler();
            this.browseEvents = new ArrayList<EventData>();
            this.trendingStreams = new ArrayList<FriendUserData>();
            this.loadFriendsReceiver = new DetachableResultReceiver(handler);
            this.loadTrendingStreamsReceiver = new DetachableResultReceiver(handler);
            this.removeFriendReceiver = new DetachableResultReceiver(handler);
            this.addFriendsReceiver = new DetachableResultReceiver(handler);
            this.inviteFriendsReceiver = new DetachableResultReceiver(handler);
            this.searchFriendsReceiver = new DetachableResultReceiver(handler);
            this.searchStreamsReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Creates new receiver objects bound to the given fragment on every call, replacing any
         * earlier ones, and reattaches the running browse task if there is one.
         */
        public void attach(DiscoverFragment fragment) {

            this.loadFriendsReceiver.setReceiver(fragment.new LoadFriendsReceiver());
            this.loadTrendingStreamsReceiver.setReceiver(fragment.new LoadTrendingStreamsReceiver());
            this.removeFriendReceiver.setReceiver(fragment.new RemoveFriendsReceiver());
            this.addFriendsReceiver.setReceiver(fragment.new AddFriendsReceiver());
            this.inviteFriendsReceiver.setReceiver(fragment.new InviteFriendsReceiver());
            this.searchFriendsReceiver.setReceiver(fragment.new SearchFriendsReceiver());
            this.searchStreamsReceiver.setReceiver(fragment.new SearchStreamsReceiver());
            if (loadBrowseAsyncTasks != null) {
                loadBrowseAsyncTasks.attach(fragment);
            }
        }

        /**
         * Clears every receiver and detaches the browse task. The receiver objects themselves are
         * kept, so requests already started with them stay valid for the next attach.
         */
        public void detach() {
            this.loadFriendsReceiver.clearReceiver();
            this.loadTrendingStreamsReceiver.clearReceiver();
            this.removeFriendReceiver.clearReceiver();
            this.addFriendsReceiver.clearReceiver();
            this.inviteFriendsReceiver.clearReceiver();
            this.searchFriendsReceiver.clearReceiver();
            this.searchStreamsReceiver.clearReceiver();
            if (loadBrowseAsyncTasks != null) {
                loadBrowseAsyncTasks.detach();
            }
        }
    }
}
