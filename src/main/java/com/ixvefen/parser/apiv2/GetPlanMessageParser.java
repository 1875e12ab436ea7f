/*
 * Parses a plan's "messages" array into MessageData objects and returns them sorted. The static
 * parse(JSONObject) maps one message object, and MessageParser reuses it, so the list path and the
 * single-message path share the same field mapping. Invalid JSON becomes a TransportException, and
 * a missing array gives an empty list.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.MessageData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanMessageParser extends Parser<ArrayList<MessageData>> {
	
	private final static String TAG = GetPlanMessageParser.class.getSimpleName();
	
	public GetPlanMessageParser() {
	}
	
	@Override
	public ArrayList<MessageData> parse(String responseString)
	throws AuthenticationException, TransportException {
	    ArrayList<MessageData> result = new ArrayList<MessageData>();
	    
		// try parse response string
	    try {
	        JSONObject response = new JSONObject(responseString);
	        if(response != null) {
	            // get message list
	            JSONArray planMessages = response.optJSONArray("messages");
	            if(planMessages != null){
	                for (int i = 0; i < planMessages.length() ; i++) {
	                    // Elements that are not objects come back from optJSONObject as null and
	                    // are added as empty MessageData instances.
	                    result.add(parse(planMessages.optJSONObject(i)));
	                }
	            }
	        }
	    } catch(JSONException e) {
	        throw new TransportException("Request problem");
	    }
	    // sort messages
	    Collections.sort(result);
	    return result;
	}
	
	/**
	 * Reads "pmid" as the int id and "created" as the timestamp, and missing fields become 0 or an
	 * empty string. A null input is logged and yields an empty MessageData instead of throwing.
	 */
	public static MessageData parse(JSONObject planMessage)
	throws AuthenticationException, TransportException {
		MessageData result = new MessageData();
		
		if(planMessage != null) {
			result.setMid(planMessage.optInt("pmid"));
			result.setUpid(planMessage.optString("upid"));
			result.setUuid(planMessage.optString("uuid"));
			result.setMessage(planMessage.optString("text"));
			result.setTimestamp(planMessage.optInt("created"));
		} else {
			LogUtil.log(TAG, "Possible null pointer exception!");
		}
		return result;
	}
}
