/*
 * Keeps the event filter settings (four flags, a radius and search text) and shows them in an
 * EventsFilterView. Edits made in the view are relayed unchanged to the host activity, which
 * onAttach requires to implement all three listener interfaces. The host pushes settings back with
 * setFlags and supplies events with setEvents; the events are grouped into SocialMonth entries
 * kept in State and handed to the view. Both methods use the view and State, so they must come
 * after onCreateView and onStart.
 */
package com.ixvefen.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.util.EventsConverter;
import com.ixvefen.widget.EventsFilterView;

import java.util.ArrayList;

public class NewFilterFragment extends Fragment implements EventsFilterView.RadiusChangeCallback, EventsFilterView.FlagsChangeCallback, EventsFilterView.TextChangeCallback {

    private State state;

    private View view;

    private EventsFilterView placesFilter;

    private boolean mFlagMyEvents;
    private boolean mFlagFriends;
    private boolean mFlagInvitation;
    private boolean mFlagCalendar;
    private int mRadius;
    private String mSearchText;

    /**
     * Set by setFlags. While it is false, each onCreateView resets the fields to their defaults:
     * all four flags on, empty search text and radius 100.
     */
    private boolean flagsSetted = false;

    //callback with new events
    public interface RefreshEventsListener {
        public void refreshEvents(ArrayList<EventData> events);
    }

    //callback with new filter text
    public interface TextChangedListener {
        public void textChanged(String newText);
    }

    //callback with new filter flags
    public interface FlagsChangedListener {
        public void flagsChanged(boolean flagMyEvents, boolean flagFriends, boolean flagInvation, boolean flagCalendar);
    }

    //callback with new filter radius
    public interface RadiusChangedListener {
        public void radiusChanged(int radiusProgress);
    }

    private TextChangedListener textChangedCallback;
    private FlagsChangedListener flagsChangedCallback;
    private RadiusChangedListener radiusChangedCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement all three listener interfaces; otherwise the rethrown
        // exception carries only the activity's toString as its message.
        try {
            radiusChangedCallback = (RadiusChangedListener) activity;
            flagsChangedCallback = (FlagsChangedListener) activity;
            textChangedCallback = (TextChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // A new State is made on every start, so months from an earlier setEvents are dropped
        // until setEvents is called again.
        state = new State();
        state.attach(this);


        if(state.months.size() == 0){
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.activity_filter_fragment, null);
        } catch (InflateException e) {
            // If inflation fails, the old view, or null on a first call, is returned without
            // rebinding placesFilter or its callbacks.
            return view;
        }

        placesFilter = (EventsFilterView) view.findViewById(R.id.places_filter);
        placesFilter.setRadiusCallback(this);
        placesFilter.setTextFilterCallback(this);
        placesFilter.setFlagsCallback(this);

        if(!flagsSetted){
            mFlagMyEvents = true;
            mFlagFriends = true;
            mFlagInvitation = true;
            mFlagCalendar = true;

            mSearchText = "";
            mRadius = 100;
        }

        placesFilter.setMyEventsChecked(mFlagMyEvents);
        placesFilter.setFriendsEventsChecked(mFlagFriends);
        placesFilter.setStreamEventsChecked(mFlagInvitation);
        placesFilter.setCalendarEventsChecked(mFlagCalendar);

        placesFilter.setSearchEditText(mSearchText);
        placesFilter.setRadius(mRadius);

        return view;
    }

    /**
     * Needs onCreateView to have run, because it writes to placesFilter first. The stored copies
     * let a recreated view show these values instead of the defaults.
     */
    public void setFlags(boolean flagMyEvents, boolean flagFriendsEvents, boolean flagInvationEvents, boolean flagCalendarEvents, int radius, String searchText){
        placesFilter.setMyEventsChecked(flagMyEvents);
        placesFilter.setFriendsEventsChecked(flagFriendsEvents);
        placesFilter.setStreamEventsChecked(flagInvationEvents);
        placesFilter.setCalendarEventsChecked(flagCalendarEvents);
        placesFilter.setSearchEditText(searchText);
        placesFilter.setRadius(radius);

        mFlagMyEvents = flagMyEvents;
        mFlagFriends = flagFriendsEvents;
        mFlagInvitation = flagInvationEvents;
        mFlagCalendar = flagCalendarEvents;
        mRadius = radius;
        mSearchText = searchText;
        flagsSetted = true;
    }

    public void setEvents(ArrayList<EventData> events){
        // Needs both onStart (for state) and onCreateView (for placesFilter). The converted months
        // replace the stored list and are then pushed to the view.
        state.months = EventsConverter.eventsToSocialMonths(events);
        placesFilter.setMonths(state.months);
    }


    /**
     * The three overrides below only relay the view's callbacks to the activity. None of them
     * updates the stored fields, which change only through setFlags.
     */
    @Override
    public void textChanged(String newText) {
        textChangedCallback.textChanged(newText);
    }

    @Override
    public void flagsChanged(boolean flagMyEvents, boolean flagFriendsEvents, boolean flagInvationEvents, boolean flagCalendarEvents) {
        flagsChangedCallback.flagsChanged(flagMyEvents, flagFriendsEvents, flagInvationEvents, flagCalendarEvents);
    }

    @Override
    public void radiusChanged(int radiusProgress) {
        radiusChangedCallback.radiusChanged(radiusProgress);
    }

    class State {

        public boolean loading = false;
        private ArrayList<SocialMonth> months;
        public String textFilter = "";

        public State() {
            months = new ArrayList<SocialMonth>();
        }



        public void attach(NewFilterFragment fragment) {
        }
        public void detach() {
        }
    }

}
