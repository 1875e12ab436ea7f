/*
 * Fetches the streams endpoint and returns the list of Stream objects that MyStreamsParser builds;
 * execute adds nothing to the inherited request.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.Stream;
import com.ixvefen.parser.apiv2.MyStreamsParser;

import java.util.ArrayList;

public class GetMyStreamsCommand extends
		GetCannonballRestCommand<ArrayList<Stream>> {
	private static final long serialVersionUID = 1L;

	public GetMyStreamsCommand(Context context) {
		super("streams", context);
		parser = new MyStreamsParser();
	}

	@Override
	public ArrayList<Stream> execute(ResultReceiver receiver) {
		return super.execute(receiver);
	}

}
