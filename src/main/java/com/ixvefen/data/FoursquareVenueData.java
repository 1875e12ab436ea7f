package com.ixvefen.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A venue from a Foursquare search. Only name, address and position are read, so id, distance,
 * state and city are not kept.
 */
public class FoursquareVenueData extends CacheObject implements Serializable {

	private String name;
	private String address;
	private double lat;
	private double lng;

	/**
	 * Note the order: longitude before latitude.
	 */
	public FoursquareVenueData(String id, String name, int distance, String address, String state, String city, double lng, double lat) {
		this.name = name;
		this.address = address;
		this.lng = lng;
		this.lat = lat;
	}

	public String getName() {
		return name;
	}
	public String getAddress() {
		return address;
	}
	public LatLng getGeoPoint() {
		return new LatLng(lat, lng);
	}
}
