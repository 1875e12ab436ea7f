/*
 * Lists an event's attending members and its invited users as one two-section list, and opens a
 * user's profile when an entry is tapped. Both lists come from the intent on first launch or from
 * the saved state after recreation, and are written back in onSaveInstanceState. The attending
 * section is derived from the member list by CannonballUserData.usersAttendingEvent, so only the
 * members it returns appear there.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvefen.adapter.EventViewMembersAdapter;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.widget.NewPlanActionBar;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class EventMembersActivity extends Activity {

    private static final String STATE_MEMBERS_LIST = "STATE_MEMBERS_LIST";
    private static final String STATE_INVITES_LIST = "STATE_INVITES_LIST";

    public static final String EXTRA_MEMBERS_LIST = "EXTRA_MEMBERS_LIST";
    public final static String EXTRA_INVITES_LIST = "EXTRA_INVITES_LIST";
    protected final static String TAG = EventMembersActivity.class.getSimpleName();

    private NewPlanActionBar actionBar;
    private ListView membersListView;
    private TextView emptyText;

    private EventViewMembersAdapter adapter;

    private ActivityState state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_members);
        state = new ActivityState();

        // Saved state takes priority over the intent, so a recreated screen shows the lists it had
        // before.
        if (savedInstanceState != null) {
            state.membersList = (List<CannonballUserData>) savedInstanceState
                    .getSerializable(STATE_MEMBERS_LIST);
            state.invitedList = (List<FriendUserData>) savedInstanceState
                    .getSerializable(STATE_INVITES_LIST);

        } else {
            state.membersList = (List<CannonballUserData>) getIntent()
                    .getSerializableExtra(EXTRA_MEMBERS_LIST);
            state.invitedList = (List<FriendUserData>) getIntent().getSerializableExtra(
                    EXTRA_INVITES_LIST);
            // The members extra must be present, since sorting a null list throws. Sorting happens
            // only on first launch; a restored list is the one saved after this sort, so it keeps
            // that order.
            Collections.sort(state.membersList);
        }
        findViews();
        setData();
        initListeners();
    }

    private void findViews() {
        actionBar = (NewPlanActionBar) findViewById(R.id.event_members_action_bar);
        membersListView = (ListView) findViewById(R.id.event_members_list);
        emptyText = (TextView) findViewById(R.id.event_members_empty_text);
    }

    private void setData() {
        actionBar.setTitle(getString(R.string.event_members_action_bar_title));
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        // The adapter gets the attending subset as its first section and the invited list as its
        // second, with the section titles set just below.
        adapter = new EventViewMembersAdapter(this, CannonballUserData.usersAttendingEvent(
                state.membersList), state.invitedList, 0);
        adapter.setFirstTitleRes(R.string.event_view_members_attending_title);
        adapter.setSecondTitleRes(R.string.event_view_members_invited_title);
        membersListView.setAdapter(adapter);
        // The empty text is shown only when the adapter has no items.
        membersListView.setEmptyView(emptyText);
    }

    private void initListeners() {
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter.setOnItemClickListener(new EventViewMembersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, FriendUserData item) {
                List<FriendUserData> attending = CannonballUserData.usersAttendingEvent(
                        state.membersList);
                // Positions from the attending count onward use the adapter's item. Lower positions
                // open the member with the item's uuid. For example, with 3 attending members,
                // positions 0 to 2 come from membersList.
                if (position > attending.size() - 1) {
                    startProfileUserActivity(item);
                } else {
                    // Members are matched by uuid and the first match opens; if no member matches,
                    // nothing opens.
                    for (CannonballUserData member : state.membersList) {
                        if (item.getUuid().equals(member.getUuid())) {
                            startProfileUserActivity(member);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * The overload is picked by the argument's static type: a member from membersList opens
     * through this one, an adapter item through the next. Both send the user as EXTRA_USER with
     * IS_ACTIVITY set to true.
     */
    private void startProfileUserActivity(CannonballUserData user) {
        Intent intent = new Intent(this, ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", user);
        intent.putExtra("IS_ACTIVITY", true);
        startActivity(intent);
    }

    private void startProfileUserActivity(FriendUserData user) {
        Intent intent = new Intent(this, ProfileUserActivity.class);
        intent.putExtra("EXTRA_USER", user);
        intent.putExtra("IS_ACTIVITY", true);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These casts need both lists to be Serializable list types; a null list is saved as null.
        outState.putSerializable(STATE_MEMBERS_LIST, (Serializable) state.membersList);
        outState.putSerializable(STATE_INVITES_LIST, (Serializable) state.invitedList);
    }

    /**
     * Holds the two lists between creation and saving; a new one is made on every onCreate.
     */
    private class ActivityState {
        public List<CannonballUserData> membersList;
        public List<FriendUserData> invitedList;
    }
}
