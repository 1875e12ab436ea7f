/*
 * Drives a list that runs in two modes over one list of items. updateCategoriesAddedStreams fills
 * it with StreamCategory rows and a count of added streams, and updateStreams fills it with
 * FriendUserData search results; the isSearching flag each call sets decides how getItemViewType
 * classifies rows. getView binds a category row, a stream row with an invite button, or a divider,
 * depending on that type. Each stream-row button carries its FriendUserData as a tag and goes to
 * the listener from setStreamsOnClickListener, while tapping elsewhere on a stream row opens that
 * user's profile.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.ProfileUserActivity;
import com.ixvefen.R;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.StreamCategory;
import com.ixvefen.util.DateUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class NewStreamsAdapter extends BaseAdapter {


    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_ADDED_STREAM = 2;
    private static final int TYPE_STREAM = 3;
    public static String CALENDAR_KEYWORD = "CALENDAR_KEYWORD";

    /**
     * When true, every row is treated as a plain search result whatever its class.
     */
    private boolean isSearching;

    private List<Object> listItems = new ArrayList<Object>();
    private LayoutInflater mInflater;
    private Context context;
    private View.OnClickListener streamsClickListener;
    private View.OnClickListener categoriesClickListener;
    public DetachableResultReceiver addFriendsReceiver;
    public DetachableResultReceiver removeFriendsReceiver;

    /**
     * Drawable resource ids from setInviteButtonIcons: the first state is used for search results
     * and the second for added streams. Both must be set before stream rows are bound, because an
     * unset id of 0 makes getDrawable throw Resources.NotFoundException.
     */
    private int secondListDrawableFirstState;
    private int secondListDrawableSecondState;

    /**
     * Size of the added-streams list from the last updateCategoriesAddedStreams call, shown on the
     * first category row.
     */
    private int numberOfStreams;

    public void setStreamsOnClickListener(View.OnClickListener streamsOnClickListener) {
        this.streamsClickListener = streamsOnClickListener;
    }

    public void setCategoriesOnClickListener(View.OnClickListener categoriesClickListener) {
        this.categoriesClickListener = categoriesClickListener;
    }

    public NewStreamsAdapter(Context context, List<Object> listItems,
                             DetachableResultReceiver addFriendsReceiver,
                             DetachableResultReceiver removeFriendsReceiver,
                             boolean isSearching) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.isSearching = isSearching;
        this.addFriendsReceiver = addFriendsReceiver;
        this.removeFriendsReceiver = removeFriendsReceiver;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Object item = listItems.get(position);

        if (getItemViewType(position) == TYPE_CATEGORY){
            StreamCategory category = (StreamCategory) item;
            // Category rows are always inflated fresh, so convertView is not used for them.
            convertView = mInflater.inflate(R.layout.interesting_calendars_item, parent, false);
            TextView name = (TextView)convertView.findViewById(R.id.category_name);
            TextView count = (TextView)convertView.findViewById(R.id.category_count);
            ImageView image = (ImageView)convertView.findViewById(R.id.category_image);
            convertView.findViewById(R.id.category_separator_line).setVisibility(View.GONE);


            name.setText(category.getName());
            image.setImageDrawable(context.getResources().getDrawable(category.getDrawableId()));
            // The category is stored as the row's tag so the shared categoriesClickListener can
            // tell which category was tapped.
            convertView.setTag(category);
            convertView.setOnClickListener(categoriesClickListener);
            // Only the category at position 0 shows the count. The others hide it with INVISIBLE,
            // which keeps its space in the layout.
            if (position == 0) {
                count.setText(String.format("%d", numberOfStreams));
            } else {
                count.setVisibility(View.INVISIBLE);

            }


        }

        if ((getItemViewType(position) == TYPE_ADDED_STREAM || getItemViewType(position) == TYPE_STREAM)){
            final FriendUserData stream = (FriendUserData) item;
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.event_view_members_list_item, parent, false);

            CircularImageView images = (CircularImageView) convertView.findViewById(R.id.event_view_members_list_item_member_image);
            TextView names = (TextView)convertView.findViewById(R.id.event_view_members_list_item_name_text);
            Button buttons = (Button)convertView.findViewById(R.id.event_view_members_list_item_invite_btn);

            names.setText(stream.getName());
            // The default photo is set first so a recycled row does not show the previous user's
            // picture while the new one loads.
            images.setImageResource(R.drawable.default_photo);
            setImage(images, stream);
            buttons.setVisibility(View.VISIBLE);

            // Added streams get the second-state background and search results the first, so the
            // two kinds of stream row look different.
            if (getItemViewType(position) == TYPE_ADDED_STREAM) {
                buttons.setBackgroundDrawable(context.getResources().getDrawable(secondListDrawableSecondState));
            } else {
                buttons.setBackgroundDrawable(context.getResources().getDrawable(secondListDrawableFirstState));
            }
            buttons.setOnClickListener(streamsClickListener);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startProfileUserActivity(stream);
                }
            });
            // The tag lets streamsClickListener find which stream the tapped button belongs to.
            buttons.setTag(stream);
        }
        // A recycled divider is returned unchanged, since it has no data to bind.
        if (getItemViewType(position) == TYPE_SEPARATOR && convertView == null) {
            convertView = mInflater.inflate(R.layout.streams_picker_following_divider, parent, false);
        }
        return convertView;
    }

    private void setImage(CircularImageView imageview, FriendUserData item) {
        // Phonebook contacts (sms medium) use their contact photo URI. Otherwise a photo equal to
        // the fixed placeholder URL is replaced by a random bundled avatar, which is also stored
        // on the item. Any other photo URL is loaded, and an empty photo gets a random avatar that
        // is not stored.
        if (contactFromPhoneBook(item)) {
            ImageLoader.getInstance().displayImage(item.getPhonebookPhotoUri(), imageview);
        } else if (!TextUtils.isEmpty(item.getPhoto())) {
            if (item.getPhoto().equals("https://assets.example/default_avatar.png") || item.getPhoto().isEmpty()) {
                int random = DateUtil.getRandomAvatar();
                item.setDefaultAvatar(random);
                imageview.setImageDrawable(context.getResources().getDrawable(item.getDefaultAvatar()));
            } else {
                ImageLoader.getInstance().displayImage(item.getPhoto(), imageview);
            }
        } else {
            imageview.setImageDrawable(context.getResources().getDrawable(DateUtil.getRandomAvatar()));
        }
    }

    private boolean contactFromPhoneBook(FriendUserData item) {
        return (item.getMediumType() == FriendUserData.MediumType.sms);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    public void updateCategoriesAddedStreams(List<StreamCategory> categories, List<FriendUserData> addedStreams ) {
        isSearching = false;

        listItems.clear();
        listItems.addAll(categories);

        // Only the size is kept; the added streams themselves are not put into the list.
        numberOfStreams = addedStreams.size();

        notifyDataSetChanged();
    }

    public void updateStreams(ArrayList<FriendUserData> streams) {
        isSearching = true;

        listItems.clear();
        listItems.addAll(streams);
        notifyDataSetChanged();
    }

    public void removeStreamFromList(FriendUserData stream) {
        // Removes the item by equals without notifying, so the change appears on the next
        // notifyDataSetChanged.
        listItems.remove(stream);
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not stay with its item when the list
        // changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Outside search mode, the row type follows the item's class: FriendUserData gives
        // TYPE_ADDED_STREAM, StreamCategory gives TYPE_CATEGORY, and anything else gives a
        // separator.
        return (isSearching) ? TYPE_STREAM : (listItems.get(position) instanceof FriendUserData) ? TYPE_ADDED_STREAM : (listItems.get(position) instanceof StreamCategory) ? TYPE_CATEGORY : TYPE_SEPARATOR ;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    public void setInviteButtonIcons(int firstStateIcon, int secondStateIcon) {
        secondListDrawableFirstState = firstStateIcon;
        secondListDrawableSecondState = secondStateIcon;
    }

    private void startProfileUserActivity(FriendUserData data) {
        Intent intent = new Intent(context, ProfileUserActivity.class);
        // The profile screen receives the user under EXTRA_USER, so FriendUserData must be
        // storable as an Intent extra.
        intent.putExtra("EXTRA_USER", data);
        intent.putExtra("IS_ACTIVITY", true);
        context.startActivity(intent);
    }

}
