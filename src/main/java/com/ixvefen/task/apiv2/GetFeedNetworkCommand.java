/*
 * Fetches a single feed network by numeric id, which fills the {id} path placeholder, and parses
 * the reply into a FeedNetwork through the inherited execute.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.FeedNetwork;
import com.ixvefen.parser.apiv2.FeedNetworkParser;

public class GetFeedNetworkCommand extends
		GetCannonballRestCommand<FeedNetwork> {

	public GetFeedNetworkCommand(final Context context, final long id) {
		super("feed-networks/id/{id}", context);
		params.put("id", id);
		parser = new FeedNetworkParser();

	}

}
