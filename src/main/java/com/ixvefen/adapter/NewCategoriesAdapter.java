/*
 * Shows stream categories as rows of name and image; tapping a row opens PickNewStreamsActivity
 * with that category's endpoint under the CALENDAR_KEYWORD extra.
 */
package com.ixvefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvefen.PickNewStreamsActivity;
import com.ixvefen.R;
import com.ixvefen.data.StreamCategory;

import java.util.List;

public class NewCategoriesAdapter extends ArrayAdapter<StreamCategory>{

	/**
	 * Extra key under which the category endpoint is sent.
	 */
	public static String CALENDAR_KEYWORD = "CALENDAR_KEYWORD";
	
	private LayoutInflater mInflater;
	private List<StreamCategory> mCategories;
	private Context context;

	public NewCategoriesAdapter(Context context, List<StreamCategory> categories) {
		super(context, R.layout.interesting_calendars_item, categories);
		mInflater = LayoutInflater.from(context);
        mCategories = categories;
        this.context = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View v;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.interesting_calendars_item, parent, false);
		} else {
			v = convertView;
		}
		TextView catTv = (TextView) v.findViewById(R.id.category_name);
		ImageView catImg = (ImageView) v.findViewById(R.id.category_image);
		// mCategories is the same list handed to the superclass, so position indexes it directly.
		catTv.setText(mCategories.get(position).getName());
		catImg.setImageDrawable(context.getResources().getDrawable(mCategories.get(position).getDrawableId()));
		// Set on every bind so a recycled row opens the category now at its position; the endpoint
		// is read from mCategories at click time.
		v.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(context, PickNewStreamsActivity.class);
				i.putExtra(NewCategoriesAdapter.CALENDAR_KEYWORD, mCategories.get(position).getEndpoint());
				context.startActivity(i);
			}
				
		});
		return v;
	}


}
