/*
 * Shows a swipeable help tutorial: eight HelpFragment pages, each a caption with an image, are
 * placed in a ViewPager through IntroAdapter, and a CirclePageIndicator tracks the current page.
 * The action bar's left button closes the screen with RESULT_OK and an empty intent.
 */
package com.ixvefen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvefen.adapter.IntroAdapter;
import com.ixvefen.fragment.HelpFragment;
import com.ixvefen.widget.NewPlanActionBar;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HelpActivity extends FragmentActivity {

	private NewPlanActionBar mActionBar;

	private CirclePageIndicator mPageIndicator;
	private ViewPager mViewPager;
	private IntroAdapter mAdapter;
	private ArrayList<Fragment> mScreensList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		mActionBar = (NewPlanActionBar) findViewById(R.id.activity_help_action_bar);
		mActionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
		mActionBar.setTitle(getString(R.string.help_title));
		mActionBar.setLeftButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				HelpActivity.this.finish();
			}
		});


		initViews();
	}

	/**
	 * This and the lifecycle overrides below only call the superclass and add no behavior of their
	 * own.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initViews() {
		mViewPager = (ViewPager) findViewById(R.id.activity_help_pager);
		mPageIndicator = (CirclePageIndicator) findViewById(R.id.activity_help_indicator);

		// The order pages are added here is the swipe order and the order of the indicator's dots.
		mScreensList = new ArrayList<Fragment>();
		mScreensList.add(new HelpFragment("What is Cannonbal? Cannonball turns your calendar into a social streaming app!", R.drawable.tutorial1));
		mScreensList.add(new HelpFragment("Follow or Unfollow Streams", R.drawable.tutorial2));
		mScreensList.add(new HelpFragment("Quick Create an Event", R.drawable.tutorial3));
		mScreensList.add(new HelpFragment("Find Friends", R.drawable.tutorial4));
		mScreensList.add(new HelpFragment("Profile", R.drawable.tutorial5));
		mScreensList.add(new HelpFragment("Event Create", R.drawable.tutorial6));
		mScreensList.add(new HelpFragment("Browse", R.drawable.tutorial7));
		mScreensList.add(new HelpFragment("Notifications and Activity", R.drawable.tutorial8));

		// The adapter takes the support fragment manager, matching the support Fragment type of
		// the pages.
		mAdapter = new IntroAdapter(getSupportFragmentManager(), mScreensList);

		// The adapter is set before the indicator is bound, because the indicator reads the
		// pager's adapter when it is attached.
		mViewPager.setAdapter(mAdapter);
		mPageIndicator.setViewPager(mViewPager);
	}
}
