/*
 * Lets the user pick where a plan happens on a map and returns the updated EventData to the
 * caller. Camera moves of more than 500 metres, and edits to the search text, ask NewVenueHandler
 * for nearby venues. When that search completes, the map is refilled and a Foursquare venue search
 * runs around the last camera center. A search submitted from the keyboard goes through
 * HttpService, and its receiver fits the map to the hits. A known venue marker is stored in the
 * event directly, while a dropped or dragged pin is reverse geocoded and then either posted as a
 * new venue or opened in the edit screen.
 */
package com.ixvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FoursquareVenueData;
import com.ixvefen.data.LocationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.handler.NewVenueHandler;
import com.ixvefen.map.MapFragment;
import com.ixvefen.service.DBService;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetVenuesCheckInCommand;
import com.ixvefen.task.apiv2.PostVenuesCommand;
import com.ixvefen.util.GlobalHelper;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for select place.
 * 
 */
public class NewPlanWhereActivity extends AnalyticFragmentActivity implements LocationListener {

    /**
     * Request codes for the screens this activity starts and then handles in onActivityResult: 2
     * for the venue list, 1 for location edit, and 3 for adding a venue.
     */
    private static final int RESULT_SELECT_LOCATION = 2;
    public static final int RESULT_EDIT_LOCATION = 1;
    public static final int RESULT_ADD_VENUE = 3;
    /**
     * Title given to the user's movable pin; onMarkerClick compares against it to tell the pin
     * from venue markers.
     */
    private static final String DRAG_AND_DROP_TEXT = "Tap to Move Pin";
    /**
     * Shown before anything is chosen; the new-place button compares against it to decide whether
     * to prefill the edit screen.
     */
    private static final String SELECT_PLACE_TEXT = "Select place";
    public static final String NEW_LOCATION_TEXT = "New location";
    /**
     * Distance in metres the camera center must move before a new venue search runs; divided by 50
     * it also sets the 10 metre GPS update distance.
     */
    private static final float MIN_DISTANCE_TO_UPDATE = 500;
    private ImageButton newPlaceButton;
    private RelativeLayout placeNameLayout;
    private MapFragment mapFragment;
    private NewPlanActionBar actionBar;
    private EventData eventData;
    private State state;
    private NewVenueHandler venueHandler;
    private Button listButton;
    private Button locationButton;
    private ProgressBar progressBar;
    private ToggleButton addButton;
    /**
     * Last marker the user clicked; its title plus snippet is the key into the Foursquare hash.
     */
    private Marker selectedMatker;
    private String lastSearch = "";
    private LocationManager locationManager;
    /**
     * Lets only the first my-location fix move the camera, so later fixes don't pull the map away
     * from where the user panned.
     */
    private boolean isFirstCoordinates = true;
    /**
     * Center of the last camera search, compared against each new camera target;
     * searchByVenueHandler moves it to the new center.
     */
    private Location lastCameraLocation;
    private Geocoder geocoder;
    private EditText searchEditText;
    private TextView checkedPlaceTextView;
    /**
     * Reverse geocoded place for the movable pin; it is null until a geocode succeeds.
     */
    private LocationData jumpableMarkerData;
    private Marker jumpableMarker;
    /**
     * Kept so the pin can be put back on the map after the venue search clears all markers.
     */
    private MarkerOptions lastjumpubleMarkerOptions;
    /**
     * True while the geocoded pin is the current choice; doSelectFromList then posts a new venue
     * and the new-place button opens the edit screen with the pin's data.
     */
    private boolean isTapEvent = false;

    /**
     * Start for result
     * 
     * @param activity
     *            source activity
     */
    public static void startForResult(Activity activity, EventData eventData, Location location,
	    int requestCode) {
	// The event and the starting location travel as extras under the keys that onCreate reads
	// back.
	Intent intent = new Intent(activity, NewPlanWhereActivity.class);
	intent.putExtra("EXTRA_EVENT", eventData);
	intent.putExtra("EXTRA_LOCATION", location);
	activity.startActivityForResult(intent, requestCode);
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Reads the event, builds the views, and wires the listeners; the result receivers are
	// attached here and cleared in onDestroy.
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_new_plan_where);
	venueHandler = new NewVenueHandler(this);
	// State creates its receivers with a Handler on this thread, so service results are delivered
	// on the UI thread.
	state = new State();
	state.attach(this);

