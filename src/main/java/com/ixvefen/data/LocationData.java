/*
 * Maps a venue row in the venues table through ORMLite, keyed by the string vid, with a name, an
 * address, a city, a state and a coordinate pair. distance and country are not columns and hold
 * only what was set on this object. xCoord holds latitude and yCoord longitude, as setGeoPoint and
 * getGeoPoint show. geoPoint gives the same position in GeoPoint's integer microdegree form.
 * equals and hashCode both rely on vid alone.
 */
package com.ixvefen.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "venues")
public class LocationData extends CacheObject implements Serializable {
	public static final String VENUE_FSID = "fsid";
	public static final String VENUE_ID = "vid";
	public static final String VENUE_NAME = "name";
	public static final String VENUE_ADDRESS = "address";
	public static final String VENUE_Y = "y";
	public static final String VENUE_X = "x";
	public static final String VENUE_STATE = "state";
	public static final String VENUE_CITY = "city";

	@DatabaseField(columnName = VENUE_ID, id = true, useGetSet = true)
	private String vid;

	@DatabaseField(columnName = VENUE_FSID, useGetSet = true)
	private String fsid;

	@DatabaseField(columnName = VENUE_NAME, useGetSet = true)
	private String name;

	@DatabaseField(columnName = VENUE_ADDRESS, useGetSet = true)
	private String address;

	@DatabaseField(columnName = VENUE_X, useGetSet = true)
	private Double xCoord;

	@DatabaseField(columnName = VENUE_Y, useGetSet = true)
	private Double yCoord;

	private Double distance;

	@DatabaseField(columnName = VENUE_STATE, useGetSet = true)
	private String state;

	@DatabaseField(columnName = VENUE_CITY, useGetSet = true)
	private String city;

	private String country;

	/**
	 * Coordinates arrive as strings. Each must be non-null, and a non-numeric value throws
	 * NumberFormatException from Double.parseDouble.
	 */
	public LocationData(String vid, String fsid, String title, double distance, String address, String state, String city, String xCoord, String yCoord) {
		super();
		this.vid = vid;
		this.fsid = fsid;
		this.name = title;
		this.address = address;
		this.distance = distance;
		this.state = state;
		this.city = city;

		// An empty string becomes 0.0 instead of failing to parse, so a venue without coordinates
		// sits at 0,0.
		if (!xCoord.equals("")) {
			this.xCoord = Double.parseDouble(xCoord);
		} else {
			this.xCoord = 0.0;
		}

		if (!yCoord.equals("")) {
			this.yCoord = Double.parseDouble(yCoord);
		} else {
			this.yCoord = 0.0;
		}
	}

	/**
	 * Sets both coordinates to 0.0, so geoPoint and getGeoPoint can unbox them.
	 */
	public LocationData(String name) {
		super();
		this.name = name;
		this.xCoord = 0.0;
		this.yCoord = 0.0;
	}

	/**
	 * Used by ORMLite for loaded rows. Coordinates and distance stay null until they are set.
	 */
	public LocationData() {
	}

	@Override
	public String toString() {
		return name;
	}

	public String getVid() {
		return vid;
	}

	public String getFsid() {
		return fsid;
	}

	/**
	 * Multiplies each value by 1E6 and truncates it with the int cast. For example, latitude
	 * 40.7128 gives 40712800.
	 */
	public GeoPoint geoPoint() {
		int x = (int) (xCoord * 1E6);
		int y = (int) (yCoord * 1E6);
		return new GeoPoint(x, y);
	}

	public LatLng getGeoPoint() {
		return new LatLng(this.xCoord, this.yCoord);
	}

	public void setGeoPoint(LatLng point) {
		this.xCoord = point.latitude;
		this.yCoord = point.longitude;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setFsid(String fsid) {
		this.fsid = fsid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Unboxes distance, so it needs a value from the full constructor or from setDistance first.
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Double getXCoord() {
		return xCoord;
	}

	public void setXCoord(Double xCoord) {
		this.xCoord = xCoord;
	}

	public Double getYCoord() {
		return yCoord;
	}

	public void setYCoord(Double yCoord) {
		this.yCoord = yCoord;
	}

	/**
	 * Two venues are equal only when vid is non-null and the same on both. A venue with a null vid
	 * is not equal even to itself.
	 */
	public boolean equals(Object another) {
		if (another == null || !(another instanceof LocationData))
			return false;

		LocationData loc = (LocationData) another;
		return (vid != null && vid.equals(loc.getVid()));
	}

	@Override
	public int hashCode() {
		return vid != null ? vid.hashCode() : 0;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
