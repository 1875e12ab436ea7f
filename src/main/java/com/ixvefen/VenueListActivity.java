/*
 * Hosts a venue search list with a two-button action bar whose left button closes the screen.
 * Callers start it through StartForResult with the last search text. When a screen it started
 * returns RESULT_OK for request code 3, it passes the chosen location back to its own caller and
 * finishes.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixvefen.data.LocationData;
import com.ixvefen.fragment.VenueListWithSearchFragment;
import com.ixvefen.widget.NewPlanActionBar;

public class VenueListActivity extends FragmentActivity {
	public static final String TAG = VenueListActivity.class.getSimpleName();
	private NewPlanActionBar actionBar;
	private VenueListWithSearchFragment fragment;
	public static final String LOCATION_DATA = "LOCATION_DATA";
	public static final String EXTRA_SEARCH_STRING = "EXTRA_SEARCH_STRING";
	
	/**
	 * Marks the intent with START_ON_RESULT and the previous search text, then starts it with the
	 * caller's request code so the chosen location comes back to the caller.
	 */
	public static void StartForResult(Activity context, String lastSearch, int iResult) {
		Intent intent = new Intent(context, VenueListActivity.class);
		intent.putExtra("START_ON_RESULT", true);
		intent.putExtra(EXTRA_SEARCH_STRING, lastSearch);
		context.startActivityForResult(intent, iResult);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venue_list);
		
		initComponents();
		setListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initComponents() {
		actionBar = (NewPlanActionBar) findViewById(R.id.activty_venue_list_actionbar);
		actionBar.setType(NewPlanActionBar.ActionBarTypes.TWO_BUTTONS_LAYOUT);
		actionBar.setTitle(getString(R.string.new_plan_where_title));
		// The fragment comes from the layout, not a transaction, so it exists right after
		// setContentView and can take its hint here.
		fragment = (VenueListWithSearchFragment) getSupportFragmentManager().findFragmentById(R.id.activty_venue_list_list_fragment);
		fragment.setSearchHint(getString(R.string.checkin_edittext_hint));
	}
	
	private void setListeners() {
		actionBar.setLeftButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 3 is handled: the LocationData found under
		// LOCATION_DATA is returned under EXTRA_LOCATION and this screen closes. Every result also
		// reaches the superclass, so fragments still receive their own results.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				Intent intent = new Intent();
				intent.putExtra("EXTRA_LOCATION", (LocationData) data.getSerializableExtra(LOCATION_DATA));
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
