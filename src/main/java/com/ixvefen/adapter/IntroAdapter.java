/*
 * Serves pages straight from the list passed in. The list is held by reference, so later changes
 * to it show through getItem and getCount.
 */
package com.ixvefen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages a ready-made list of fragments, in list order.
 */
public class IntroAdapter extends FragmentPagerAdapter {

	private List<Fragment> pages;

	public IntroAdapter(FragmentManager fm, List<Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
