/*
 * Picks one random entry from the array stored under the activity name inside "photos" and sets it
 * as both the thumbnail and the full image of the EventData supplied to the constructor. That same
 * EventData instance is modified and returned; no new one is created.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.EventData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoServerParser extends Parser<EventData> {
	
	private static final String TAG = PhotoServerParser.class.getSimpleName();
	private EventData event;
	private String activityName;
	
	public PhotoServerParser(String activity,EventData event) {
		activityName = activity;
		this.event = event;
	}
	
	@Override
	public EventData parse(String responseString) throws AuthenticationException, TransportException
	{
		String choosenOne = null;
		if(responseString != null) {
		try {

				JSONObject photos = new JSONObject(responseString).optJSONObject("photos");
				JSONArray photosArray = photos.optJSONArray(activityName);
				int size = photosArray.length();
				Random r = new Random();
				
				// nextInt(size) returns an index from 0 to size-1, so any entry can be chosen.
				// With 5 photos, the index is 0 to 4.
				int index = r.nextInt(size);
				choosenOne = photosArray.get(index).toString();
							
			} catch (JSONException e) {
				LogUtil.log(TAG, "Error while parse ", e);
			}
		}
		// With a null response or after a JSONException, choosenOne is still null, so both images
		// are set to null.
		event.setThumbImg(choosenOne);
		event.setImg(choosenOne);
		return event ;
	}

}
