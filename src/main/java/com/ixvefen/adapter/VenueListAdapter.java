/*
 * Shows venues as rows with the venue name, its address underneath and an arrow icon, reusing
 * recycled row views through a ViewHolder stored as the view's tag.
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
import com.ixvefen.data.LocationData;

import java.util.List;

public class VenueListAdapter extends ArrayAdapter<LocationData> {

    private LayoutInflater inflater;
    private Context context;

    public VenueListAdapter(Context context, List<LocationData> objects) {
        super(context, R.layout.checkin_list_item, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.checkin_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // This adapter has one row type, so a recycled row always carries the ViewHolder set
            // when it was inflated and its views are not looked up again.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LocationData item = getItem(position);

        // A null item leaves the recycled row showing whatever it last displayed.
        if (item != null) {
            viewHolder.subTextView.setText(item.getAddress());
            viewHolder.mainTextView.setText(item.getName());
            // The arrow is the same on every row and is set again on each bind.
            viewHolder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.event_entry_arrow));
        }
        return convertView;
    }

    private class ViewHolder {
        TextView mainTextView;
        TextView subTextView;
        ImageView imageView;

        /**
         * Looks up the three views once for each inflated row.
         */
        public ViewHolder(View view) {
            mainTextView = (TextView) view.findViewById(R.id.select_place_item_textview_main);
            subTextView = (TextView) view.findViewById(R.id.select_place_item_textview_sub);
            imageView = (ImageView) view.findViewById(R.id.select_place_item_imageview);
        }
    }
}
