/*
 * Posts the user's interest list as one JSON array string in the "json" form field and parses the
 * reply back into a list of strings.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.amazonaws.util.json.JSONArray;
import com.ixvefen.parser.apiv2.InterestsParser;

import java.util.ArrayList;

public class PostInterestsCommand extends PostCannonballRestCommand<ArrayList<String>> {


    public PostInterestsCommand(Context context, ArrayList<String> interests) {
        super("user-preferences/interests", context);

        // e.g. interests "music" and "golf" serialize to the text ["music","golf"].
        JSONArray paramJSON = new JSONArray(interests);


        params.add("json", paramJSON.toString());
        parser = new InterestsParser();
    }

    @Override
    public ArrayList<String> execute(ResultReceiver resultReceiver) {
        // Delegates to the inherited retrying POST unchanged.
        return super.execute(resultReceiver);
    }
}
