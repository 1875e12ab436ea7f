/*
 * Reads the "planAlert" object of a response into a PlanAlert. If the object is missing or the
 * body is not valid JSON, the default-constructed PlanAlert is returned without logging or
 * throwing.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanAlert;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanAlertParser extends Parser<PlanAlert>{

	private static final long serialVersionUID = 1L;

	@Override
	public PlanAlert parse(String responseString) throws AuthenticationException, TransportException {
		PlanAlert result = new PlanAlert();
		try {
			JSONObject planAlertJson = new JSONObject(responseString).optJSONObject("planAlert");
			
			if(planAlertJson != null)
			{
				String upid = planAlertJson.optString("upid");
				String uuid = planAlertJson.optString("uuid");
				// Missing numeric fields become 0 through optInt and optLong. The timestamp is
				// read as a long, while timeDiff and the id are ints.
				int timeDiff = planAlertJson.optInt("timeDiff");
				int id = planAlertJson.optInt("alid");
				long timeStamp = planAlertJson.optLong("timestamp");
				
				result.setId(id);
				result.setUpid(upid);
				result.setUuid(uuid);
				result.setTimestamp(timeStamp);
				result.setTimeDiff(timeDiff);
			}
		} catch (JSONException e) {
		}
		return result;
	}
}
