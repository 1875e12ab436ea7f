/*
 * Requests feed events around a point from the chosen feed networks within an optional time window
 * and parses them into EventData. Location and radius are required primitives. The four time
 * bounds are added to the time object only when non-null.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.EventData;
import com.ixvefen.data.FeedNetwork;
import com.ixvefen.parser.apiv2.GetFeedsIndexParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedsIndexCommand extends GetCannonballRestCommand<ArrayList<EventData>>{
    
    private static final String TAG = GetFeedsIndexCommand.class.getSimpleName();
    

	public GetFeedsIndexCommand(final Context context,final Long startMin, final Long startMax,final Long endMin, final Long endMax ,double lat, double longt, float radius,final ArrayList<FeedNetwork> source) {
		super("feeds/index/loc/{loc}/source={source}/time={time}", context);
		try
		{
			JSONObject loc = new JSONObject();
			JSONObject time = new JSONObject();

			loc.put("radius", radius);
			loc.put("long", longt);
			loc.put("lat", lat);
			
			// Only the network ids are sent, as a JSON array in source order; source must be
			// non-null for this loop.
			final JSONArray feedSource = new JSONArray();
			for(final FeedNetwork network :source) {
				feedSource.put(network.getNetworkId());
			}
			
			// A failure here is logged, and the time object is sent with whatever keys were
			// already added.
			try
			{
				if(startMin!=null)
				{
					time.put("startMin", startMin);
				}
				if(startMax!=null)
				{
					time.put("startMax", startMax);
				}
				if(endMin!=null)
				{
					time.put("endMin", endMin);
				}
				if(endMax!=null)
				{
					time.put("endMax", endMax);
				}
			} catch (final JSONException e) {
				LogUtil.log(TAG, "Error while put params to time", e);
			}
			params.put("time", time.toString());
			params.put("loc", loc.toString());	
			params.put("source", feedSource.toString());
			parser = new GetFeedsIndexParser();
		} catch (JSONException e) {
			LogUtil.log(TAG, "error while put args",e );
		}		
	}

}
