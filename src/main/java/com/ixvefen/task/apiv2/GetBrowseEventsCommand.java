/*
 * Requests the current user's upcoming events from a fixed path carrying offset 0 and limit 30. It
 * parses the reply into EventData with the same parser the plan commands use; execute only
 * delegates.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.EventData;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;

import java.util.ArrayList;

public class GetBrowseEventsCommand extends
		GetCannonballRestCommand<ArrayList<EventData>> {

	public GetBrowseEventsCommand(final Context context) {
		super("users/index/upcoming/me/v/2047/offset/0/limit/30", context);
		parser = new GetFilledPlansParser();
	}

	@Override
	public ArrayList<EventData> execute(final ResultReceiver receiver) {
		return super.execute(receiver);
	}

}
