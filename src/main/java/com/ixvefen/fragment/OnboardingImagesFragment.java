package com.ixvefen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvefen.R;

/**
 * Onboarding page that shows the single drawable passed to its constructor, kept in its arguments.
 */
public class OnboardingImagesFragment extends Fragment {

    private ImageView mImage;

    private int mDrawable;

    /**
     * Leaves mDrawable at 0, so a page created this way gets no image resource from the caller.
     */
    public OnboardingImagesFragment(){}

    public OnboardingImagesFragment(int drawable) {
        Bundle arguments = new Bundle();
        arguments.putInt("drawable", drawable);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The drawable is kept in the arguments, so a page recreated by the platform keeps it.
        if (getArguments() != null) {
            mDrawable = getArguments().getInt("drawable");
        }
        View view = inflater.inflate(R.layout.fragment_onboarding_images, container, false);

        mImage = (ImageView) view.findViewById(R.id.image);

        mImage.setImageResource(mDrawable);

        return view;
    }
}
