/*
 * Shows one page of the intro tutorial. The position stored in the arguments selects a drawable
 * and a caption through setDataForPosition. Only position 8 shows a done link, which opens the
 * main screen and finishes the hosting activity. Positions outside 1 to 8 keep the layout's own
 * image and text.
 */
package com.ixvefen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.NewMainActivity;
import com.ixvefen.R;
import com.ixvefen.util.FontUtil;

public class IntroCannonballFragment extends Fragment {
    private int mPosition;
    private TextView textView;
    private TextView doneTextView;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The position is kept in the arguments, so a page recreated by the platform keeps it.
        mPosition = getArguments().getInt("position");

        View view = inflater.inflate(R.layout.intro_cannonball_fragment, container, false);

        imageView = (ImageView) view.findViewById(R.id.intro_welcome_image);
        textView = (TextView) view.findViewById(R.id.intro_welcome_title);
        doneTextView = (TextView) view.findViewById(R.id.done_text_view);
        // Finishing the activity after starting NewMainActivity means going back does not return
        // to the intro.
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewMainActivity.start(IntroCannonballFragment.this.getActivity());
                IntroCannonballFragment.this.getActivity().finish();
            }
        });

        // Only the title gets Roboto Light; the done text keeps the layout's font.
        textView.setTypeface(FontUtil.getRobotoLight(getActivity()));

        setDataForPosition(mPosition);

        // 8 is the last case handled in setDataForPosition, so this check must change along with
        // the number of pages.
        if (mPosition == 8) {
            doneTextView.setVisibility(View.VISIBLE);
        } else {
            doneTextView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Used by the platform when recreating the page; the position then comes from the restored
     * arguments.
     */
    public IntroCannonballFragment() {
    }

    /**
     * Positions are 1-based: 1 is the first page and 8 the last.
     */
    public IntroCannonballFragment(int pozition) {
        Bundle arguments = new Bundle();
        arguments.putInt("position", pozition);
        setArguments(arguments);
    }

    /**
     * Each case sets both the image and the title, with captions as literal strings rather than
     * string resources. Any other position falls to default and leaves both views as inflated.
     */
    private void setDataForPosition(int position) {
        switch (position) {
            case 1:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial1));
                textView.setText("What is Cannonbal? Cannonball turns your calendar into a social streaming app!");
                break;
            case 2:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial2));
                textView.setText("Follow or Unfollow Streams");
                break;
            case 3:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial3));
                textView.setText("Quick Create an Event");
                break;
            case 4:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial4));
                textView.setText("Find Friends");
                break;
            case 5:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial5));
                textView.setText("Profile");
                break;
            case 6:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial6));
                textView.setText("Event Create");
                break;
            case 7:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial7));
                textView.setText("Browse");
                break;
            case 8:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial8));
                textView.setText("Notifications and Activity");
                break;

            default:
                break;
        }
    }
}
