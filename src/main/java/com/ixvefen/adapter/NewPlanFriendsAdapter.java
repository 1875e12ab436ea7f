/*
 * Shows friends as rows with a photo, name and invite toggle, and hides rows whose name does not
 * start with the current filter. getItemViewType decides for each position whether its row is
 * shown. getView then binds a new or recycled item layout, or returns an empty placeholder View
 * for a hidden row. Toggling a row writes the invited flag onto its FriendUserData and reports the
 * change through AddFriendCallback, so the flag only changes once a callback is set.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvefen.R;
import com.ixvefen.data.FriendUserData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewPlanFriendsAdapter extends ArrayAdapter<FriendUserData> {

    private LayoutInflater inflater;
    private AddFriendCallback callback;
    private Context context;
    /**
     * Prefix used by getItemViewType. It starts empty, which shows every row, and setFilter only
     * stores it, so rows change only when the list next rebinds them.
     */
    private String filter;

    public void setCallback(AddFriendCallback callback) {
        this.callback = callback;
    }


    public NewPlanFriendsAdapter(Context context, List<FriendUserData> objects) {
        super(context, R.layout.add_friends_list_item_ui2, objects);
        inflater = LayoutInflater.from(context);
        filter = "";
        this.context = context;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    // Type 0 rows match the filter; type 1 rows are hidden by it
    @Override
    public int getItemViewType(int position) {
        // For example, filter "Jo" keeps "John" (compared as "john" against "jo") but hides "Ann";
        // a null item is always type 1.
        FriendUserData user = this.getItem(position);
        if (user != null) {
            String userName = user.getName().toLowerCase();
            if (filter.equals("") || userName.startsWith(filter.toLowerCase())) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final FriendUserData user = getItem(position);
        int type = getItemViewType(position);

        if (type == 0) {
            if (convertView == null) {
                // Views are recycled only within the same row type, so a non-null convertView here
                // was inflated below and already carries a ViewHolder tag.
                convertView = inflater.inflate(R.layout.add_friends_list_item_ui2, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            convertView.setVisibility(View.VISIBLE);

            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getPhoto(), viewHolder.userPhoto);

                viewHolder.textView.setText(user.getName());

                // The old listener is removed before the checked state is restored; otherwise
                // setChecked on a recycled row would fire the previous row's listener and invite
                // or uninvite the wrong friend.
                viewHolder.addButton.setOnCheckedChangeListener(null);
                viewHolder.addButton.setChecked(user.isInvited());

                viewHolder.addButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // With no callback set, the toggle changes on screen but the user's
                        // invited flag keeps its old value.
                        if (callback != null && isChecked) {
                            user.setInvited(true);
                            callback.afterFriendAdded(user);
                        } else if (callback != null && !isChecked) {
                            user.setInvited(false);
                            callback.afterFriendRemoved(user);
                        }
                    }
                });
            }
        } else {
            // A hidden row is a bare View with no content, and it is reused as is when recycled.
            convertView = convertView == null ? new View(context) : convertView;
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView userPhoto;
        private TextView textView;
        private ToggleButton addButton;

        public ViewHolder(View view) {
            userPhoto = (ImageView) view.findViewById(R.id.friend_photo);
            textView = (TextView) view.findViewById(R.id.friend_name_text);
            addButton = (ToggleButton) view.findViewById(R.id.friend_add_button);
        }

    }

    public interface AddFriendCallback {
        public void afterFriendAdded(FriendUserData user);

        public void afterFriendRemoved(FriendUserData user);

    }


}
