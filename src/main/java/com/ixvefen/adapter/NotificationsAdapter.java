/*
 * Binds notifications into rows that show the sender's name, the message with the sender's name
 * removed, a relative time and the sender's avatar. The avatar is fetched asynchronously through
 * ImageLoader. The avatar view's tag holds the URL the row currently expects, so results that
 * arrive after the row is recycled are dropped. Tapping the avatar passes the sender's uuid to the
 * owning NotificationsCannonballActivity.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvefen.NotificationsCannonballActivity;
import com.ixvefen.R;
import com.ixvefen.data.NotificationData;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationsAdapter extends ArrayAdapter<NotificationData> {

    private LayoutInflater inflater;
    private Typeface typeface;
    private Typeface typefaceBold;

    /**
     * Created once in the constructor. Calendar.getInstance fixes the current time at that moment,
     * so every relative date is measured from when the adapter was built, not from when the row is
     * drawn.
     */
    private Calendar calendar;

    private NotificationsCannonballActivity mActivity;

    public NotificationsAdapter(Context context, List<NotificationData> objects, NotificationsCannonballActivity activity) {
        super(context, R.layout.notifications_list_item, objects);
        inflater = LayoutInflater.from(context);
        typeface = FontUtil.getRobotoRegular(context);
        typefaceBold = FontUtil.getRobotoBold(context);
        calendar = Calendar.getInstance();
        mActivity = activity;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(R.layout.notifications_list_item, parent, false);
            viewHolder = new ViewHolder(row);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        final NotificationData item = getItem(position);

        if (item != null) {
            // Timestamp is in seconds
            Date date = new Date(item.getTimestamp() * 1000L);
            String fullName = item.getSenderUser() != null ? item.getSenderUser().getFullName() : null;
            // For example, sender "Ann Lee" and message "Ann Lee liked your event" give "liked
            // your event". With no sender, fullName is null and the message is shown unchanged.
            String message = item.getSenderUser() != null ? item.getMessage().replace(fullName + " ", "") : item.getMessage();
            String dateString = DateUtil.getDifferenceInDates(date, calendar.getTime());

            viewHolder.authorName.setText(fullName);
            viewHolder.messageText.setText(message);
            viewHolder.dateText.setText(dateString);

            if (item.getSenderUser() != null && !TextUtils.isEmpty(item.getSenderUser().getPhoto())) {
                viewHolder.avatarImage.setVisibility(View.VISIBLE);
                final ViewHolder holder = viewHolder;
                final String photoUrl = item.getSenderUser().getPhoto();
                // Recycling rebinds the same ImageView to another row, which overwrites this tag.
                // The completion listener compares the URL against the tag before setting the
                // bitmap.
                holder.avatarImage.setTag(photoUrl);
                // The placeholder is shown until the photo arrives, which hides the previous row's
                // image.
                holder.avatarImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_tab_my_profile_unselected));
                // The bitmap is set only when loading completes for this row's current photo. A
                // failed or cancelled load leaves the placeholder image.
                ImageLoader.getInstance().loadImage(photoUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (photoUrl.equals(holder.avatarImage.getTag())) {
                            holder.avatarImage.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            } else {
                // Clearing the tag makes any pending load started for this view's previous row
                // fail the URL check, so the placeholder stays.
                viewHolder.avatarImage.setTag(null);
                viewHolder.avatarImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_tab_my_profile_unselected));
            }


            // Typefaces are loaded once in the constructor and reapplied on every bind.
            viewHolder.authorName.setTypeface(typefaceBold);
            viewHolder.messageText.setTypeface(typeface);
            viewHolder.dateText.setTypeface(typeface);

            viewHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the notification's sender uuid, which is passed even when the
                    // notification has no sender user object.
                    mActivity.goToProfile(item.getSenderUuid());
                }
            });

        }
        return row;
    }

    private class ViewHolder {

        private CircularImageView avatarImage;
        private TextView authorName;
        private TextView messageText;
        private TextView dateText;

        public ViewHolder(View view) {
            avatarImage = (CircularImageView) view.findViewById(R.id.notifications_list_item_image);
            authorName = (TextView) view.findViewById(R.id.notifications_list_item_author);
            messageText = (TextView) view.findViewById(R.id.notifications_list_item_message_text);
            dateText = (TextView) view.findViewById(R.id.notifications_list_item_date_text);
        }

    }


}
