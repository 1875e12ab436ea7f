/*
 * Fills one event's display fields by running several lookups in parallel, and returns the same
 * event object. execute rebuilds the task list, runs it on a cached thread pool and waits for all
 * of it. Each task is a BaseWorker that runs one command and then copies its result onto the
 * shared event: activity name, author, image uri, location or author status. The elapsed time is
 * logged.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.task.Command;
import com.ixvefen.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gets lite information about event
 */
public class GetLightEventInformationCommand extends
		GetCannonballRestCommand<EventData> {
	private List<Callable<Boolean>> tasks;
	private EventData event;
	boolean takeFromDataBase;

	/**
	 * Gets lite information about event from activities, users, places
	 * 
	 * @param context
	 *            - application's context
	 * @param event
	 *            data of event model
	 */
	public GetLightEventInformationCommand(Context context, EventData event,
			boolean takeFromDataBase) {
		super("", context);

		this.event = event;
		this.takeFromDataBase = takeFromDataBase;
	}

	@Override
	public EventData execute(ResultReceiver receiver) {
		long time = System.currentTimeMillis();

		// Tasks are rebuilt on every call, so each execute starts from fresh commands bound to the
		// current event.
		initTasks(receiver);

		ExecutorService executor = Executors.newCachedThreadPool();

		try {
			// invokeAll returns only after every task ends; a task that throws stores the
			// exception in its Future, which is never read, so that field of the event is left
			// unset.
			executor.invokeAll(tasks);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();

		LogUtil.log("LOGS", "time command:" + (System.currentTimeMillis() - time));

		return event;
	}

	private void initTasks(ResultReceiver receiver) {
		tasks = new ArrayList<Callable<Boolean>>();
		Context context = App.getContext();
		
		// Activity, venue and status tasks are always added, while author and image tasks are
		// added only when uuid or umid is non-null, so three to five tasks run.
		GetActivitiesCommand getActivityCommand = new GetActivitiesCommand(
				context, event.getAid());
		tasks.add(new BaseWorker<CannonballActivity>(getActivityCommand, receiver, event){
			@Override
			public Boolean call() throws Exception {
				// super.call fills result first; each override then copies one part of it onto
				// plan.
				super.call();
				plan.setActivity(result.getName());
				return true;
			}
			
		});
		
		if(event.getUuid()!=null){
			GetUserCommand getUserCommand = new GetUserCommand(context, event.getUuid());
			tasks.add(new BaseWorker<CannonballUserData>(getUserCommand, receiver, event){
				
				@Override
				public Boolean call() throws Exception {
					super.call();
					plan.setAuthor(result);
					return true;
				}
				
			});
			
			
		}
		
		if(event.getUmid()!=null){
			GetPlanMediaCommand getPlanMedia = new GetPlanMediaCommand(context, event.getUmid());
			tasks.add(new BaseWorker<PlanMedia>(getPlanMedia, receiver, event){
				public Boolean call() throws Exception {
					super.call();
					plan.setImg(result.getUri());
					
				return true;	
				}
				
			});
		}
		
		GetVenuesIdCommand getVenuesId = new GetVenuesIdCommand(context, event.getVid());
		tasks.add(new BaseWorker<LocationData>(getVenuesId, receiver, event){
			public Boolean call() throws Exception {
				super.call();
				plan.setLocation(result);
				
			return true;	
			}
			
		});
		
		GetPlanAuthorStatusFromDBCommand getStatusId = new GetPlanAuthorStatusFromDBCommand(context, event);
		tasks.add(new BaseWorker<String>(getStatusId, receiver, event){
			public Boolean call() throws Exception {
				super.call();
				plan.setStatus(result);
				
			return true;	
			}
			
		});
	}
	
	/**
	 * Runs one command with the shared receiver and keeps its value in result for subclasses to
	 * copy onto plan; returns true once the command returns.
	 */
	private class BaseWorker<T extends Serializable> implements Callable<Boolean> {
		protected Command<T> command;
		protected ResultReceiver receiver;
		
		protected EventData plan;
		protected T result;
		
		public BaseWorker(Command<T> command, ResultReceiver receiver, EventData plan){
			this.plan = plan;
			this.command = command;
			this.receiver = receiver;
		}
		

		@Override
		public Boolean call() throws Exception {
			result = command.execute(receiver);

			return true;
		}
		
	}

}
