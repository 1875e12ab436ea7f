/*
 * Renders one help page: onCreateView reads the title and drawable id from the arguments, inflates
 * help_fragment, sets the title in Roboto Regular and shows the drawable.
 */
package com.ixvefen.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.util.FontUtil;

/**
 * One help page. The title and drawable are fixed at construction, kept in the arguments so that a
 * recreated page has them too, and applied on every onCreateView.
 */
public class HelpFragment extends Fragment {
    private String mTitle;
    private int mImageResource;

    /**
     * The platform recreates fragments through this constructor and restores the saved arguments,
     * so onCreateView still finds title and imageResource.
     */
    public HelpFragment() {
    }

    public HelpFragment(String title, int imageResource) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putInt("imageResource", imageResource);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fields are refreshed from the arguments on every view creation rather than set by
        // the constructor.
        mTitle = getArguments().getString("title");
        mImageResource = getArguments().getInt("imageResource");

        View view = inflater.inflate(R.layout.help_fragment, container, false);
        Typeface typeface = FontUtil.getRobotoRegular(getActivity());
        TextView titleTextView = (TextView) view.findViewById(R.id.help_fragment_title);
        ImageView screenImageView = (ImageView) view.findViewById(R.id.help_fragment_image);

        titleTextView.setTypeface(typeface);
        titleTextView.setText(mTitle);
        screenImageView.setImageDrawable(getResources().getDrawable(mImageResource));

        return view;
    }
}
