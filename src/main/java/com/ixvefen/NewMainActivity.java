/*
 * Hosts the main screen as five bottom tabs in a FragmentTabHost, each shown with an
 * icon-and-label view that setIndicator builds. When the home tab's MainFragment attaches,
 * onAttachFragment keeps it and registers this activity as its tab-change listener, so the
 * fragment can switch tabs through changeTab, which calls setCurrentTab. Intents that arrive while
 * the activity is open are passed on to that fragment. Push registration is dropped in onStop and
 * requested again in onRestart, and the analytics queue is flushed in onDestroy.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvefen.fragment.ChallengesFragment;
import com.ixvefen.fragment.DiscoverFragment;
import com.ixvefen.fragment.ProfileUserFragment;
import com.ixvefen.util.CalendarUtil;
import com.google.android.c2dm.C2DMessaging;

public class NewMainActivity extends FragmentActivity implements CalendarUtil.ChangeTabListener{

	/**
	 * Assigned in onAttachFragment when the home tab's fragment attaches; onNewIntent uses it to
	 * pass new extras along.
	 */
	private MainFragment mMainFragment;
	private FragmentTabHost mTabHost;

	public static final String NEED_REFRESH = "NEED_REFRESH";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_CREATE = "EXTRA_CREATE";
	public static final String EXTRA_SHOW_POSITION_DATE = "EXTRA_SHOW_POSITION_DATE";
	public static final int CREATE_AFTER_REGISTRATION = 6;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance in the task
	 * instead of stacking a second main screen on top.
	 */
	public static void start(Context ctx) {
		Intent intent = new Intent(ctx, NewMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_tabs);
		
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before any addTab call; realtabcontent is the container that holds the
		// selected tab's fragment.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.empty_divider);

		// The order of the addTab calls fixes the index that changeTab takes: 0 home, 1
		// challenges, 2 add plan, 3 discover, 4 profile. A null bundle means each fragment gets no
		// arguments.
		mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_1"), "HOME", R.drawable.ic_nav_home_button), MainFragment.class,null);
		mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_2"), "CHALLENGES", R.drawable.ic_nav_discover_button), ChallengesFragment.class,null);	
		mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_3"), "ADD PLAN", R.drawable.ic_nav_add_button), NewAddPlanFragment.class,null);
		mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_4"), "DISCOVER", R.drawable.ic_nav_calendar_button), DiscoverFragment.class,null);	
		mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec("tab_5"), "PROFILE", R.drawable.ic_nav_profile_button), ProfileUserFragment.class,null);

		// Проверяем ID регистрации
		if (C2DMessaging.getRegistrationId(this).equals("")) {
			// Регистрация клиента
			C2DMessaging.register(this, "YOUR_C2DM_SENDER_ID");
		}
	}

	
	/**
	 * A push notification's tap (CLEAR_TOP | SINGLE_TOP) reaches the main screen already open here,
	 * not in onCreate, so MainFragment takes its extras as it does at creation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newest intent rather
		// than the one that launched the activity.
		setIntent(intent);
		mMainFragment.takeExtra(intent);
	}

	@Override
	protected void onStop(){
		super.onStop();
		C2DMessaging.unregister(this);
	}

	/**
	 * onStop dropped the push registration, and onCreate does not run again on return, so the
	 * device registers here once more.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (C2DMessaging.getRegistrationId(this).equals("")) {
			C2DMessaging.register(this, "YOUR_C2DM_SENDER_ID");
		}
	}
	
	@Override
	public void onAttachFragment (Fragment attachedFragment){
		super.onAttachFragment(attachedFragment);
		
		// The match is on the exact class, so a subclass of MainFragment would not be kept or
		// given the listener.
		if (attachedFragment.getClass().equals(MainFragment.class)){
			mMainFragment = (MainFragment)attachedFragment;
			mMainFragment.setChangeTabListener(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends any queued Mixpanel events before the activity goes away.
		App.getMixpanel().flush();
	}

	/**
	 * Inflates a new view for each tab with no parent, so no two tabs share an indicator view; it
	 * returns the spec so the call can be nested directly inside addTab.
	 */
	private TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, String text, int resid) {
		View v = LayoutInflater.from(ctx).inflate(R.layout.bottom_tab_view, null);
		ImageView img = (ImageView) v.findViewById(R.id.tab_item_image);
		TextView txt = (TextView) v.findViewById(R.id.tab_item_text);
		img.setImageDrawable(getResources().getDrawable(resid));
		txt.setText(text);
		return spec.setIndicator(v);
	}

	private void replaceFragment(int tabId) {
		mTabHost.setCurrentTab(tabId);

	}

	@Override
	public void changeTab(int tabId) {
		replaceFragment(tabId);
	}
	
}
