/*
 * Shows onboarding as a near-full-screen dialog holding a five-page ViewPager with a circle
 * indicator. The pages are the intro page, three image pages and the last page. The popup
 * implements the listener interfaces of the intro and last pages, so take-tour jumps to the first
 * image page and skip or continue dismisses the dialog.
 */
package com.ixvefen.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixvefen.App;
import com.ixvefen.R;
import com.viewpagerindicator.CirclePageIndicator;

public class OnboardingPopup extends DialogFragment implements OnboardingFirstFragment.TakeTourListener, OnboardingFirstFragment.SkipTourListener, OnboardingLastFragment.ContinueToMainListener {

    private ViewPager mPager;

    /**
     * Must match the cases in getItem, because positions outside 0 to 4 produce a null fragment.
     */
    private static final int NUM_PAGES = 5;
    private PagerAdapter mPagerAdapter;

    private CirclePageIndicator mPageIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_screen_slide_onboarding, container, false);
        // Requested before the inflated view becomes the dialog's content, since a window feature
        // cannot be requested after content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.activity_help_indicator);
        // The child fragment manager makes the pages children of this dialog, so their
        // getParentFragment fallback finds this popup.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPageIndicator.setViewPager(mPager);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Sized on every resume to 95% of the screen on each axis, truncated to whole pixels; a
        // 1080 by 1920 screen gives 1026 by 1824.
        Point radiusScreenSize = App.getScreenSize(getActivity());
        int scrWidth = (int) (radiusScreenSize.x * 0.95);
        int scrHeight = (int) (radiusScreenSize.y * 0.95);
        getDialog().getWindow().setLayout(scrWidth, scrHeight);
    }

    @Override
    public void takeTour() {
        mPager.setCurrentItem(1);
    }

    @Override
    public void skipTour() {
        getDialog().dismiss();
    }

    @Override
    public void continueToMain() {
        getDialog().dismiss();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case 0:
                    OnboardingFirstFragment firstFragment = new OnboardingFirstFragment();
                    fragment = firstFragment;
                    // Listeners are set only on pages built here. A page that
                    // FragmentStatePagerAdapter restores from saved state skips this step and
                    // relies on its own parent lookup.
                    firstFragment.setSkipTourListener(OnboardingPopup.this);
                    firstFragment.setTakeTourListener(OnboardingPopup.this);
                    break;
                case 1:
                    OnboardingImagesFragment onb1 = new OnboardingImagesFragment(R.drawable.onb1);
                    fragment = onb1;
                    break;
                case 2:
                    OnboardingImagesFragment onb2 = new OnboardingImagesFragment(R.drawable.onb2);
                    fragment = onb2;
                    break;
                case 3:
                    OnboardingImagesFragment onb3 = new OnboardingImagesFragment(R.drawable.onb3);
                    fragment = onb3;
                    break;
                case 4:
                    OnboardingLastFragment onbL = new OnboardingLastFragment();
                    fragment = onbL;
                    onbL.setContinueToMainListener(OnboardingPopup.this);

                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
