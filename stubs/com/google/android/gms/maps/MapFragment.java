package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps fragment (a map service that can't be had here): shows a MapView
 * stand-in; getMap() is null until the view exists.
 */
public class MapFragment extends Fragment {

	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(inflater.getContext());
		return mapView;
	}

	public GoogleMap getMap() {
		return mapView == null ? null : mapView.getMap();
	}
}
