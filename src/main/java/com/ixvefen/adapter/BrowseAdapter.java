/*
 * Adapts a list of events to grid cells by reusing a recycled cell when the grid offers one, then
 * filling its title and picture from the event at that position. The picture is loaded through the
 * shared ImageLoader, so App.onCreate must have initialised it first.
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
import com.ixvefen.data.EventData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid of event tiles (image and title) for the Discover browse tab. Cell i is events.get(i).
 */
public class BrowseAdapter extends ArrayAdapter<EventData> {

	private LayoutInflater inflater;

	public BrowseAdapter(Context context, ArrayList<EventData> events) {
		super(context, R.layout.image_title_item, events);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Passing attachToRoot false leaves adding the view to the grid. A recycled view already
		// contains the two child views looked up below.
		if (view == null) {
			view = inflater.inflate(R.layout.image_title_item, parent, false);
		}
		ImageView image = (ImageView) view.findViewById(R.id.image_title_item_image);
		TextView title = (TextView) view.findViewById(R.id.image_title_item_text);

		EventData event = getItem(position);
		title.setText(event.getActivity());
		ImageLoader.getInstance().displayImage(event.getImg(), image);
		return view;
	}
}
