package com.ixvefen.parser.apiv2;

import com.ixvefen.data.Stream;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists streams from the "streams" array and leaves out any entry that has a "masterOf" key,
 * whatever its value.
 */
public class MyStreamsParser extends Parser<ArrayList<Stream>> {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "MY_STREAMS_PARSER";
	
	public MyStreamsParser() {}
	
	@Override
	public ArrayList<Stream> parse(String responseString)
			throws AuthenticationException, TransportException {

		ArrayList<Stream> result = new ArrayList<Stream>();

		try {
			JSONObject response = new JSONObject(responseString);
			JSONArray streams = response.optJSONArray("streams");

			if (streams != null) {
				for (int i = 0; i < streams.length(); i++) {
					JSONObject streamJson = streams.optJSONObject(i);

					Stream stream = new Stream();

					// The stream id is taken from the "uuid" field and the name from "firstname".
					String id = streamJson.optString("uuid");
					String name = streamJson.optString("firstname");
					String image = streamJson.optString("photo");
					boolean isMaster = streamJson.has("masterOf");
					
					stream.setSid(id);
					stream.setName(name);
					stream.setImage(image);
					
					if(! isMaster){
						result.add(stream);
					}
					
				}
			}
		} catch (JSONException e) {
			// A JSON error is logged, and the streams parsed up to that point are returned.
			LogUtil.log(TAG, "Error while parse ", e);
		}
		return result;
	}
}
