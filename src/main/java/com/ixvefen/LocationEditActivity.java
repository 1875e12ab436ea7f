/*
 * Lets the user enter or edit a venue's name, street, city and state, finds coordinates for it and
 * posts it, then returns the saved LocationData to the caller. The button picks where latitude and
 * longitude come from: the check-in Location passed in, a Geocoder lookup of the typed address, or
 * the device's current location. Each path ends in startPostVenueCommand, which hands a
 * PostVenuesCommand to DBService. Results come back through the DetachableResultReceiver kept in
 * State, which survives a configuration change, is bound to the current screen in onResume and is
 * unbound in onDestroy. PostVenueReceiver shows a progress dialog while the post runs and finishes
 * with RESULT_OK on success.
 */
package com.ixvefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;
import com.ixvefen.analytic.AnalyticFragmentActivity;
import com.ixvefen.data.LocationData;
import com.ixvefen.map.MapFragment;
import com.ixvefen.service.DBService;
import com.ixvefen.task.apiv2.PostVenuesCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationEditActivity extends AnalyticFragmentActivity {

    private static final String TAG = LocationEditActivity.class.getSimpleName();

    /**
     * Set in state.action only when the caller passed a check-in Location; otherwise action keeps
     * its default of 0.
     */
    private static final int ACTION_CHECK_IN = 2;

    /**
     * Extra with a street string; its presence also marks the screen as adding a new location.
     */
    public static final String ADDRESS_DATA = "ADDRESS_DATA";
    /**
     * Key for a serializable LocationData in the starting Intent, in the saved instance state and
     * in the result Intent.
     */
    public static final String LOCATION_DATA = "LOCATION_DATA";
    /**
     * Extra holding a Parcelable android.location.Location whose coordinates are posted as they
     * are for a check-in.
     */
    public static final String CHECKIN_LOCATION_DATA = "CHECKIN_LOCATION_DATA";
    //location name, not location street
    public static final String EXTRA_LOCATION_NAME = "EXTRA_LOCATION_NAME";

    /**
     * Dialog id shown and dismissed by PostVenueReceiver and built in onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 0;
    /**
     * Timeout in milliseconds for the device-location callback: 40000 ms is 40 s.
     */
    private static final int TIME_OUT = 40000;
    private static final int TIMEOUT_IN_SECONDS = 40;
    /**
     * The geocoder is asked for a single match, and only that first address supplies coordinates.
     */
    private static final int MAX_RESULTS = 1;
    /**
     * Separator placed after the address and after the city in the geocoder query.
     */
    private static final String SPACE = " ";


    private NewPlanActionBar actionBar;
    private EditText locationName;
    private EditText locationAddress;
    private EditText locationCity;
    private EditText locationState;
    private Button button;
    private MapFragment fragment;


    /**
     * Shared with any recreated instance of this screen; holds the location being edited, the
     * check-in data and the result receiver.
     */
    private State state;
    /**
     * True only when ADDRESS_DATA was passed; it switches the button label to add and sends every
     * click down the geocoding path.
     */
    private boolean newLocation;

    /**
     * Opens the screen for a new location with the street prefilled.
     */
    public static void startForResult(Activity context, String data, int requestCode) {
        context.startActivityForResult(new Intent(context, LocationEditActivity.class)
                .putExtra(ADDRESS_DATA, data), requestCode);
    }

    public static void startForResult(Activity context, String locationName, String data, int requestCode) {
        context.startActivityForResult(new Intent(context, LocationEditActivity.class)
                .putExtra(ADDRESS_DATA, data)
                .putExtra(EXTRA_LOCATION_NAME, locationName), requestCode);
    }

    /**
     * Opens the screen to edit an existing LocationData, whose fields fill the form in setData.
     */
    public static void startForResult(Activity context, LocationData data, int requestCode) {
        context.startActivityForResult(new Intent(context, LocationEditActivity.class)
                .putExtra(LOCATION_DATA, data), requestCode);
    }

    /**
     * Opens the screen in check-in mode, where the button posts the given coordinates with no
     * lookup.
     */
    public static void startForResult(Activity context, android.location.Location checkInLocation, int requestCode) {
        context.startActivityForResult(new Intent(context, LocationEditActivity.class)
                .putExtra(CHECKIN_LOCATION_DATA, checkInLocation), requestCode);
    }

    public static void startForResult(Activity context, LocationData data, int requestCode, String locationName) {
        context.startActivityForResult(new Intent(context, LocationEditActivity.class)
                .putExtra(LOCATION_DATA, data)
                .putExtra(EXTRA_LOCATION_NAME, locationName), requestCode);
    }

    /**
     * Opens an empty form; with no extras a click uses geocoding or the device location.
     */
    public static void startForResult(Activity parent, int requestCode) {
        parent.startActivityForResult(new Intent(parent, LocationEditActivity.class), requestCode);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_edit);
        // A venue post still running when the screen is recreated (a rotation) reports to the new one.
        state = (State) getLastCustomNonConfigurationInstance();
        if (state == null) {
            state = new State();
        }
        // Saved state wins over the Intent, so an edited location survives recreation; either
        // source may leave it null.
        if (savedInstanceState != null) {
            state.location = (LocationData) savedInstanceState.getSerializable(LOCATION_DATA);
        } else {
            state.location = (LocationData) getIntent().getSerializableExtra(LOCATION_DATA);
        }

        if (getIntent().hasExtra(CHECKIN_LOCATION_DATA)) {
            state.checkInLocation = getIntent().getParcelableExtra(CHECKIN_LOCATION_DATA);
            state.action = ACTION_CHECK_IN;
        }

        // initViews runs before the empty default below, so the map is set only when a passed or
        // saved location has a non-empty name.
        initViews();

        if (getIntent().hasExtra(EXTRA_LOCATION_NAME)) {
            String locationName = getIntent().getStringExtra(EXTRA_LOCATION_NAME);
            this.locationName.setText(locationName);
        }

        // With newLocation true, setData leaves the fields alone, so the prefilled name and
        // address stay in the form.
        if (getIntent().hasExtra(ADDRESS_DATA)) {
            locationAddress.setText(getIntent().getStringExtra(ADDRESS_DATA));
            newLocation = true;
        }

        // Later code reads state.location without null checks, so an empty LocationData is used
        // when none was given.
        if (state.location == null) {
            state.location = new LocationData();
        }

        // For an existing location, setData overwrites the name set from EXTRA_LOCATION_NAME with
        // the stored name.
        setData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds a fresh PostVenueReceiver to this instance, so a post started before a rotation
        // reports to the current screen.
        state.attach(this);
    }

    private void initViews() {
        actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
        locationName = (EditText) findViewById(R.id.location_edit_name);
        locationAddress = (EditText) findViewById(R.id.location_edit_address);
        locationCity = (EditText) findViewById(R.id.location_edit_city);
        locationState = (EditText) findViewById(R.id.location_edit_state);
        fragment = (MapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.location_edit_map);
        if (state.location != null && !state.location.getName().equals("")) {
            fragment.setLocationData(state.location);
            // Centres the map on the stored point at zoom 15.
            fragment.moveCamera(state.location.getGeoPoint(), 15f);
        }
        button = (Button) findViewById(R.id.location_edit_button);
        initFonts();
    }

    private void initFonts() {
        Typeface typeface = FontUtil.getRobotoRegular(this);
        locationName.setTypeface(typeface);
        locationAddress.setTypeface(typeface);
        locationCity.setTypeface(typeface);
        locationState.setTypeface(typeface);
        button.setTypeface(typeface);
    }

    private void setData(){
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
        actionBar.setTitle(getString(R.string.location_edit_title));
        if (newLocation) {
            button.setText(R.string.location_edit_btn_text_add);
        } else {
            button.setText(R.string.location_edit_btn_text_edit);
            locationAddress.setText(state.location.getAddress());
            locationName.setText(state.location.getName());
            locationCity.setText(state.location.getCity());
            locationState.setText(state.location.getState());
        }
    }

    private void initListeners() {
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check-in mode always posts its given coordinates. Otherwise, a filled address
                // and city, or a new location, go to the geocoder. For example, address "1 Main
                // St" with an empty city on an edit screen skips the geocoder and, if a name is
                // typed, posts the device's current position. An empty name on that path only
                // shows a toast.
                if (state.action == ACTION_CHECK_IN && state.checkInLocation != null) {
                    postVenueCheckIn();
                } else {
                    if (enoughDataForReverseGeocoding() || newLocation) {
                        postVenueReverseGeocoding();
                    } else {
                        //Name should be not empty
                        if (fieldNotEmpty(locationName)) {
                            postVenueAQuery();
                        } else {
                            UiUtil.showToast(LocationEditActivity.this, getString(R.string.add_event_messaget_empty_fields));
                        }
                    }
                }
            }
            
        });
    }

    private void postVenueAQuery() {
        // Asks AQuery for the device's current location and posts it; when loc is null, nothing is
        // posted and no message is shown.
        LocationAjaxCallback cb = new LocationAjaxCallback() {
            @Override
            public void callback(String url, Location loc, AjaxStatus status) {
                if (loc != null) {
                    double currentLatitude = loc.getLatitude();
                    double currentLongitude = loc.getLongitude();
                    startPostVenueCommand(currentLatitude, currentLongitude);
                }
            }
        };
        cb.timeout(TIME_OUT);
        cb.async(this);
    }

    private void postVenueReverseGeocoding() {
        // Builds the query from the form: "1 Main St", "Springfield" and "IL" give "1 Main St
        // Springfield IL". With no state, the query ends with the space after the city.
        StringBuilder placeName = new StringBuilder();
        placeName.append(locationAddress.getText().toString()).append(SPACE);
        placeName.append(locationCity.getText().toString()).append(SPACE);
        if (fieldNotEmpty(locationState)) {
            placeName.append(locationState.getText().toString());
        }
        final Geocoder coder = new Geocoder(this, Locale.getDefault());
        final String query = placeName.toString();
        // The geocoder may go to the network, so it runs off the main thread; the post that
        // follows runs back on it.
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                try {
                    return coder.getFromLocationName(query, MAX_RESULTS);
                } catch (IOException e) {
                    LogUtil.log(LocationEditActivity.this, TAG, "Error while reverse geocoding ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addressList) {
                // No match, or an IOException above, falls back to the device location.
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    double currentLatitude = address.getLatitude();
                    double currentLongitude = address.getLongitude();
                    startPostVenueCommand(currentLatitude, currentLongitude);
                } else {
                    postVenueAQuery();
                }
            }
        }.execute();
    }

    /**
     * Check-in posts use the passed Location's coordinates directly, with no lookup.
     */
    private void postVenueCheckIn() {
        double currentLatitude = state.checkInLocation.getLatitude();
        double currentLongitude = state.checkInLocation.getLongitude();
        startPostVenueCommand(currentLatitude, currentLongitude);
    }

    /**
     * Every path ends here: the form values plus the coordinates go into a PostVenuesCommand,
     * which DBService runs with this.state.postVenueReceiver as the result channel.
     */
    private void startPostVenueCommand(double currentLatitude, double currentLongitude) {
        // This local shadows the State field, which is why the receiver below is reached through
        // this.state.
        String state;
        String zip;
        String country;
        // Country and zip are always sent as empty strings.
        state = zip = country = "";

        String name = locationName.getText().toString();
        if (name == null) {
            name = "";
        }

        String address;
        address = formPlaceAddress();
        String city;
        city = formCityName();
        state = formPlaceStateName();

        PostVenuesCommand putCommand = new PostVenuesCommand(this, name,
                address, city, state, country, zip, currentLatitude, currentLongitude);

        DBService.request(this, this.state.postVenueReceiver, putCommand);
    }

    private String formPlaceStateName() {
        String stateName;
        String stateEditText = locationState.getText().toString();
        String stateLocation = this.state.location.getState();
        stateName = getValidData(stateEditText, stateLocation);
        return stateName;
    }

    private String formCityName() {
        String cityName;
        String cityEditText = locationCity.getText().toString();
        String cityLocation = this.state.location.getCity();
        cityName = getValidData(cityEditText, cityLocation);
        return cityName;
    }

    private String formPlaceAddress() {
        String address;
        String addressEditText = locationAddress.getText().toString();
        String addressLocation = this.state.location.getAddress();
        address = getValidData(addressEditText, addressLocation);
        return address;
    }

    /**
     * Returns data when it is non-null, else dataFromLocation, else an empty string; callers pass
     * the typed text as data, so it takes precedence over the stored value.
     */
    private String getValidData(String data, String dataFromLocation) {
        String address;
        if (data == null) {
            if (dataFromLocation == null) {
                address = "";
            } else {
                address = dataFromLocation;
            }
        } else {
            address = data;
        }
        return address;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the LocationData is saved here; the receiver travels through
        // onRetainCustomNonConfigurationInstance instead.
        outState.putSerializable(LOCATION_DATA, state.location);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands State to the next instance, which reads it back in onCreate.
        return state;
    }

    @Override
    protected void onDestroy() {
        // Unbinds the receiver so results arriving before the next onResume are not delivered to
        // this destroyed screen's PostVenueReceiver.
        state.detach();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case PROGRESS_DIALOG:
                dlg = DialogUtil.createProgressDialog(this, R.string.loading_dialog_text);
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Shows the dialog while the post runs, reports the error code through TransportErrorUtil on
     * failure, and on success returns the LocationData from EXTRA_RESULT to the caller under
     * LOCATION_DATA.
     */
    private class PostVenueReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                // running
                case 0:
                    showDialog(PROGRESS_DIALOG);
                    break;
                // error
                case 1:
                    TransportErrorUtil.processError(
                            resultData.getInt("EXTRA_ERROR_CODE"),
                            LocationEditActivity.this);
                    dismissDialog(PROGRESS_DIALOG);
                    break;
                // finished
                case 2:
                    dismissDialog(PROGRESS_DIALOG);
                    LocationData result = (LocationData) resultData
                            .getSerializable("EXTRA_RESULT");
                    Intent intent = new Intent();
                    intent.putExtra(LOCATION_DATA, result);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    /**
     * True for any non-empty text, including whitespace only, so " " counts as filled.
     */
    private boolean fieldNotEmpty(EditText field) {
        String value = field.getText().toString();
        return value != null && value.length() > 0;
    }

    /**
     * Geocoding needs both street and city; state is optional.
     */
    private boolean enoughDataForReverseGeocoding() {
        return fieldNotEmpty(locationAddress) && fieldNotEmpty(locationCity);
    }

    /**
     * Created once and carried across configuration changes. Its Handler is made on the thread
     * running onCreate, the main thread, so receiver callbacks run there and may touch views.
     */
    private class State {
        public LocationData location;
        public DetachableResultReceiver postVenueReceiver;
        public int action;
        public android.location.Location checkInLocation;

        public State() {
            Handler handler = new Handler();
            postVenueReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * Each call replaces the receiver with one bound to the given instance.
         */
        public void attach(LocationEditActivity activity) {
            postVenueReceiver.setReceiver(activity.new PostVenueReceiver());
        }

        public void detach() {
            if (postVenueReceiver != null) {
                postVenueReceiver.clearReceiver();
            }
        }
    }
}
