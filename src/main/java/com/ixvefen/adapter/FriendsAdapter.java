/*
 * Turns plan members into rows that reuse the image-and-title cell layout of the browse grid. Each
 * row shows the member's full name, plus either their photo loaded from its URL through the shared
 * ImageLoader or a bundled default picture.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.data.CannonballUserData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of plan members: photo and full name.
 */
public class FriendsAdapter extends ArrayAdapter<CannonballUserData> {

	private LayoutInflater inflater;

	public FriendsAdapter(Context context, List<CannonballUserData> members) {
		super(context, R.layout.image_title_item, members);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a null convertView costs an inflation; otherwise the list's recycled row is
		// refilled in place.
		if (view == null) {
			view = inflater.inflate(R.layout.image_title_item, parent, false);
		}
		ImageView photo = (ImageView) view.findViewById(R.id.image_title_item_image);
		TextView name = (TextView) view.findViewById(R.id.image_title_item_text);

		CannonballUserData member = getItem(position);
		name.setText(member.getFullName());
		// A recycled row can still show the previous member's photo, so the empty case must set
		// the default drawable explicitly. TextUtils.isEmpty treats null and "" alike.
		if (TextUtils.isEmpty(member.getPhoto())) {
			photo.setImageResource(R.drawable.default_photo);
		} else {
			ImageLoader.getInstance().displayImage(member.getPhoto(), photo);
		}
		return view;
	}
}
