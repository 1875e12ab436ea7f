/*
 * A quick-plan panel where the user types a plan name and then either posts it at once with the
 * current location and a one-day span, opens a fuller plan screen carrying the typed text, or goes
 * to stream creation. onCreateView inflates the layout, stores the widgets in static fields that
 * the static expand animation also uses, wires the listeners and schedules the panel to slide
 * open. Posting goes through HttpService with a DetachableResultReceiver held in State.
 * CreatePlanReceiver shows or hides the progress dialog by result code and, on completion, opens
 * the share screen with the returned event. onDestroyView detaches the receiver and stops location
 * updates.
 */
package com.ixvefen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.PostPlansComplexCommand;
import com.ixvefen.util.DateFormatUtil;
import com.ixvefen.util.DialogUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

public class NewAddPlanFragment extends Fragment implements LocationListener{

	private View view;
	private State state;
	private Dialog dialog;
	/**
	 * These widgets are static so that the static expand method and its listener can reach them;
	 * each onCreateView overwrites them, so they refer to the most recently inflated layout.
	 */
	private static TextView planLabel;
	private static ImageView planImageIcon;
	private static EditText planNameText;
	private static Button createPlanButton;
	private static Button createStreamButton;
	private static Button addDetailsButton;
	private RelativeLayout addPlanLayout;


	private LocationManager locationManager;

	private boolean isGPSEnabled;
	private boolean isNetworkEnabled;

	/**
	 * Keeps the last fix read by getLocation across calls; because the GPS branch only runs while
	 * this is null, a fix from an earlier call or from the network provider stops GPS from being
	 * asked.
	 */
	private Location location;




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// A view kept from an earlier call is detached from its old parent first, since a view
		// that already has a parent cannot be added to another container.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
	    try {
	    	// Inflated with no parent, so the root's layout params are not resolved against a
	    	// container; on InflateException the previous view, possibly null, is returned as is.
	    	view = inflater.inflate(R.layout.activity_add_plan_fragment, null);
	    } catch (InflateException e) {
	    	return view;
	    }


	    // Each view gets a fresh State; attach binds its receiver to this fragment so the post
	    // command's results reach CreatePlanReceiver.
	    state = new State();
	    state.attach(this);

		planLabel = (TextView) view.findViewById(R.id.add_plan_label);
		planImageIcon = (ImageView) view.findViewById(R.id.add_plan_icon);
		addPlanLayout = (RelativeLayout) view.findViewById(R.id.add_plan_layout);
		planNameText = (EditText) view.findViewById(R.id.add_plan_edit_text);
		createPlanButton = (Button) view.findViewById(R.id.add_plan_button_create);
		createStreamButton = (Button) view.findViewById(R.id.add_plan_button_create_stream);
		addDetailsButton = (Button) view.findViewById(R.id.add_plan_button_add_details);
		// Starts disabled; the text watcher enables it once the name field holds text.
		addDetailsButton.setEnabled(false);

		dialog = DialogUtil.createProgressDialog(getActivity(), R.string.loading_dialog_text);
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		initListeners();

