/*
 * Adapter that shows a list of LocationData as rows with the name over the address and a fixed
 * arrow icon, reusing row views through a ViewHolder stored in each view's tag.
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

public class AddEventWherePlaceAdapter extends ArrayAdapter<LocationData> {

	private LayoutInflater inflater;

	public AddEventWherePlaceAdapter (Context context, List<LocationData> objects) {
		super(context, R.layout.checkin_list_item, objects);
		inflater = LayoutInflater.from(context);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		// Inflate and tag a holder only for a new row; a recycled row brings its holder back from
		// the tag.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.checkin_list_item, parent, false);
			holder = new ViewHolder(rowView);
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder)rowView.getTag();
		}
        LocationData item = getItem(position);
        // A null item leaves the recycled row's previous text in place; otherwise both texts and
        // the arrow are set on every bind.
        if (item != null) {
            holder.subTextView.setText(item.getAddress());
            holder.mainTextView.setText(item.getName());
            holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.event_entry_arrow));
        }
		return rowView;
	}
	
	/**
	 * Holds the three child views so their lookups happen once per inflated row.
	 */
	private class ViewHolder {
		TextView mainTextView;
		TextView subTextView;
		ImageView imageView;
		public ViewHolder(View view) {
			mainTextView = (TextView) view.findViewById(R.id.select_place_item_textview_main);
			subTextView = (TextView) view.findViewById(R.id.select_place_item_textview_sub);
			imageView = (ImageView) view.findViewById(R.id.select_place_item_imageview);
		}
	}

}
