/*
 * Last onboarding page, whose single button ends onboarding by calling a ContinueToMainListener;
 * that listener is set by the owner or else found as the parent fragment or the activity.
 */
package com.ixvefen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvefen.R;

public class OnboardingLastFragment extends Fragment {

    private Button continueButton;

    private ContinueToMainListener mContinueToMainCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_onboarding_last, container, false);

        continueButton = (Button) view.findViewById(R.id.continue_button);

        initListeners();

        return view;

    }

    /**
     * The listener should be set before the button is clicked. If it is missing after a restore, the parent
     * fragment or activity is used when it implements ContinueToMainListener.
     */
    private void initListeners() {

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //finish onboarding
                ContinueToMainListener callback = mContinueToMainCallback;
                if (callback == null && getParentFragment() instanceof ContinueToMainListener) {
                    callback = (ContinueToMainListener) getParentFragment();
                } else if (callback == null && getActivity() instanceof ContinueToMainListener) {
                    callback = (ContinueToMainListener) getActivity();
                }
                if (callback != null) {
                    callback.continueToMain();
                }
            }
        });
    }

    /**
     * Can be called before the view exists, because the button handler reads the field only at
     * click time.
     */
    public void setContinueToMainListener(ContinueToMainListener callback) {
        mContinueToMainCallback = callback;
    }

    public interface ContinueToMainListener {
        public void continueToMain();
    }
}
