/*
 * Lists streams as rows with an avatar, a name and an add button. A row tap goes to
 * StartProfileCallback and a button tap goes to AddStreamCallback; both are called without null
 * checks, so the constructor must be given both. Each button's own background is cached in its tag
 * and put back on every bind, so the following icon does not carry over to another stream.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.util.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.pkmmte.view.CircularImageView;

import java.util.List;

public class StreamsAdapter extends ArrayAdapter<FriendUserData> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list handed to the ArrayAdapter superclass; rows read from it by position.
     */
    private List<FriendUserData> mStreams;
    private AddStreamCallback addStreamCallback;
    private StartProfileCallback startProfileCallback;

    public interface AddStreamCallback {
        public void addStream(FriendUserData data);
    }

    public interface StartProfileCallback {
        public void startProfileUserActivity(FriendUserData data);
    }

    public StreamsAdapter(Context context, List<FriendUserData> streams, AddStreamCallback addStreamCallback,
                          StartProfileCallback startProfileCallback) {
        super(context, R.layout.streams_calendar_item, streams);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mStreams = streams;
        this.addStreamCallback = addStreamCallback;
        this.startProfileCallback = startProfileCallback;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.streams_calendar_item, parent, false);
        }

        CircularImageView streamImageView = (CircularImageView) convertView.findViewById(R.id.stream_image_view);
        TextView streamNameTextView = (TextView) convertView.findViewById(R.id.stream_name);
        Button btnAddStream = (Button) convertView.findViewById(R.id.stream_button);
        // Only the first bind of a view caches the background, so later binds restore the layout's
        // original background and not the following icon.
        if (btnAddStream.getTag() == null) {
            btnAddStream.setTag(btnAddStream.getBackground());
        }
        btnAddStream.setBackgroundDrawable((Drawable) btnAddStream.getTag());

        streamNameTextView.setText(mStreams.get(position).getName());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, so the click uses the item that sat at that
                // position when the row was last bound.
                startProfileCallback.startProfileUserActivity(mStreams.get(position));
            }
        });

        String streamPhotoURL = mStreams.get(position).getPhoto();

        // Fall back to a random bundled avatar
        if (streamPhotoURL.equals("https://assets.example/default_avatar.png") || streamPhotoURL.isEmpty()) {
            streamPhotoURL = "drawable://" + DateUtil.getRandomAvatar();
        }

        // false tells the loader not to use the view's measured size when decoding the image.
        ImageAware streamImageViewAware = new ImageViewAware(streamImageView, false);
        ImageLoader.getInstance().displayImage(streamPhotoURL, streamImageViewAware);

        btnAddStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStreamCallback.addStream(mStreams.get(position));
                // The button switches to the following icon right after the callback. getView
                // restores the button's original background when the row is rebound.
                v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.following_icon));
            }
        });
        return convertView;
    }
}
