/*
 * Lists onboarding streams as rows of image and name whose selected look comes from WelcomeScreen,
 * which keeps the selection state. Each bind asks isStreamSelected to choose the border and check
 * mark. On click the row reports its user through selectedUser, then asks isStreamSelected again
 * and restyles only that row, with no data-set refresh.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.WelcomeScreen;
import com.ixvefen.data.OnboardingUser;
import com.pkmmte.view.CircularImageView;

import java.util.List;

public class IntroStreamsAdapter extends ArrayAdapter<OnboardingUser> {
    private LayoutInflater inflater;
    private WelcomeScreen mActivity;

    public IntroStreamsAdapter(Context context, List<OnboardingUser> streamList, WelcomeScreen activity) {
        super(context, R.layout.intro_streams_adapter_row, streamList);
        inflater = LayoutInflater.from(context);
        mActivity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuse or inflate view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.intro_streams_adapter_row, parent, false);
        }
        final View background = convertView.findViewById(R.id.stream_background);
        CircularImageView streamImage = (CircularImageView) convertView.findViewById(R.id.stream_image);
        TextView streamText = (TextView) convertView.findViewById(R.id.stream_name);
        final ImageView streamSelected = (ImageView) convertView.findViewById(R.id.stream_selected);
        // The item at this position; the listener below is replaced on every bind, so a recycled
        // row acts on its current user.
        final OnboardingUser onboardingUser = getItem(position);

        streamImage.setImageResource(onboardingUser.getImageDrawable());
        streamText.setText(onboardingUser.getName());
        if (mActivity.isStreamSelected(onboardingUser)) {
            background.setBackgroundResource(R.drawable.rectangular_border_selected);
            streamSelected.setVisibility(View.VISIBLE);
        } else {
            background.setBackgroundResource(R.drawable.rectangular_border);
            streamSelected.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectedUser(onboardingUser);
                // Re-reads the state after selectedUser, so the row shows whatever the activity
                // now records instead of assuming the click toggled it.
                if (mActivity.isStreamSelected(onboardingUser)) {
                    background.setBackgroundResource(R.drawable.rectangular_border_selected);
                    streamSelected.setVisibility(View.VISIBLE);
                } else {
                    background.setBackgroundResource(R.drawable.rectangular_border);
                    streamSelected.setVisibility(View.GONE);
                }
            }
        });

        return convertView;
    }
}
