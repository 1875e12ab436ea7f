package com.ixvefen.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per past activity name; row i shows categories.get(i).
 */
public class CategoriesAdapter extends ArrayAdapter<String> {

	public CategoriesAdapter(Context context, List<String> categories) {
		super(context, android.R.layout.simple_list_item_1, categories);
	}
}
