package com.ixvefen.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Stores a list of strings as JSON array text and reads it back.
 */
public class JSONcoder {

    private static final String TAG = "JSONcoder";

    public static String jsonCoder(ArrayList<String> list) {
        return new JSONArray(list).toString();
    }

    /**
     * Text that is not a JSON array, such as the "" default, gives an empty list.
     */
    public static ArrayList<String> jsonDecoder(String json) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Not a JSON array: " + json);
        }
        return result;
    }
}
