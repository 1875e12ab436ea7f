/*
 * Shows an eight-page introduction. initViews creates IntroCannonballFragment pages numbered 1 to
 * 8, gives them to IntroAdapter for the ViewPager, and binds a CirclePageIndicator to that pager.
 * onCreate sets a flag from the launching intent's action, and onBackPressed reads it to decide
 * whether leaving also opens NewMainActivity.
 */
package com.ixvefen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.ixvefen.adapter.IntroAdapter;
import com.ixvefen.fragment.IntroCannonballFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class IntroActivity extends FragmentActivity {

  private IntroAdapter mAdapter;
  private ViewPager mViewPager;
  private CirclePageIndicator mPageIndicator;
  private ArrayList<Fragment> mFragmentsList;
  public static final String ACTION_REGISTRATION = "ACTION_REGISTRATION";
  /**
   * True only when the launching intent's action is ACTION_REGISTRATION.
   */
  private boolean actionRegistration;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.intro_activity);

    if (ACTION_REGISTRATION.equals(getIntent().getAction())) {
      actionRegistration = true;
    } else {
      actionRegistration = false;
    }

    initViews();
    initListeners();
  }

  private void initViews() {
    mViewPager = (ViewPager) findViewById(R.id.intro_activity_pager);

    mPageIndicator = (CirclePageIndicator) findViewById(R.id.intro_activity_indicator);

    mFragmentsList = new ArrayList<Fragment>();
    mFragmentsList.add(new IntroCannonballFragment(1));
    mFragmentsList.add(new IntroCannonballFragment(2));
    mFragmentsList.add(new IntroCannonballFragment(3));
    mFragmentsList.add(new IntroCannonballFragment(4));
    mFragmentsList.add(new IntroCannonballFragment(5));
    mFragmentsList.add(new IntroCannonballFragment(6));
    mFragmentsList.add(new IntroCannonballFragment(7));
    mFragmentsList.add(new IntroCannonballFragment(8));

    mAdapter = new IntroAdapter(getSupportFragmentManager(), mFragmentsList);

    mViewPager.setAdapter(mAdapter);

    // The indicator is attached only after the pager has its adapter and pages.
    mPageIndicator.setViewPager(mViewPager);
  }

  @Override
  public void onBackPressed() {
    // In the registration flow, backing out first starts the main screen, then super.onBackPressed
    // finishes this activity.
    if (actionRegistration)
      NewMainActivity.start(this);
    super.onBackPressed();
  }

  private void initListeners() {
    // All three callbacks are empty, so page changes trigger no extra behavior here.
    mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {

      }

      @Override
      public void onPageSelected(int position) {

      }

      @Override
      public void onPageScrollStateChanged(int position) {

      }
    });

  }

}