		//Animation
		Handler handler = new Handler();
	    // Posted with a 10 ms delay so that expand runs after this call returns; expand measures
	    // against the parent's width, which needs the view attached.
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            NewAddPlanFragment.expand(addPlanLayout);
	        }
	    }, 10);

		return view;
	}

	private void initListeners(){

		createPlanButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startPostPlanCommand copies the name into the event before the field is cleared
				// on the next line.
				startPostPlanCommand();
				planNameText.setText("");
			}
		});
		
		createStreamButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),CreateStreamsActivity.class);
				startActivity(i);
			}
		});

		addDetailsButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),NewPlanMainActivity.class);
				
				//pass the input if there is any in the text view to the new plan activity
				if(!planNameText.getText().toString().isEmpty()){
					i.putExtra("EXTRA_ADD_PLAN_TEXT", planNameText.getText().toString());
				}
				startActivity(i);
				
				// clear text box after its content send to a new activity
				planNameText.setText("");
			}

		});

		planNameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			// Runs after every edit, including the setText("") calls in the click handlers, so
			// clearing the field also disables and greys the details button again.
			@Override
			public void afterTextChanged(Editable s) {
				//if user input some text activate the addDetailsButton
				if(s.length() > 0){
					addDetailsButton.setEnabled(true);
					addDetailsButton.setBackgroundColor(Color.parseColor("#0092dc"));
				}
				else{
					addDetailsButton.setEnabled(false);
					addDetailsButton.setBackgroundColor(Color.parseColor("#828282"));
				}
			}
		});

	}


	/**
	 * Measures v at its parent's exact width with unspecified height to learn its full height,
	 * collapses it to 0, then grows it over 400 ms. At interpolatedTime 1 the height becomes
	 * WRAP_CONTENT rather than the measured number, so later content changes can still resize it.
	 * Example: a 300 px target at time 0.5 gives 150 px. v must have a parent and layout params.
	 */
	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
								: (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(400);
		a.setAnimationListener(new Animation.AnimationListener() {

			// The panel's widgets become visible as soon as growth begins; this reads the static
			// fields set by onCreateView.
			@Override
			public void onAnimationStart(Animation animation) {
				planLabel.setVisibility(View.VISIBLE);
				planImageIcon.setVisibility(View.VISIBLE);
				planNameText.setVisibility(View.VISIBLE);
				createPlanButton.setVisibility(View.VISIBLE);
				createStreamButton.setVisibility(View.VISIBLE);
				addDetailsButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});

		v.startAnimation(a);
	}


	//getting the location
	public Location getLocation(){
		// Asks the network provider first, then GPS only while no fix is held. Each enabled
		// provider is also registered for updates with a 10 ms minimum time and 1 m minimum
		// distance to this fragment, whose location callbacks are empty, so the result is always a
		// last known location. Any exception is printed and the stored location, possibly null, is
		// returned.
		try{
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if(isGPSEnabled || isNetworkEnabled){
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							10,
							1, this);
					if( locationManager != null){
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

				if (isGPSEnabled) {
					if (location == null) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
								10,
								1, this);
						if (locationManager != null) {
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}



	/**
	 * This method initiates creating plan
	 */
	private void startPostPlanCommand() {	
		// Adding new plan
		state.event.setActivity(planNameText.getText().toString());


		// GPS Location stuff
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10.0F, this);
		// Uses a cached or last known fix rather than waiting for a new one; null here means no
		// provider had a last known location.
		Location location = getLocation();

		LocationData locationData = new LocationData();
		// The LocationData is set on the event before its point is filled in; it is the same
		// object, so the point still ends up on the event. Without a fix the user is warned and
		// nothing is posted.
		if(location != null){
			state.event.setLocation(locationData);
			LatLng latlng = new LatLng(location.getLatitude(),location.getLongitude());
			locationData.setGeoPoint(latlng);
		}
		else {
			Toast.makeText(getActivity(), "We're not getting your location, make sure you have your GPS on.", Toast.LENGTH_LONG).show();
			return;
		}


		Calendar currentDate = Calendar.getInstance();
		state.event.setStartDate(DateFormatUtil.dateToInt(currentDate.getTime()));
		
		// end date is one day after the start date
		currentDate.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
	    currentDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
	    // Only this line changes the date; the other set calls write back the value already held.
	    // Calendar is lenient by default, so adding 1 to the 31st of January rolls over to 1
	    // February.
	    currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) + 1);
	    currentDate.set(Calendar.HOUR_OF_DAY, currentDate.get(Calendar.HOUR_OF_DAY));
	    currentDate.set(Calendar.MINUTE, currentDate.get(Calendar.MINUTE));

		state.event.setEndDate(DateFormatUtil.dateToInt(currentDate.getTime()));

		boolean[] planShares = null;
		PostPlansComplexCommand command = new PostPlansComplexCommand(getActivity(), state.event, null, false, false, false, planShares);
		// Results come back through state.createPlanReceiver to CreatePlanReceiver, which reacts
		// to codes 0, 1 and 2.
		HttpService.request(getActivity(), state.createPlanReceiver, command);

	}


	/**
	 * Holds the event being built and the receiver for the post command. The Handler is bound to
	 * the thread that builds State, here the main thread in onCreateView, so results are delivered
	 * there.
	 */
	public static class State {

		private EventData event;
		public DetachableResultReceiver createPlanReceiver;
		

		public State() {
			Handler handler = new Handler();
			event = new EventData();
			createPlanReceiver = new DetachableResultReceiver(handler);
		}

		/**
		 * attach must run before a request is issued or results have no receiver; detach clears
		 * the receiver set here.
		 */
		public void attach(NewAddPlanFragment activity){
			createPlanReceiver.setReceiver(activity.new CreatePlanReceiver());
		}

		public void detach(){
			createPlanReceiver.clearReceiver();
		}

	}

	/**
	 * Receiver for results post plan command
	 *
	 */
	private class CreatePlanReceiver implements DetachableResultReceiver.Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Code 0 shows the progress dialog, 1 only dismisses it, and 2 replaces state.event
			// with the EXTRA_RESULT event, dismisses the dialog and opens the share screen; any
			// other code is ignored.
			switch (resultCode) {
			case 0: // started
				dialog.show();
				break;
			case 1: // error
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 2: // completed
				state.event = (EventData) resultData.getSerializable("EXTRA_RESULT");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				startShareActivity(state.event);
				break;
			}
		}

	}

	public void startShareActivity(EventData event) {
		Intent i = new Intent(getActivity(), ShareAfterQuickPlan.class);
		// The event goes out as a Serializable extra under the key "plan", the same form it
		// arrived in as EXTRA_RESULT.
		i.putExtra("plan", event);
		startActivity(i);
	}
	
	@Override
	public void onDestroyView() {
		// Detaching drops the receiver's link to this fragment; removeUpdates unregisters every
		// request made with this listener, including those from getLocation and
		// startPostPlanCommand.
		super.onDestroyView();
		if (state != null) state.detach();
		if (locationManager != null) locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

}
