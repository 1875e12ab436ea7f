/*
 * First onboarding page, whose two buttons call the skip-tour and take-tour listeners declared
 * here; OnboardingPopup sets both listeners when it builds this page.
 */
package com.ixvefen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvefen.R;

public class OnboardingFirstFragment extends Fragment {

    private Button skipTourButton;
    private Button takeTourButton;

    /**
     * Both start null, so a freshly constructed page has no listener until its owner calls the
     * setters below.
     */
    private TakeTourListener mTakeTourCallback;
    private SkipTourListener mSkipTourCallback;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_onboarding_first, container, false);

        skipTourButton = (Button) view.findViewById(R.id.skip_tour_button);
        takeTourButton = (Button) view.findViewById(R.id.take_tour_button);

         initListeners();

        return view;
    }


    /**
     * Both listeners must be set before a click. A missing listener falls back to the parent
     * fragment when it implements it, else the click does nothing.
     */
    private void initListeners() {

        skipTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent found here is stored in the field, so later clicks reuse it without
                // another lookup.
                if (mSkipTourCallback == null && getParentFragment() instanceof SkipTourListener) {
                    mSkipTourCallback = (SkipTourListener) getParentFragment();
                }
                if (mSkipTourCallback != null) {
                    mSkipTourCallback.skipTour();
                }
            }
        });

        takeTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTakeTourCallback == null && getParentFragment() instanceof TakeTourListener) {
                    mTakeTourCallback = (TakeTourListener) getParentFragment();
                }
                if (mTakeTourCallback != null) {
                    mTakeTourCallback.takeTour();
                }
            }
        });
    }


    /**
     * A plain setter with no view access, so it can be called before the page is added, as the
     * popup's adapter does.
     */
    public void setSkipTourListener(SkipTourListener callback) {
        mSkipTourCallback = callback;
    }

    public void setTakeTourListener(TakeTourListener callback) {
        mTakeTourCallback = callback;
    }

    public interface TakeTourListener {
        public void takeTour();
    }

    public interface SkipTourListener {
        public void skipTour();
    }
}
