/*
 * Runs venue searches one at a time through HttpService, queueing searches that arrive while one
 * is in flight and caching returned venues by name plus address. search appends to the queue and
 * starts work only when idle; startSearch sends the queue head; the receiver caches and reports a
 * terminal result, drops the head and calls startSearch again, which clears the busy flag once the
 * queue is empty. Queue, flag and caches are plain fields updated without locking, and results
 * arrive through a Handler created on the constructing thread.
 */
package com.ixvefen.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ixvefen.data.FoursquareVenueData;
import com.ixvefen.data.LocationData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetVenuesIndexCommandVerbosity;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class NewVenueHandler {
	/**
	 * Smaller radii are raised to this before sending; a requested 5 becomes 20.
	 */
	private static final float MINIMUM_SAFE_RADIUS = 20;
	/**
	 * True from sending a request until startSearch finds the queue empty; search checks it so two
	 * requests are never in flight at once.
	 */
	private boolean isEngaged = false;
	private OnSearchCompleted listener = null;
	private Context context;
	/**
	 * Pending searches in arrival order; index 0 is the one in flight and stays queued until its
	 * result arrives.
	 */
	private ArrayList<VenueObject> queue;
	private DetachableResultReceiver searchReceiver;
	/**
	 * Both caches keep the first venue seen for a key and ignore later ones with the same key.
	 */
	private HashMap<String, LocationData> hash;
	private HashMap<String, FoursquareVenueData> hashFoursquare;
	
	
	
	private class VenueObject {
		public double lat, longt;
		String[] keywords;
		float radius;
		
		public VenueObject(double lat, double longt, float radius, String... keywords) {
			this.lat = lat;
			this.longt = longt;
			this.radius = radius;
			this.keywords = keywords;
		}
	}
	
	// Interface for listener
	
	public interface OnSearchCompleted {
		public void onComplete(ArrayList<LocationData> venues);
	}
	
	public NewVenueHandler(Context c) {
		queue = new ArrayList<VenueObject>();
		hash = new HashMap<String, LocationData>();
		hashFoursquare = new HashMap<String, FoursquareVenueData>();
		searchReceiver = new DetachableResultReceiver(new Handler());
		searchReceiver.setReceiver(new PlaceSearchResultReceiver());
		context = c;
	}
	
	/**
	 * While another search is in flight this one only waits, and is sent after every earlier one
	 * ends.
	 */
	public void search(double lat, double longt, float radius, String... keywords) {
		queue.add(new VenueObject(lat, longt, radius, keywords));
		if (!isEngaged) {
			startSearch(context);
		}
	}
	
	// Setters
	
	public void setOnSearchCompleteListener(OnSearchCompleted listener) {
		this.listener = listener;
	}
	
	/**
	 * Sends the head without removing it; the receiver removes it. The radius is clamped on the
	 * queued object itself, so it holds the value actually sent.
	 */
	private void startSearch(Context context) {
		if (queue.size() > 0) {
			isEngaged = true;
			VenueObject currentItem = queue.get(0);
			
			// Radius adjustments
			
			if (currentItem != null && currentItem.radius < MINIMUM_SAFE_RADIUS)
				currentItem.radius = MINIMUM_SAFE_RADIUS;
			
	        HttpService.request(context, searchReceiver, new GetVenuesIndexCommandVerbosity(context, currentItem.lat, currentItem.longt, currentItem.radius , currentItem.keywords));
	        
		} else
			isEngaged = false;
	}
	
	public LocationData getFromHash(String tag) {
		return hash.get(tag);
	}
	
	public FoursquareVenueData getFromFoursquareHash(String tag) {
		return hashFoursquare.get(tag);
	}
	
	public void addToHash(ArrayList<LocationData> list) {
		for (LocationData loc : list) {
			// The key is a plain concatenation, so name "AB" with address "C" and name "A" with
			// address "BC" both give "ABC" and only the first is kept.
			String tag = loc.getName().concat(loc.getAddress());
			if (!hash.containsKey(tag))
				hash.put(tag, loc);
		}
	}
	
	public void addToHash(LocationData data) {
		String tag = data.getName().concat(data.getAddress());
		if (!hash.containsKey(tag))
			hash.put(tag, data);
	}
	
	public void addToFoursquareHash(ArrayList<FoursquareVenueData> list) {
		for (FoursquareVenueData loc : list) {
			String tag = loc.getName().concat(loc.getAddress());
			if (!hashFoursquare.containsKey(tag))
				hashFoursquare.put(tag, loc);
		}
	}
	
	public void addToFoursquareHash(FoursquareVenueData data) {
		String tag = data.getName().concat(data.getAddress());
		if (!hashFoursquare.containsKey(tag))
			hashFoursquare.put(tag, data);
	}
	
	// MARK: Inner Classes
	
    private class PlaceSearchResultReceiver implements DetachableResultReceiver.Receiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Codes other than 1 and 2 are ignored, so only these two move the queue forward.
			switch (resultCode)
			{
			// An error ends the search as a finish with no result list does.
			case 1: // error
			case 2: // finished
				// With no list under this key nothing is cached and the listener is not called for
				// that search.
				ArrayList<LocationData> data = (ArrayList<LocationData>)resultData.getSerializable("EXTRA_RESULT");
				if (data != null) {
					
					// Add results to hash
					addToHash(data);
					
					if (listener != null)
						listener.onComplete(data);
				}
				// The head is removed only after the listener runs, so a search queued from inside
				// onComplete sees isEngaged still true, goes to the tail and is sent by the
				// startSearch below.
				queue.remove(0);
				startSearch(context);
				break;
			}
		}
    }
}
