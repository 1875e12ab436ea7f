/*
 * Collects up to four photo strings, in array order, from the array stored under the constructor's
 * keyword inside the response's "photos" object. A null response or a missing keyword array gives
 * an empty list, and JSON errors are logged rather than thrown.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesServerParser extends Parser<ArrayList<String>> {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = ImagesServerParser.class.getSimpleName();
	private String keyword;
	
	public ImagesServerParser(String keyword) {
		this.keyword = keyword;
	}
	
	@Override
	public ArrayList<String> parse(String responseString) throws AuthenticationException, TransportException
	{
		ArrayList<String> choosenOne = new ArrayList<String>();
		try {
			if(responseString != null) {
				JSONObject photos = new JSONObject(responseString).optJSONObject("photos");
				JSONArray photosArray = photos.optJSONArray(keyword);
				for(int i=0; photosArray != null && i<photosArray.length(); i++ ){
					// The break fires when i reaches 4, so only indexes 0 to 3 are kept. A
					// six-element array therefore yields four entries.
					if( i > 3 )
						break;
					choosenOne.add((String) photosArray.get(i));
				}
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parse ", e);
		}

		return choosenOne;
	}
}
