package com.ixvefen.parser.apiv2;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

/**
 * Reads a top-level JSON array using the AWS SDK classes; bad JSON surfaces as TransportException.
 * optString turns each element into its string form.
 */
public class InterestsParser extends Parser<ArrayList<String>>{
	
	private static final long serialVersionUID = 1L;

	@Override
	public ArrayList<String> parse(String responseString) throws AuthenticationException, TransportException
	{
		ArrayList<String> result = new ArrayList<String>();
		JSONArray interests;
		try {
			interests = new JSONArray(responseString);
		} catch (JSONException e) {
			throw new TransportException("Parser Exception", e);
		}
		
		if(interests != null){
			for(int i = 0;i < interests.length(); i++){
			    result.add(interests.optString(i));
			}
		}
		return result;
	}

}
