/*
 * Asks the server for suggested image URLs for a keyword string, taken from a fixed source, and
 * parses them into a list of strings.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.parser.apiv2.ImagesServerParser;

import java.util.ArrayList;

public class GetSuggestedImagesFromServerCommand extends GetCannonballRestCommand<ArrayList<String>> {

	private static final long serialVersionUID = 1L;

	public GetSuggestedImagesFromServerCommand(Context context, String keywords) {
		// The keywords are placed inside a one-element JSON-style array in the query, so "cat"
		// gives keywords=["cat"].
		super("photo/index?keywords=[\"" + keywords + "\"]&src=unsplash", context);

		parser = new ImagesServerParser(keywords);
	}

	@Override
	public ArrayList<String> execute(ResultReceiver resultReceiver) {
		return super.execute(resultReceiver);
	}
}
