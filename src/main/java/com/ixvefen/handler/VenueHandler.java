/*
 * Fetches venues near a location through HttpService one request at a time, keeping a cache of
 * every venue seen plus the ordered ids from recent searches. fetchVenues queues a RequestObject
 * and starts it when idle; startSearch sends the queue head as an intent carrying the command and
 * this handler's ResultReceiver; the receiver saves results, notifies the request's own callback,
 * and markFinished drops the head and starts the next. The venue maps are static and shared by
 * every instance, while each instance has its own queue and busy flag.
 */
package com.ixvefen.handler;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.ixvefen.data.LocationData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetVenuesIndexCommandVerbosity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VenueHandler
{
	public static final String TAG = VenueHandler.class.getSimpleName();
	private static final float MINIMUM_SAFE_RADIUS = 20;
	
	public enum eSearchContext
	{
		MANUAL,
		MAP_MOVEMENT,
	}
	
	/**
	 * Every venue saved, keyed by its vid string; this class only adds entries and never
	 * overwrites one, so the first copy of a venue is kept.
	 */
	private static HashMap<String, LocationData> mAllVenuesMap = new HashMap<String, LocationData>();
	/**
	 * Vids from current results in first-seen order without duplicates; successive searches append
	 * to it until resetCurrentSearchList or an empty result clears it.
	 */
	private static ArrayList<String> mCurrentSearchList = new ArrayList<String>();
	
	/**
	 * Created when the class loads; the constructor makes a Handler, so the class must first be
	 * used on a thread with a Looper.
	 */
	private static VenueHandler mVenueHandler = new VenueHandler();

	public static VenueHandler getInstance() {
		return mVenueHandler;
	}
	
	/**
	 * Index 0 is the request being served, and the receiver always reads its callback and extra
	 * from index 0.
	 */
	private ArrayList<RequestObject>                mRequestObjects;
	/**
	 * Set when a request is sent and cleared by markFinished; a request with a null Location never
	 * sets it.
	 */
	private boolean              					mbBusy;
	/**
	 * First venue of the most recent non-empty result list.
	 */
	private LocationData          					mFirstLocation;
	private PlaceSearchResultReceiver               mPlacesResultReceiver;
	
	public HashMap<String, LocationData> allVenues()
	{
		return mAllVenuesMap;
	}
	
	public LocationData firstVenue()
	{
		return mFirstLocation;
	}
	
	public LocationData getVenue(String VID)
	{
		return mAllVenuesMap.get(VID);
	}
	
	/**
	 * Order follows the current search list; a vid absent from the map yields a null entry.
	 */
	public ArrayList<LocationData> currentSearchLocationList()
	{
		ArrayList<LocationData> LocationDataArray = new ArrayList<LocationData>();
		
		for (String VenueID : mCurrentSearchList)
		{
			LocationDataArray.add(getVenue(VenueID));
		}
		
		return LocationDataArray;
	}
	
	public ArrayList<String> currentSearchList()
	{
		return mCurrentSearchList;
	}
	
	public VenueHandler()
	{
		mRequestObjects = new ArrayList<RequestObject>();
		mbBusy = false;
		mPlacesResultReceiver = new PlaceSearchResultReceiver(new Handler());
	}
	
	/**
	 * Removes the head unconditionally, relying on the request whose result just arrived being at
	 * index 0, then sends the next one if any remain.
	 */
	private void markFinished()
	{
		mbBusy = false;
		
		mRequestObjects.remove(0);
		
		if (mRequestObjects.size() > 0)
		{
			startSearch();
		}
	}
	
	public void fetchVenues(Context context,
		                    String searchString,
		                    Location location,
		                    double radius,
		                    IntentServiceResultReceiver resultReceiver,
		                    Object extra)
	{
		if (mbBusy)
		{
			mRequestObjects.add(new RequestObject(context,
												  searchString,
												  location,
												  radius,
												  resultReceiver,
												  extra));
		}
		else
		{
			// Leftovers are discarded so the new request becomes index 0 and is sent at once; for
			// example a head with a null Location stays queued without setting mbBusy, and this
			// clears it.
			mRequestObjects.clear();
			
			mRequestObjects.add(new RequestObject(context,
					                              searchString,
					                              location,
					                              radius,
					                              resultReceiver,
					                              extra));
			
			startSearch();
		}
	}
	
	public void resetCurrentSearchList()
	{
		mCurrentSearchList.clear();
	}
	
	/**
	 * Copies every cached vid in HashMap key order, which is unspecified.
	 */
	public void resetForAllVenuesSearch()
	{
		mCurrentSearchList = new ArrayList<String>(mAllVenuesMap.keySet());
	}

	/**
	 * A head with a null Location is neither sent nor removed and mbBusy stays false, so nothing
	 * more is sent until an idle fetchVenues clears it.
	 */
	private void startSearch()
	{
		if (mRequestObjects.size() > 0)
		{
			RequestObject pendingRequest = mRequestObjects.get(0);
				
			if (pendingRequest.Location() != null)
			{
				// Narrowed to float and raised to the minimum: 12.5 becomes 20, while 150.0 is
				// sent as 150.
				float rad = (float) pendingRequest.Radius();
				
				// Radius adjustments
				if (rad < MINIMUM_SAFE_RADIUS)
					rad = MINIMUM_SAFE_RADIUS;
				
				mbBusy = true;
				
				Intent intent = new Intent(pendingRequest.Context(), HttpService.class);
				GetVenuesIndexCommandVerbosity command = new GetVenuesIndexCommandVerbosity(pendingRequest.Context(),
				                                                                    pendingRequest.Location().getLatitude(),
				                                                                    pendingRequest.Location().getLongitude(),
				                                                                    rad,
				                                                                    pendingRequest.SearchString());
				
				// HttpService takes the command and receiver from these extras; results come back
				// through the receiver's Handler from the constructor.
				intent.putExtra("EXTRA_HTTP_COMMAND", command);
				intent.putExtra("EXTRA_STATUS_RECEIVER", mPlacesResultReceiver);
				pendingRequest.Context().startService(intent);
			}
		}
	}
	
	public void saveSearchedVenues(List<LocationData> venuesJson)
	{   
		for (LocationData location : venuesJson)
		{
			if (mCurrentSearchList.contains(location.getVid()) == false)
			{
				mCurrentSearchList.add(location.getVid().toString());
			}

			if (mAllVenuesMap.containsKey(location.getVid()) == false)
			{
				mAllVenuesMap.put(location.getVid().toString(), location);
			}
		}

		// A non-empty result updates mFirstLocation; an empty one wipes the current list,
		// including vids from earlier searches, while the all-venues map keeps them.
		if (venuesJson.size() > 0)
		{
			mFirstLocation = venuesJson.get(0);
		}
		else
		{
			mCurrentSearchList.clear();
		}

	}

	/**
	 * Holds the arguments of one fetchVenues call until its result arrives.
	 */
	private class RequestObject
	{
		private Context mContext;
		private String mSearchString;
		private Location mLocation;
		private double mRadius;
		private IntentServiceResultReceiver mResultReceiver;
		private Object mExtra;
		
		RequestObject(Context context,
				      String searchString,
				      Location location,
				      double radius,
				      IntentServiceResultReceiver resultReceiver,
			          Object extra){
			mContext = context;
			mSearchString = searchString;
			mLocation = location;
			mRadius = radius;
			mResultReceiver = resultReceiver;
			mExtra = extra;
		}
		
		Context Context()
		{
			return mContext;
		}
		
		String SearchString()
		{
			return mSearchString;
		}
		
		Location Location()
		{
			return mLocation;
		}
		
		double Radius()
		{
			return mRadius;
		}
		
		Object Extra()
		{
			return mExtra;
		};
		
		IntentServiceResultReceiver ResultReceiver()
		{
			return mResultReceiver;
		}
	}
	
	/**
	 * Dispatches HttpService result codes to the callback of the request at the queue head.
	 */
	private class PlaceSearchResultReceiver extends ResultReceiver
	{
		public PlaceSearchResultReceiver(Handler handler)
		{
			super(handler);
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData)
	    {
	        switch (resultCode)
	        {
		        // Running only notifies; the request stays at the head and mbBusy stays true.
		        case 0: // running
		        	if (mRequestObjects.get(0).ResultReceiver() != null)
		        	{
		        		mRequestObjects.get(0).ResultReceiver().onServiceBeforeRun();
		        	}

		            break;

		        // An error still ends the request, so later queued requests get served.
		        case 1: // error happened
		        	if (mRequestObjects.get(0).ResultReceiver() != null)
		        	{
		        		mRequestObjects.get(0).ResultReceiver().onServiceError();
		        	}
		            
		        	markFinished();
		        	
		            break;

		        // onServiceAfterRun receives the request's extra, not the venues, which callers
		        // read from currentSearchList or allVenues. Without a result list both saving and
		        // the callback are skipped, so the caller hears neither success nor error.
		        case 2: // finished
		            if (resultData.getSerializable("EXTRA_RESULT") != null)
		            {
		            	@SuppressWarnings("unchecked")
						List<LocationData> venuesJson = (List<LocationData>) resultData.getSerializable("EXTRA_RESULT");
	
			        	saveSearchedVenues(venuesJson);
			        	
			        	if (mRequestObjects.get(0).ResultReceiver() != null)
			        	{
			        		mRequestObjects.get(0).ResultReceiver().onServiceAfterRun(mRequestObjects.get(0).Extra());
			        	}
		            }
		            // A finish without a result list also ends the request, so the queue moves on.
		            markFinished();
		            break;
	        }
	    }
	}
}