	Bundle extra = getIntent().getExtras();
	// Launch extras are preferred, and saved instance state is read only when the intent carries
	// no extras at all.
	if (extra != null) {
	    eventData = (EventData) extra.getSerializable("EXTRA_EVENT");
	} else if (savedInstanceState != null) {
	    eventData = (EventData) savedInstanceState.getSerializable("EXTRA_EVENT");
	}

	geocoder = new Geocoder(this, Locale.ENGLISH);
	initView();

	// The GPS prompt appears on every create, whether or not GPS is already on; the settings
	// request code 0 matches no case in onActivityResult, so coming back has no effect.
	new AlertDialog.Builder(this).setTitle("Enable GPS?")
	    .setMessage("Please switch your GPS on to get better results.")
	    .setPositiveButton(R.string.new_plan_gps_go_to_settings, new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
		}
	    }).setNegativeButton(R.string.new_plan_gps_continue, new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    
		}
	    }).show();
	
	// Listeners are wired only after initView, because every one of them refers to views found
	// there.
	initListener();

    }

    protected void onStart() {
	// Asks the GPS provider for updates at most every 60000 ms, or every 500/50 = 10 metres, until
	// onStop removes them.
	locationManager =
		(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

	// Register the listener with the Location Manager to receive location updates
	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000,
		MIN_DISTANCE_TO_UPDATE/50, this);
	super.onStart();
    }

    @Override
    protected void onStop() {
	// Stops the GPS updates requested in onStart, so the provider is held only while the activity
	// is visible.
	locationManager.removeUpdates(this);
	super.onStop();
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
	// Clears the receivers, so service results that arrive after destruction do not call into this
	// activity.
	state.detach();
	super.onDestroy();
    }

    /**
     * on activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Cancelled or failed results, and unknown request codes, fall through to the superclass with
	// nothing changed.
	if (resultCode == RESULT_OK) {
	    switch (requestCode) {
	    // Unlike the other two cases, this one passes the extra to setResultLocation without a
	    // null check.
	    case RESULT_EDIT_LOCATION:
		LocationData location = (LocationData) data.getSerializableExtra("LOCATION_DATA");
		setResultLocation(location);
		break;
	    case RESULT_SELECT_LOCATION:
		location = (LocationData) data.getSerializableExtra("EXTRA_LOCATION");
		if (location != null) {
		    setResultLocation(location);
		}
		break;
	    case RESULT_ADD_VENUE:
		location = (LocationData) data.getSerializableExtra("LOCATION_DATA");
		if (location != null) {
		    setResultLocation(location);
		}
		break;
	    }
	}

	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * set location and return result.
     * 
     * @param location
     *            location
     */
    private void setResultLocation(LocationData location) {
	eventData.setLocation(location);
	// The vid string must hold a decimal integer, or parseInt throws NumberFormatException before
	// any result is set.
	eventData.setVid(Integer.parseInt(location.getVid()));
	// The same extras as doSelectFromList and PostVenueReceiver, so the caller gets the event back
	// the same way on every path.
	Intent intent = new Intent();
	intent.putExtra("EXTRA_EVENT", eventData);
	intent.putExtra("EXTRA_WHERE_ACTIVITY", true);
	setResult(RESULT_OK, intent);
	finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putSerializable("EXTRA_EVENT", eventData);
	super.onSaveInstanceState(outState);
    }

    private void initView() {
	actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
	actionBar.setTitle(getString(R.string.new_plan_where_title));
	actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
	mapFragment =
		(MapFragment) getSupportFragmentManager().findFragmentById(
			R.id.new_plan_whereactivity_map);
	// The right (select) button stays hidden until a known venue marker is tapped.
	actionBar.setRightButtonVisibility(View.INVISIBLE);
	newPlaceButton = (ImageButton) findViewById(R.id.new_plan_create_place);
	placeNameLayout = (RelativeLayout) findViewById(R.id.place_name_layout);
	checkedPlaceTextView = (TextView) findViewById(R.id.selected_location_description);
	searchEditText = (EditText) findViewById(R.id.new_plan_whereactivity_edittext);
	listButton = (Button) findViewById(R.id.new_plan_whereactivity_list_button);
	locationButton = (Button) findViewById(R.id.new_plan_whereactivity_location_button);
	addButton = (ToggleButton) findViewById(R.id.new_plan_whereactivity_add_button);
	progressBar = (ProgressBar) findViewById(R.id.new_plan_whereactivity_progress_bar);
	checkedPlaceTextView.setText(SELECT_PLACE_TEXT);
    }

    /**
     * Initialize listeners.
     */
    private void initListener() {
	// Fires when a NewVenueHandler search finishes, and then chains a Foursquare search at the
	// last camera position.
	venueHandler.setOnSearchCompleteListener(new NewVenueHandler.OnSearchCompleted() {

	    @Override
	    public void onComplete(ArrayList<LocationData> location) {
		// Clearing the map removes the user's pin as well, which is why it is re-added from the
		// saved options below.
		mapFragment.clearMap();
		mapFragment.setLocationDataList(location);
		if (lastjumpubleMarkerOptions != null) {
		    jumpableMarker.remove();
		    jumpableMarker = mapFragment.getMap().addMarker(lastjumpubleMarkerOptions);
		}
		// cameraPosition is set only by large camera moves, so searches started from text edits
		// reuse the last such position, or skip Foursquare when none exists yet.
		if (state.cameraPosition != null) {
		    startSearchVenuesFromFoursquare(state.cameraPosition.target.latitude,
			    state.cameraPosition.target.longitude);
		}

	    }
	});

	listButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		VenueListActivity.StartForResult(NewPlanWhereActivity.this, lastSearch,
			RESULT_SELECT_LOCATION);
	    }

	});

	actionBar.setLeftButtonListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
		finish();
	    }
	});

	actionBar.setRightButtonListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		doSelectFromList();
	    }

	});

	newPlaceButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// A geocoded pin opens the edit screen with its place, as doSelectFromList would post it.
		if (isTapEvent) {
		    LocationEditActivity.startForResult(NewPlanWhereActivity.this, jumpableMarkerData,
			    RESULT_ADD_VENUE);
		    return;
		}
		FoursquareVenueData data = null;
		// Foursquare venues are keyed by title plus snippet, so a marker without a snippet is
		// never looked up.
		if (selectedMatker != null && selectedMatker.getSnippet() != null) {
		    data =
			    venueHandler.getFromFoursquareHash(selectedMatker.getTitle().concat(
				    selectedMatker.getSnippet()));
		}
		String name = "";
		String address = "";
		if (data != null) {
		    name = data.getName();
		    address = data.getAddress();
		} else {
		    name = checkedPlaceTextView.getText().toString();
		}
		
		// When the label still reads "Select place", there is no name to carry over, and the edit
		// screen opens empty.
		if (!name.equals(SELECT_PLACE_TEXT)) {
		    LocationEditActivity.startForResult(NewPlanWhereActivity.this, name, address,
			    RESULT_ADD_VENUE);
		} else {
		    LocationEditActivity.startForResult(NewPlanWhereActivity.this, RESULT_ADD_VENUE);
		}
	    }
	});

	locationButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Uses the map's current my-location fix and keeps the present zoom level.
		LatLng latLng =
			new LatLng(mapFragment.getMyLocation().getLatitude(), mapFragment.getMyLocation()
				.getLongitude());
		mapFragment.moveCamera(latLng, mapFragment.getMap().getCameraPosition().zoom);
	    }
	});

	mapFragment.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

	    @Override
	    public boolean onMarkerClick(Marker marker) {
		selectedMatker = marker;
		placeNameLayout.setVisibility(View.VISIBLE);
		// Clicking the movable pin itself only shows the panel; the selection and buttons stay as
		// they were.
		if (!marker.getTitle().equals(DRAG_AND_DROP_TEXT)) {
		    if (jumpableMarker != null && marker.equals(jumpableMarker)) {
			isTapEvent = true;
			checkedPlaceTextView.setText(marker.getTitle());
			newPlaceButton.setVisibility(View.VISIBLE);
		    } else {
			isTapEvent = false;
			LocationData data =
				venueHandler.getFromHash(marker.getTitle().concat(marker.getSnippet()));
			// A marker found in the hash is an existing venue, so it goes into the event at once
			// and the right button can return it; any other marker offers the new-place button
			// instead.
			if (data != null) {
			    actionBar.setRightButtonVisibility(View.VISIBLE);
			    eventData.setLocation(data);
			    eventData.setVid(Integer.parseInt(data.getVid()));
			    newPlaceButton.setVisibility(View.INVISIBLE);
			    checkedPlaceTextView.setText(marker.getTitle()
				    .concat(" ").concat(marker.getSnippet()));
			} else {
			    actionBar.setRightButtonVisibility(View.INVISIBLE);
			    newPlaceButton.setVisibility(View.VISIBLE);
			    checkedPlaceTextView.setText(marker.getTitle()
				    .concat(" ").concat(marker.getSnippet()));
			}
		    }
		}
		// Returning false keeps the map's default behaviour, which shows the info window and
		// centers on the marker.
		return false;
	    }
	});

	mapFragment.getMap().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

	    @Override
	    public void onMarkerDragStart(Marker marker) {
	    }

	    @Override
	    public void onMarkerDragEnd(Marker marker) {
		placeNameLayout.setVisibility(View.VISIBLE);
		newPlaceButton.setVisibility(View.VISIBLE);
		// Reverse geocodes where the pin was dropped; if the geocode fails, the pin and label stay
		// unchanged.
		changeMarkerPosition(marker.getPosition());

	    }

	    @Override
	    public void onMarkerDrag(Marker marker) {
	    }
	});

	mapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	    @Override
	    public void onMapClick(LatLng geoPoint) {
		// Map taps move the pin only while the add toggle is on.
		if (addButton.isChecked()) {
		    changeMarkerPosition(geoPoint);
		}
	    }
	});

	addButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		placeNameLayout.setVisibility(View.VISIBLE);
		if (addButton.isChecked()) {
		    newPlaceButton.setVisibility(View.VISIBLE);
		    // Turning the toggle on drops a fresh pin at the camera center; turning it off only
		    // locks the existing pin.
		    updateJumpubleMarkerPosition(mapFragment.getMap().getCameraPosition().target);
		    jumpableMarker.setDraggable(true);
		} else {
		    newPlaceButton.setVisibility(View.INVISIBLE);
		    jumpableMarker.setDraggable(false);
		}
	    }

	    private void updateJumpubleMarkerPosition(LatLng geoPoint) {
		// A fresh pin has no geocoded data yet, so the tap flag and data are reset until the pin
		// is dropped or the map is tapped.
		isTapEvent = false;
		if (jumpableMarker != null) {
		    jumpableMarker.remove();
		}
		jumpableMarkerData = null;
		lastjumpubleMarkerOptions =
			new MarkerOptions().position(geoPoint).title(DRAG_AND_DROP_TEXT).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
		jumpableMarker = mapFragment.getMap().addMarker(lastjumpubleMarkerOptions);
		jumpableMarker.showInfoWindow();
	    }
	});

	mapFragment.setOnLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

	    @Override
	    public void onMyLocationChange(Location loc) {
		// Only the first fix moves the camera, to zoom 15, and enables the location button.
		if (isFirstCoordinates) {
		    isFirstCoordinates = false;
		    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
		    mapFragment.moveCamera(latLng, 15);
		    locationButton.setEnabled(true);
		}
	    }
	});

	mapFragment.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

	    @Override
	    public void onCameraChange(CameraPosition pos) {

		// On the first camera change, the baseline is the current target, so the distance is 0 and
		// no search runs.
		if (lastCameraLocation == null) {
		    lastCameraLocation = new Location("");
		    lastCameraLocation.setLatitude(pos.target.latitude);
		    lastCameraLocation.setLongitude(pos.target.longitude);
		}
		Location targetlocation = new Location("");
		targetlocation.setLatitude(pos.target.latitude);
		targetlocation.setLongitude(pos.target.longitude);
		// For example, a pan of 600 m is over 500, so it stores the position and searches there,
		// and that center becomes the new baseline.
		if (lastCameraLocation.distanceTo(targetlocation) > MIN_DISTANCE_TO_UPDATE) {
		    state.cameraPosition = pos;
		    searchByVenueHandler(pos.target.latitude, pos.target.longitude);
		}
	    }

	});

	searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Handles both the IME Done action and a hardware Enter key; for key events, only
		// ACTION_DOWN starts a search, so one press searches once while both its events are still
		// consumed.
		if (actionId == EditorInfo.IME_ACTION_DONE || event != null) {
		    if (actionId == EditorInfo.IME_ACTION_DONE
			    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (actionId == EditorInfo.IME_ACTION_DONE
				|| event.getAction() == KeyEvent.ACTION_DOWN) {
			    manualSearch();
			}
			handled = true;
		    }
		}
		return handled;
	    }
	});
	searchEditText.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A non-empty edit searches around the device location with an empty query, not with the
		// typed text.
		if (!s.toString().equals("")) {
		    if (mapFragment.getMyLocation() != null) {
			searchByVenueHandler(mapFragment.getMyLocation().getLatitude(),
				mapFragment.getMyLocation().getLongitude());
		    }
		}
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});
    }

    /**
     * Change marker position
     * 
     * @param geoPoint
     */
    private void changeMarkerPosition(LatLng geoPoint) {
	// Starts empty, so a geocoder IOException leaves the list empty and the method ends without
	// changes.
	ArrayList<Address> locList = new ArrayList<Address>();
	try {
	    // Up to 100 addresses are requested, but only the first one is used.
	    locList.addAll(geocoder.getFromLocation(geoPoint.latitude, geoPoint.longitude, 100));
	} catch (IOException e) {
	    e.printStackTrace();
	}
	if (!locList.isEmpty()) {
	    isTapEvent = true;
	    Address address = locList.get(0);
	    if (jumpableMarker != null) {
		jumpableMarker.remove();
	    }
	    String locationDescription = "";
	    // Builds a label such as "Main Street 12" from the street and house number, or just the
	    // street when there is no number.
	    if (address.getSubThoroughfare() != null) {
		locationDescription =
			address.getThoroughfare().concat(" ").concat(address.getSubThoroughfare());
	    } else {
		locationDescription = address.getThoroughfare();
	    }

	    String city = "";
	    if (address.getSubAdminArea() == null) {
		city = "";
	    } else {
		city = address.getSubAdminArea();
	    }
	    String locationName = "";
	    // The pin's name is the search text when there is any, and "New location" otherwise.
	    if (searchEditText.getText().toString().equals("")) {
		locationName = NEW_LOCATION_TEXT;
	    } else {
		locationName = searchEditText.getText().toString();
	    }

	    checkedPlaceTextView.setText(locationDescription);
	    jumpableMarkerData = new LocationData(locationName);
	    jumpableMarkerData.setAddress(locationDescription);
	    jumpableMarkerData.setCity(city);
	    jumpableMarkerData.setGeoPoint(geoPoint);
	    jumpableMarkerData.setCountry(address.getCountryCode());

	    // The pin is rebuilt at the new point and kept draggable; the options are saved so it
	    // survives map clears.
	    lastjumpubleMarkerOptions =
		    new MarkerOptions().position(jumpableMarkerData.getGeoPoint()).draggable(true)
			    .title(DRAG_AND_DROP_TEXT)
			    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
	    jumpableMarker = mapFragment.getMap().addMarker(lastjumpubleMarkerOptions);
	    jumpableMarker.showInfoWindow();
	}
    }

    /**
     * Start request for search venue by search string
     */
    private void manualSearch() {
	String searchQuery = searchEditText.getText().toString();
	// An empty query only shows a toast, and no request is made.
	if (searchQuery != null && !searchQuery.equals("")) {
	    GlobalHelper.hideKeyboard(NewPlanWhereActivity.this, searchEditText);

	    // get location
	    Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    Location loc = new Location("fakeLocation");
	    // Without a usable GPS fix (none, or a coordinate of exactly 0), the search is sent with a
	    // new Location whose latitude and longitude were never set.
	    if (lastKnownLocation == null || lastKnownLocation.getLatitude() == 0
		    || lastKnownLocation.getLongitude() == 0) {
		startSearchVenueCommand(loc, searchQuery);
	    } else {
		startSearchVenueCommand(lastKnownLocation, searchQuery);
	    }
	} else {
	    UiUtil.showToast(this, getString(R.string.add_message_must_not_be_empty_toast));
	}
    }

    /**
     * Start search venues in venue handler
     * 
     * @param latitude
     *            location latitude
     * @param longitude
     *            location longitude
     */
    private void searchByVenueHandler(double latitude, double longitude) {
	showProgress(true);
	// Starts the handler search with radius 20.0 and an empty query; the result arrives in the
	// OnSearchCompleted listener.
	venueHandler.search(latitude, longitude, 20.0F, "");
	// Keeps the camera baseline at the searched point, so the next search needs another 500 metre
	// move from here.
	if (lastCameraLocation != null) {
	    lastCameraLocation.setLatitude(latitude);
	    lastCameraLocation.setLongitude(longitude);
	}
    }

    /**
     * Show progress
     * 
     * @param show
     *            show progress
     */
    private void showProgress(boolean show) {
	progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Select location from list
     */
    private void doSelectFromList() {
	// A geocoded pin is first posted as a new venue, and PostVenueReceiver finishes with the venue
	// the server returns; otherwise the event, already set by a marker click, is returned
	// directly.
	if (isTapEvent) {
	    PostVenuesCommand command =
		    new PostVenuesCommand(this, jumpableMarkerData.getName(),
			    jumpableMarkerData.getAddress(), jumpableMarkerData.getCity(), "",
			    jumpableMarkerData.getCountry(), "", jumpableMarkerData.getGeoPoint().latitude,
			    jumpableMarkerData.getGeoPoint().longitude);
	    DBService.request(this, state.postVenueReceiver, command);
	} else {
	    Intent intent = new Intent();
	    intent.putExtra("EXTRA_EVENT", eventData);
	    intent.putExtra("EXTRA_WHERE_ACTIVITY", true);
	    setResult(RESULT_OK, intent);
	    finish();
	}

    }

    /**
     * Send request to get venues from foursquare by latitude and longitude
     * 
     * @param latitude
     *            latitude
     * @param longitude
     *            longitude
     */
    private void startSearchVenuesFromFoursquare(double latitude, double longitude) {
	showProgress(true);
	GetFoursquareVenuesAsyncTask getFoursquareVenuesAsyncTask =
		new GetFoursquareVenuesAsyncTask();
	getFoursquareVenuesAsyncTask.attach(this);
	String url =
		"https://api.foursquare.com/v2/venues/search?ll=" + latitude + "," + longitude
			+ "&client_id="
			+ getResources().getString(R.string.foursquare_client_id) + "&client_secret="
			+ getResources().getString(R.string.foursquare_client_secret) + "&v=20150109";

	// From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this request
	// run alongside other tasks.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    getFoursquareVenuesAsyncTask
		    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
	} else {
	    getFoursquareVenuesAsyncTask.execute(new String[] { url });
	}
    }

    /**
     * Start http service request for venues near location matching search string
     * 
     * @param location
     *            search location
     * @param searchString
     *            search string
     */
    private void startSearchVenueCommand(Location location, String... searchString) {
	if (location != null) {
	    // The varargs search strings are passed straight to the command; HttpService reports back
	    // through searchVenueReceiver.
	    GetVenuesCheckInCommand command =
		    new GetVenuesCheckInCommand(this, location.getLatitude(), location.getLongitude(),
			    20.0F, searchString);
	    Intent intent = new Intent(this, HttpService.class);
	    intent.putExtra("EXTRA_HTTP_COMMAND", command);
	    intent.putExtra("EXTRA_STATUS_RECEIVER", state.searchVenueReceiver);
	    startService(intent);
	}
    }

    /**
     * Receiver search location results
     */
    private class SearchVenueReceiver implements DetachableResultReceiver.Receiver {

	@SuppressWarnings("unchecked")
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	    // Receiver codes are 0 for started, 1 for failed with an error code, and 2 for done with
	    // results.
	    switch (resultCode) {
	    case 0:
		showProgress(true);
		break;
	    case 1:
		TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"),
			NewPlanWhereActivity.this);
		showProgress(false);
		break;
	    case 2:
		ArrayList<LocationData> results =
			(ArrayList<LocationData>) resultData.getSerializable("EXTRA_RESULT");
		// An empty or missing result list leaves the current map as it is and only hides the
		// progress bar.
		if (results != null && results.size() > 0) {
		    LatLngBounds.Builder builder = new LatLngBounds.Builder();
		    for (LocationData loc : results) {
			builder.include(loc.getGeoPoint());
		    }
		    // Fits all hits into view with 3 pixels of padding; the camera move can then trigger
		    // onCameraChange and, beyond 500 metres, a new handler search.
		    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 3);
		    mapFragment.getMap().animateCamera(cu);
		    mapFragment.clearMap();
		    mapFragment.setLocationDataList(results);
		    // Hashing the results lets a later marker click find its LocationData by title plus
		    // snippet.
		    venueHandler.addToHash(results);
		}
		showProgress(false);
		break;
	    }
	}
    }

    /**
     * Async task for getting foursquare venues
     */
    private class GetFoursquareVenuesAsyncTask extends AsyncTask<String, Void, Message> {

	@Override
	protected Message doInBackground(String... urls) {
	    HttpClient client = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(urls[0]);
	    HttpResponse response;
	    Message message = new Message();
	    StringBuilder builder = new StringBuilder();
	    try {
		response = client.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Any status other than 200 returns what 0 with a null obj, and onPostExecute treats that
		// as no venues.
		if (statusCode == 200) {
		    HttpEntity entity = response.getEntity();
		    InputStream content = entity.getContent();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		    String line;
		    while ((line = reader.readLine()) != null) {
			builder.append(line);
		    }
		    reader.close();

		    message.obj = parse(builder.toString());
		    message.what = 0;
		}
		return message;
	    } catch (ClientProtocolException e) {
		e.printStackTrace();
		// Failures carry what 1 and the exception text. onPostExecute only hides the progress for
		// what 1.
		message.what = 1;
		message.obj = e.getMessage();
	    } catch (IOException e) {
		message.what = 1;
		message.obj = e.getMessage();
	    } finally {
		// The connection manager is shut down on every path, including after the early return.
		client.getConnectionManager().shutdown();
	    }
	    return message;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Message result) {
	    switch (result.what) {
	    case 0:
		// no list when the response was not 200 or could not be parsed
		if (result.obj != null) {
		    ArrayList<FoursquareVenueData> newList = new ArrayList<FoursquareVenueData>();
		    // The list is copied before it is handed to the map fragment.
		    newList.addAll((ArrayList<FoursquareVenueData>) result.obj);
		    mapFragment.setFoursquareVenueDataList(newList);
		}
		showProgress(false);
		break;
	    case 1:
		showProgress(false);
		break;
	    }
	}

	public void attach(NewPlanWhereActivity newPlanWhereActivity) {
	}

    }

    /**
     * Parse foursquare service response
     * 
     * @param responseString
     *            response as string
     * @return ArrayList<FoursquareVenueData>
     * @throws AuthenticationException
     * @throws TransportException
     */
    public ArrayList<FoursquareVenueData> parse(String responseString)
	    throws AuthenticationException, TransportException {
	ArrayList<FoursquareVenueData> results = new ArrayList<FoursquareVenueData>();
	try {
	    JSONObject jsonResponseString = new JSONObject(responseString);
	    JSONObject response;
	    FoursquareVenueData result;
	    JSONArray searchResults;

	    if (jsonResponseString != null) {
		response = jsonResponseString.optJSONObject("response");
		// Entries that are not JSON objects are skipped, and optString gives an empty string for
		// any missing text field.
		searchResults = response.optJSONArray("venues");
		if (searchResults != null) {
		    for (int i = 0; i < searchResults.length(); i++) {
			JSONObject searchResult = searchResults.optJSONObject(i);
			if (searchResult != null) {
			    String id = searchResult.optString("id");
			    String name = searchResult.optString("name");

			    // getJSONObject and getInt throw when location or distance is missing; the catch
			    // then turns the whole result into null, though venues added before that stay in
			    // the Foursquare hash.
			    JSONObject location = searchResult.getJSONObject("location");
			    String address = location.optString("address");
			    String city = location.optString("city");
			    String state = location.optString("state");
			    int distance = location.getInt("distance");
			    double longt = location.optDouble("lng");
			    double lat = location.optDouble("lat");
			    result =
				    new FoursquareVenueData(id, name, distance, address, state, city, longt,
					    lat);
			    results.add(result);
			    venueHandler.addToFoursquareHash(result);
			}
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    results = null;
	}

	return results;
    }

    /**
     * State store
     */
    class State {
	/**
	 * Both receivers are created once per activity instance, and the inner receiver objects are
	 * bound in attach.
	 */
	public DetachableResultReceiver searchVenueReceiver;
	public DetachableResultReceiver postVenueReceiver;
	/**
	 * Camera position of the last search triggered by a move; read by the search-complete listener
	 * for the Foursquare search.
	 */
	public CameraPosition cameraPosition;

	public State() {
	    Handler handler = new Handler();
	    searchVenueReceiver = new DetachableResultReceiver(handler);
	    postVenueReceiver = new DetachableResultReceiver(handler);
	}

	public void attach(NewPlanWhereActivity activity) {
	    searchVenueReceiver.setReceiver(activity.new SearchVenueReceiver());
	    postVenueReceiver.setReceiver(activity.new PostVenueReceiver());
	}

	public void detach() {
	    if (searchVenueReceiver != null) {
		searchVenueReceiver.clearReceiver();
	    }
	    if (postVenueReceiver != null) {
		postVenueReceiver.clearReceiver();
	    }
	}
    }

    /**
     * Fixes from the GPS registration are ignored here; the camera follows the map's own
     * my-location callback instead.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private class PostVenueReceiver implements DetachableResultReceiver.Receiver {

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	    switch (resultCode) {
	    case 0:
		showProgress(true);
		break;
	    case 1:
		TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"),
			NewPlanWhereActivity.this);
		showProgress(false);
		break;
	    case 2:
		showProgress(false);
		LocationData data = (LocationData) resultData.getSerializable("EXTRA_RESULT");
		// The posted venue replaces the event's location, and its vid must parse as an integer
		// before the result is set.
		eventData.setLocation(data);
		eventData.setVid(Integer.parseInt(data.getVid()));
		Intent intent = new Intent();
		intent.putExtra("EXTRA_EVENT", eventData);
		intent.putExtra("EXTRA_WHERE_ACTIVITY", true);
		setResult(RESULT_OK, intent);
		finish();
		break;
	    }
	}
    }

}
