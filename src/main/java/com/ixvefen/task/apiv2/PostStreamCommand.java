/*
 * Builds a POST that creates a stream. The name and photo, with an empty tags value, go as one
 * JSON string under the stream parameter, and StreamParser reads the reply. A JSONException is
 * logged, and the request keeps whatever fields were already put.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.Stream;
import com.ixvefen.parser.apiv2.StreamParser;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PostStreamCommand extends PostCannonballRestCommand<Stream> {

	public PostStreamCommand(Context context, String streamName, String photo) {
		super("streams?stream", context);

		JSONObject params = new JSONObject();
		try {
			params.put("name", streamName);
			params.put("photo", photo);
			params.put("tags", "");
		} catch (JSONException e) {
			LogUtil.log(PostStreamCommand.class.getSimpleName(),
					"Error while making JSON object ", e);
			e.printStackTrace();
		}

		this.params.add("stream", params.toString());
		this.parser = new StreamParser();
	}
}
