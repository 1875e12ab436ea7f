/*
 * Converts a notifications JSON response into a list of NotificationData, copying each entry's
 * string fields and timestamp in array order. When an entry's text is empty, its message is
 * replaced by a short phrase that translateType picks from its type. Parse errors never escape:
 * they are logged and whatever was collected so far is returned, so an unparseable body gives an
 * empty list.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.NotificationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationsParser extends Parser<ArrayList<NotificationData>> {
	
	private static final String TAG = GetNotificationsParser.class.getSimpleName();
	
	@Override
	public ArrayList<NotificationData> parse(String responseString)
			throws AuthenticationException, TransportException {
		ArrayList<NotificationData> result = new ArrayList<NotificationData>();
		try {
			JSONObject responseObj = new JSONObject(responseString);
			// Without a "notifications" key the result is an empty list, not an error.
			if(responseObj.has("notifications"))
			{
				// getJSONArray and getJSONObject throw if the value or an element is not the
				// expected type, and the catch then ends the loop while keeping notifications
				// already added. For example, the array [obj, 5, obj] returns only the first
				// notification.
				JSONArray notificationJsonArr = responseObj.getJSONArray("notifications");
				for(int i = 0; i < notificationJsonArr.length(); i++)
				{
					NotificationData notificationData = new NotificationData();
					JSONObject notificationObj = notificationJsonArr.getJSONObject(i);
					notificationData.setNid(notificationObj.optString("nid"));
					notificationData.setUpid(notificationObj.optString("upid"));
					notificationData.setSenderUuid(notificationObj.optString("sender_uuid"));
					notificationData.setType(notificationObj.optString("type"));
                    notificationData.setPmid(notificationObj.optString("pmid"));
                    notificationData.setSid(notificationObj.optString("sid"));
                    notificationData.setIid(notificationObj.optString("iid"));
                    notificationData.setMessage(notificationObj.optString("text"));
					// optInt gives 0 when "timestamp" is absent or not a number.
					notificationData.setTimestamp(notificationObj.optInt("timestamp"));
					
					// Without a text, describe the notification by its type
					if (notificationObj.optString("text") == null || notificationObj.optString("text").isEmpty())
					{
					    notificationData.setMessage(translateType(notificationObj.optString("type")));
					}
					
					result.add(notificationData);
				}
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parse ", e);
		}
		return result;
	}

    /**
     * Maps "create-plan" to "created plan" and "change-in-plan" to "edited plan". Every other type
     * gives an empty string, so such a notification ends up with an empty message.
     */
    private String translateType(String type)
    {
        if (type.equals("create-plan"))
        {
            return "created plan";
        }
        else if (type.equals("change-in-plan"))
        {
            return "edited plan";
        }
        
        return "";
    }

}
