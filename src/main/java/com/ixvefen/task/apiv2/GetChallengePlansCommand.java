/*
 * Requests challenge plans in the mine, invites, friends and external groups, filtered by an
 * optional time window and area. Each non-null argument becomes a key in a time or loc JSON
 * object, and null ones are omitted, so passing all nulls sends {} for both. The inherited execute
 * parses the results into EventData.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.EventData;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetChallengePlansCommand extends
GetCannonballRestCommand<ArrayList<EventData>> {
	
    private static final String TAG = GetPlansIndexMeCommand.class.getSimpleName();


	public GetChallengePlansCommand(final Context context, final Long min, final Long max, final Double lat, final Double longt, final Float radius) {
		super("plans/index/v/2047/groups/[\"mine\",\"invites\",\"friends\",\"external\"]/time/{time}/loc/{loc}/challenge/true", context);
		final JSONObject loc = new JSONObject();
		final JSONObject time = new JSONObject();
			try
			{
				
				// min is stored under endMin and max under startMax; e.g. min=100 and max=200 give
				// {"endMin":100,"startMax":200}.
				if (min != null)
				{
					time.put("endMin", min);
				}
				if (max != null)
				{
					time.put("startMax", max);
				}

        		if (lat != null)
                {
                    loc.put("lat", lat);
                }
                if (longt != null)
                {
                    loc.put("long", longt);
                }
                if (radius != null)
                {
                    loc.put("radius", radius);
                }
				
			} catch (final JSONException e) {
				LogUtil.log(TAG, "Error while put params to time", e);
			}
			// Both params are set even if a put failed, so the template always has values for
			// {time} and {loc}.
			params.put("loc", loc.toString());
			params.put("time", time.toString());
			
			parser = new GetFilledPlansParser();
	}
}
