/*
 * Counts entries in a response's "planStatuses" array and returns two numbers: how many have
 * status "3" and how many carry the uuid given to the constructor. The returned list always has
 * exactly these two elements, in that order.
 */
package com.ixvefen.parser.apiv2;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

public class GetUserInfoParser extends Parser<ArrayList<Integer>>{

    /**
     * Compared against each entry's "uuid". A null here matches no entry, since equals(null) is
     * false.
     */
    private String uid;
    public GetUserInfoParser(String uid)
    {
        this.uid = uid;
    }

    @Override
    public ArrayList<Integer> parse(String responseString) throws AuthenticationException, TransportException
    {
        try {
            // These are the AWS SDK JSON classes. A missing "planStatuses" array or bad JSON
            // reaches the caller as a TransportException.
            JSONObject obj = new JSONObject(responseString);
            JSONArray planStatusesArray = obj.getJSONArray("planStatuses");


            Integer attendingCount = 0;
            Integer creatingCount = 0;
            for(int i =0; i< planStatusesArray.length();i++) {
                JSONObject item = planStatusesArray.getJSONObject(i);
                // optString turns a numeric 3 into "3", so the status matches whether it is sent
                // as text or as a number.
                if(item.optString("status").equals("3")){
                    attendingCount++;
                }
                // The two tests run on every entry independently, so one entry can count toward
                // both totals. For example, statuses "3", "1", "3" with only the second entry's
                // uuid matching give [2, 1].
                if(item.optString("uuid").equals(uid))
                    creatingCount++;
            }
            ArrayList<Integer> res = new ArrayList<Integer>();
            res.add(0, attendingCount);
            res.add(1,creatingCount);
            return res;
        } catch (JSONException e) {
            throw new TransportException("Parser Exception", e);
        }
    }
}
