/*
 * Lists venues near the device's last known GPS fix, filtered by a search query, beside a child
 * map fragment, and either returns the tapped venue to the caller or starts check-in with it. Each
 * search goes through startService, which builds a GetVenuesCheckInCommand and hands it to
 * HttpService with the receiver held in FragmentState. PlaceSearchResultRereceiver toggles the
 * progress bar and, on code 2, replaces showLocationList, which the adapter and map both read.
 * onCreate runs an empty-query search and restores the last shown venues into locationList, and
 * setData later copies them into the shown list so they appear before new results arrive.
 */
package com.ixvefen.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.App;
import com.ixvefen.CheckInActivity;
import com.ixvefen.LocationEditActivity;
import com.ixvefen.R;
import com.ixvefen.adapter.AddEventWherePlaceAdapter;
import com.ixvefen.data.LocationData;
import com.ixvefen.map.MapFragment;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetVenuesCheckInCommand;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VenueListWithSearchFragment extends Fragment implements LocationListener {

	private ProgressBar progressBar;
	private EditText whereEditText;
	private ListView placesListView;
	private ViewGroup fragmentContainer;
	private MapFragment fragment;
	private RelativeLayout addVenueFooter;
	private AddEventWherePlaceAdapter locationAdapter;

	/**
	 * Read from the START_ON_RESULT extra in onActivityCreated; true makes a tap return the venue
	 * instead of opening CheckInActivity.
	 */
	private boolean startMode = false;
	/**
	 * Ensures only the first map location fix moves the camera.
	 */
	private boolean isFirstCoordinates = true;

	//State
	private FragmentState state;
	
	/** Getting the location currently */
	private LocationManager locationManager;
	public static final String TAG = VenueListWithSearchFragment.class
			.getSimpleName();

	/**
	 * Key under which showLocationList is saved and from which locationList is restored.
	 */
	private static final String STATE_LOCATION_LIST = "STATE_LOCATION_LIST";

	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final int ACTION_CHECK_IN = 1;
	public static final int ACTION_SELECT_PLACE = 2;
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Init the state
		state = new FragmentState();
		state.attach(this);
		
		// startService clears locationList, so the restore below must run after it or the restored
		// venues would be wiped.
		startService("");
		
		if (savedInstanceState != null) {
			// Unchecked cast; the bundle holds the ArrayList written by onSaveInstanceState.
			state.locationList.addAll((ArrayList<LocationData>) savedInstanceState
					.getSerializable(STATE_LOCATION_LIST));
		}
	}

	@Override
	public void onStart() {
		 super.onStart();
		 // locationManager is assigned by startService during onCreate; updates are requested at
		 // most every 60000 ms or 10 m of movement.
		 if (locationManager != null) {
			 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					 60000, 10, this);
		 }
	}

	@Override
	public void onStop() {
		if (locationManager != null) {
			// Unregisters the listener that onStart and startService registered.
			locationManager.removeUpdates(this);
		}
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The retained instance keeps the state and its receiver across activity recreation.
        setRetainInstance(true);

        //Init start mode
        final Bundle extras = getActivity().getIntent().getExtras();
        if(extras != null)
        {
			// getBoolean yields false when the extra is absent, so the default is the check-in
			// path.
			startMode = extras.getBoolean("START_ON_RESULT");
        }
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// showLocationList is an ArrayList, which is Serializable, so it fits in the bundle.
		outState.putSerializable(STATE_LOCATION_LIST, state.showLocationList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.venue_list_with_search_fragment,
				container, false);

		// A list-item layout reused as the add-venue row; initFooterView rewrites its contents.
		addVenueFooter = (RelativeLayout) inflater.inflate(
				R.layout.checkin_list_item, null);
		findViews(root);
		setData();
		initListeners();
		return root;
	}

	private void findViews(View root) {
		whereEditText = (EditText) root.findViewById(R.id.venue_list_search_edittext);
		placesListView = (ListView) root.findViewById(R.id.venue_list_listview);
		progressBar = (ProgressBar) root.findViewById(R.id.venue_list_progressbar);
		fragmentContainer = (ViewGroup) root.findViewById(R.id.venue_list_fragment_container);
		
		// initListeners registers on this map fragment, so the layout must contain venue_list_map.
		fragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.venue_list_map);
		}

	private void setData() {
		// The footer is added before setAdapter, which older platform versions require.
		placesListView.addFooterView(addVenueFooter);
		locationAdapter = new AddEventWherePlaceAdapter(getActivity(),
				state.showLocationList);
		placesListView.setAdapter(locationAdapter);
		// The adapter shares showLocationList, so copying the restored venues here puts them on
		// screen.
		state.showLocationList.addAll(state.locationList);
		initFooterView();
	}

	private void initListeners() {
        // Return the picked place or start check-in with it
		placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both branches pass the tapped venue under EXTRA_LOCATION and finish the host
				// activity; only the destination differs.
				if (startMode) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_LOCATION, (Serializable) locationAdapter.getItem(position));
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else {

					Intent intent = new Intent(getActivity(), CheckInActivity.class);
					intent.putExtra(EXTRA_LOCATION, (Serializable) locationAdapter.getItem(position));
					startActivity(intent);
					getActivity().finish();
				}

			}

		});

		// End editing and search
		whereEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				// Only the search action is consumed; other actions return false so default
				// handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(whereEditText.getText().toString());
					handled = true;
				}

				return handled;
			}
		});

		// Start add venue activity
		addVenueFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocationEditActivity.startForResult(getActivity(), 3);
			}
		});
		
		//First find of coordinate 
		fragment.setOnLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			
			@Override
			public void onMyLocationChange(Location loc) {
				//Set first coordinates if have
				if(isFirstCoordinates)
				{
					// The flag is cleared first so later fixes leave the camera alone; zoom level
					// 15 is applied on the first fix.
					isFirstCoordinates = false;
					LatLng coords = new LatLng(loc.getLatitude(), loc.getLongitude());
					fragment.moveCamera(coords, 15.0f);
				}
				
			}
		});
	}

	public void setSearchHint(String hint) {
		whereEditText.setHint(hint);
	}

	/**
	 * Same path as pressing search on the keyboard, reading the current text field.
	 */
	public void search() {
		startService(whereEditText.getText().toString());
	}

	protected void search(String searchQuery) {
		startService(searchQuery);
	}

	/**
	 * Clears locationList, registers for GPS updates and reads the last GPS fix, then sends the
	 * query, coordinates and the feed_radius setting (default 1.0) to HttpService.
	 */
	private void startService(String searchQuery) {
		// clear list before start
		state.locationList.clear();
		// Getting Current Location
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				60000, 10, this);
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		Location fakeLocation = new Location("fakeLocation");

		// creates an intent for make a request
		final Intent intent = new Intent(getActivity(), HttpService.class);
		float radius = App.getAppSettings().getFloat("feed_radius", 1.0f);
	    final GetVenuesCheckInCommand command;
		// Both coordinates must be non-zero: a fix at latitude 48.2, longitude 0.0 takes the else
		// branch.
		if (loc != null
				&& (loc.getLatitude()!=0 && loc.getLongitude() !=0)) {
			command = new GetVenuesCheckInCommand(
					getActivity(), loc.getLatitude(), loc.getLongitude(), radius, searchQuery);
		} else {
			command = new GetVenuesCheckInCommand(
					getActivity(), fakeLocation.getLatitude(), fakeLocation.getLongitude(), radius, searchQuery);
		}
		
		intent.putExtra("EXTRA_HTTP_COMMAND", command);
		intent.putExtra("EXTRA_STATUS_RECEIVER", state.placesSearchReceiver);
		getActivity().startService(intent);
	}

	/**
	 * Turns the reused list item into the add-venue row: shows the add-venue view, hides the image
	 * and sets both text lines.
	 */
	private void initFooterView() {
		addVenueFooter.findViewById(R.id.select_place_item_add_venue).setVisibility(
				View.VISIBLE);
		addVenueFooter.findViewById(R.id.select_place_item_imageview).setVisibility(View.GONE);
		((TextView) addVenueFooter.findViewById(R.id.select_place_item_textview_main))
				.setText(getString(R.string.checkin_add_venue_text));
		((TextView) addVenueFooter.findViewById(R.id.select_place_item_textview_sub))
				.setText(getString(R.string.checkin_add_venue_text_below));
	}

	/**
	 * locationList holds the restored venues. showLocationList backs both the adapter
	 * and the map markers.
	 */
	private class FragmentState {

		/**
		 * Holds venues restored from saved state; cleared at the start of every search.
		 */
		public ArrayList<LocationData> locationList;
		public ArrayList<LocationData> showLocationList;
		public DetachableResultReceiver placesSearchReceiver;

		/**
		 * State initialisation
		 */
		public FragmentState() {
			locationList = new ArrayList<LocationData>();
			showLocationList = new ArrayList<LocationData>();
			placesSearchReceiver = new DetachableResultReceiver(new Handler());
		}

		public void attach(VenueListWithSearchFragment venueListWithSearchFragment) {
			placesSearchReceiver.setReceiver(venueListWithSearchFragment.new PlaceSearchResultRereceiver());
		}
		
		
	}

	/**
	 * Code 0 hides content behind the progress bar, code 1 reports the error and restores content,
	 * code 2 loads EXTRA_RESULT and restores content.
	 */
	private class PlaceSearchResultRereceiver implements  DetachableResultReceiver.Receiver {
	       
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
            case 0: {
                setContentVisibility(false);
                break;
            }
            case 1: {
                //fetching code error
                if(getActivity() != null) {
                    final int errorCode = resultData.getInt("EXTRA_ERROR_CODE");
                    TransportErrorUtil.processError(errorCode, getActivity());
                }
                //stop progress view
                setContentVisibility(true);
                break;
            }
            case 2: {
                //replace progress view with data
                updateLocationsList((List<LocationData>) resultData.getSerializable("EXTRA_RESULT"));
                //stop progress view
                setContentVisibility(true);
                break;
            }
            default:
            }
        }
    }

	
	/**
	 * true shows the list and map container and hides the progress bar; false does the reverse.
	 */
	private void setContentVisibility(boolean visibility) {
		progressBar.setVisibility(visibility ? View.GONE : View.VISIBLE);
		placesListView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		fragmentContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * A null result keeps the previous venues but still notifies the adapter; clear plus addAll
	 * keeps the list instance shared with the adapter and map.
	 */
	private void updateLocationsList(List<LocationData> serializable) {
		if (serializable != null) {
			state.showLocationList.clear();
			state.showLocationList.addAll(serializable);
			fragment.setLocationDataList(state.showLocationList);
		}
		locationAdapter.notifyDataSetChanged();
	}

	/**
	 * Location callbacks do nothing; startService reads the position through getLastKnownLocation
	 * instead.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
