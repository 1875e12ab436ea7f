/*
 * Loads only a plan's discussion data. It reuses the parent's parallel-worker execute but
 * schedules just the worker for messages, statuses, invites, media and likes, so activity, author,
 * image and venue are not fetched.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.EventData;

import java.util.ArrayList;

public class GetAllPlanMessageIndexCommand extends GetEventInformationCommand {

	public GetAllPlanMessageIndexCommand(Context context,
			EventData eventData) {
		super(context, eventData, false);
	}

	@Override
	protected void initTasks(ResultReceiver receiver) {
		tasks = new ArrayList<>();
		addMessagesLoadingTask(receiver);
	}

}
