/*
 * A tab screen that loads challenge events for the next 30 days and lists them, opening an event's
 * detail screen on tap. onCreateView sets up the action bar and list listener, creates a State
 * with one result receiver, and sends the request; the receiver stores the list and rebuilds the
 * adapter. onDestroyView detaches the receiver, so results that arrive later are not applied to
 * old views.
 */
package com.ixvefen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvefen.EventViewActivity;
import com.ixvefen.R;
import com.ixvefen.adapter.ChallengesAdapter;
import com.ixvefen.data.EventData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetChallengePlansCommand;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;

public class ChallengesFragment extends Fragment {

	private NewPlanActionBar mActionBar;
	private ListView mChallengesList;
	private ChallengesAdapter mAdapter;
	private View mChallengesEmpty;
	
	private State state;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_challenges, container, false);
		
        // Views are looked up before initViews and initListeners use them.
        mActionBar = (NewPlanActionBar) view.findViewById(R.id.action_bar);
        mChallengesList = (ListView) view.findViewById(R.id.challenges_list);
        mChallengesEmpty = view.findViewById(R.id.challenge_empty);
        
        initViews();
        
		initListeners();
		
		state = new State();
		// The receiver is attached before the request is sent so the result has somewhere to go.
		state.attach(this);
		
		loadChallenges();
		
		return view;
    }

    @Override
    public void onDestroyView() {
        state.detach();
        super.onDestroyView();
    }
	
	private void initViews() {
		mActionBar.setTitle("Challenges");
		mActionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);

		// Both action-bar buttons are hidden, leaving only the title.
		mActionBar.hideLeftButton();
		mActionBar.hideRightButton();

	}

	private void initListeners() {
		mChallengesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes state.eventsList directly, which works because the adapter is
				// built from that same list in setData.
				EventData event = state.eventsList.get(position);
				
				final Intent intent = new Intent(getActivity(), EventViewActivity.class);
				intent.putExtra("EXTRA_EVENT_DATA", event);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}
		});
	}
	
	private void setData() {
		// A new adapter is built on each load. The empty view shows only for an empty list.
		mChallengesEmpty.setVisibility(state.eventsList.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter = new ChallengesAdapter(getActivity(), state.eventsList);
		mChallengesList.setAdapter(mAdapter);
	}
	
	//Load Challenged
	private void loadChallenges() {
        // Times are in seconds and the window is 30 days; unlike the popup, latitude and longitude
        // are always 0 here.
        long startTime = System.currentTimeMillis() / 1000;
        long endTime = startTime + 2592000; // + 30 days

        double lat = 0;
        double lng = 0;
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
				// An empty list is still applied so the empty view appears; a null result keeps
				// whatever list was shown before.
				if (eventsList != null) {
					state.eventsList = eventsList;
					setData();
				}
				
				break;
			}
		}
	}
	
	/**
	 * Static holder for the event list and the receiver; attach binds the receiver to a fragment
	 * and detach unbinds it.
	 */
	private static class State {
		
		public ArrayList<EventData> eventsList;
		
		public DetachableResultReceiver loadChallengeReceiver;
		
		public State() {
			
			// The Handler is tied to the thread that builds State, so results are posted back to
			// that thread.
			Handler mHandler = new Handler();
			loadChallengeReceiver = new DetachableResultReceiver(mHandler);
			
		}
		public void attach(ChallengesFragment mFragment) {
			loadChallengeReceiver.setReceiver(mFragment.new LoadChallengeReceiver());
			
		}
		public void detach() {
			loadChallengeReceiver.clearReceiver();
		}
		
	}
    
}
