/*
 * Assembles one plan's full details by running several independent fetches in parallel and writing
 * each result into the shared EventData, which execute then returns. initTasks builds the
 * callables. BaseWorker subclasses fetch the activity, author, image and venue. GetDataWorker
 * gathers messages, media, statuses, likes and invitations into the plan's member, invitee and
 * message lists. Subclasses can override initTasks to run a subset. The workers mutate the same
 * event object concurrently, and each one sets different fields.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.task.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetEventInformationCommand extends
        GetCannonballRestCommand<EventData> {


    /**
     * Only passed on to the index commands in addMessagesLoadingTask.
     */
    protected boolean takeFromDataBase;
    protected EventData event;

    /**
     * Rebuilt by initTasks on every execute; it must be filled before invokeAll runs.
     */
    protected List<Callable<Boolean>> tasks;

    public GetEventInformationCommand(Context context, EventData event,
                                      boolean takeFromDataBase) {

        // Empty path: execute is overridden and does not issue a request of its own, so only the
        // sub-commands contact the server.
        super("", context);
        this.event = event;
        this.takeFromDataBase = takeFromDataBase;
    }

    @Override
    public EventData execute(ResultReceiver receiver) {

        initTasks(receiver); // init tasks for all iteration.

        // A fresh cached pool is created per call, so the fetches can run on separate threads at
        // once; the pool is shut down after all of them finish.
        ExecutorService executor = Executors.newCachedThreadPool();
        try {

            // invokeAll blocks until every task completes. An exception thrown inside a worker is
            // held in its Future, and those Futures are discarded, so a failed fetch just leaves
            // its fields of event unset.
            executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers. event is still returned with whatever had
            // been filled in.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return event;

    }

    /**
     * Builds the full task set. The activity and venue fetches are always added, the author and
     * image fetches only when the event has a uuid or an umid, and the messages worker comes last.
     */
    protected void initTasks(ResultReceiver receiver) {

        tasks = new ArrayList<Callable<Boolean>>();
        Context context = App.getContext();

        // Only the activity's name, not the whole activity, is copied into the plan.
        GetActivitiesCommand getActivityCommand = new GetActivitiesCommand(
                context, event.getAid());
        tasks.add(new BaseWorker<CannonballActivity>(getActivityCommand,
                receiver, event) {

            @Override
            public Boolean call() throws Exception {
                super.call();
                plan.setActivity(result.getName());
                return true;
            }

        });
        if (event.getUuid() != null) {
            GetUserCommand getUserCommand = new GetUserCommand(context,
                    event.getUuid());
            tasks.add(new BaseWorker<CannonballUserData>(getUserCommand,
                    receiver, event) {

                @Override
                public Boolean call() throws Exception {
                    super.call();
                    plan.setAuthor(result);
                    return true;
                }
            });
        }
        if (event.getUmid() != null) {
            GetPlanMediaCommand getPlanMedia = new GetPlanMediaCommand(context,
                    event.getUmid());
            tasks.add(new BaseWorker<PlanMedia>(getPlanMedia, receiver, event) {
                @Override
                public Boolean call() throws Exception {
                    super.call();
                    plan.setImg(result.getUri());
                    return true;
                }
            });
        }
        // The venue fetch is unconditional and uses event.getVid() as it is.
        GetVenuesIdCommand getVenuesId = new GetVenuesIdCommand(context,
                event.getVid());
        tasks.add(new BaseWorker<LocationData>(getVenuesId, receiver, event) {
            @Override
            public Boolean call() throws Exception {
                super.call();
                plan.setLocation(result);
                return true;
            }
        });
        addMessagesLoadingTask(receiver);
    }

    /**
     * Adds one worker that runs five index commands in sequence. All five use the event id, and
     * only the message command also gets the event timestamp. They receive the command's own
     * context field, whereas initTasks uses App.getContext().
     */
    protected void addMessagesLoadingTask(ResultReceiver receiver) {
        GetPlanMessageIndexCommand getMessage = new GetPlanMessageIndexCommand(
                context, null, event.getEid(), event.getTimestamp(), null,
                takeFromDataBase);
        GetPlanStatusIndexCommand getStatus = new GetPlanStatusIndexCommand(
                context, null, event.getEid(), null, null, takeFromDataBase);
        GetPlanInviteIndexCommand getInvitation = new GetPlanInviteIndexCommand(
                context, null, event.getEid(), null, null, takeFromDataBase);
        GetPlanMediaIndexCommand getPlanMediaIndex = new GetPlanMediaIndexCommand(
                context, event.getEid(), takeFromDataBase);
        GetSinglePlanLikesCommand getSinglePlanLikesCommand = new GetSinglePlanLikesCommand(
                context, event.getEid());
        tasks.add(new GetDataWorker(getMessage, getStatus, getInvitation,
                getPlanMediaIndex, getSinglePlanLikesCommand, receiver));
    }

    /**
     * Runs its five commands one after another on a single pool thread and merges their results
     * into event. Media items, non-zero statuses and invitations are turned into messages.
     * Statuses are split into members and invitees, and likes set the favorite flag. The combined
     * message list is sorted and replaces the event's.
     */
    protected class GetDataWorker implements Callable<Boolean> {
        private GetPlanMessageIndexCommand getMessage;
        private GetPlanStatusIndexCommand getStatus;
        private GetPlanInviteIndexCommand getInvitation;
        private ResultReceiver receiver;
        private GetPlanMediaIndexCommand getPlanMediaIndex;
        private GetSinglePlanLikesCommand getSinglePlanLikesCommand;

        public GetDataWorker(GetPlanMessageIndexCommand getMessage,
                             GetPlanStatusIndexCommand getStatus,
                             GetPlanInviteIndexCommand getInvitation,
                             GetPlanMediaIndexCommand getPlanMediaIndex,
                             final GetSinglePlanLikesCommand getSinglePlanLikesCommand,
                             ResultReceiver receiver) {
            this.getMessage = getMessage;
            this.getStatus = getStatus;
            this.getInvitation = getInvitation;
            this.getPlanMediaIndex = getPlanMediaIndex;
            this.getSinglePlanLikesCommand = getSinglePlanLikesCommand;
            this.receiver = receiver;
        }

        @Override
        public Boolean call() {
            // resultMessage becomes the combined timeline; media, status and invitation entries
            // are appended to it below.
            ArrayList<MessageData> resultMessage = getMessage.execute(receiver);
            ArrayList<FriendUserData> invites = new ArrayList<FriendUserData>();
            ArrayList<PlanMedia> resultMedia = getPlanMediaIndex
                    .execute(receiver);
            // Media items appear in the timeline as messages.
            for (PlanMedia planMedia : resultMedia) {
                resultMessage.add(planMedia.toMessageData());
            }
            ArrayList<PlanStatus> sortedPlanStatusList = getStatus
                    .execute(receiver);
            final ArrayList<PlanLike> planLikes = getSinglePlanLikesCommand.execute(receiver);
            // Likes are optional. When present, the plan is marked favorite if any like belongs to
            // the current user; this code only sets the flag and never clears it.
            if (planLikes != null) {
                event.setLikes(planLikes);
                for (final PlanLike planLike : planLikes) {
                    if (planLike.getUserId().equals(LoginManager.getInstance().getCurrentUserData().getUuid())) {
                        event.setFavorite(true);
                    }
                }
            }
            ArrayList<String> uids = new ArrayList<>();
            ArrayList<CannonballUserData> members = new ArrayList<CannonballUserData>();
            if (sortedPlanStatusList.size() > 0) {
                // The current user's status is taken from the first matching entry; the break
                // makes later entries for the same user irrelevant.
                for (PlanStatus planStatus : sortedPlanStatusList) {
                    if (planStatus.getUuid() != null && planStatus.getUuid().equals(
                            LoginManager.getInstance().getCurrentUserData().getUuid())) {
                        event.setStatus(String.valueOf(planStatus.getStatus()));
                        break;
                    }
                }

                // Each uuid counts once, and entries with a null or "null" uuid are skipped. The
                // first status seen for a user decides between invites (STATUS_INVITED) and
                // members; e.g. u1 with STATUS_INVITED, then u1 and u2 with other statuses, give
                // invites [u1] and members [u2].
                for (PlanStatus planStatus : sortedPlanStatusList) {
                    if (planStatus.getUuid() != null
                            && !"null".equals(planStatus.getUuid())
                            && !uids.contains(planStatus.getUuid())) {
                        if (planStatus.getStatus() == PlanStatus.STATUS_INVITED) {
                            invites.add(FriendUserData.createUserData(planStatus
                                    .getUser()));
                        } else {
                            members.add(planStatus.getUser());
                        }
                        uids.add(planStatus.getUuid());
                    }

                    // Every non-zero status adds a timeline message, including duplicates and
                    // entries skipped by the uuid check above.
                    if (needToShowMessage(planStatus.getStatus())) {
                        resultMessage.add(planStatus
                                .toMessageData(App.getContext()));
                    }
                }
            }

            ArrayList<InvitationData> resultInvitation = getInvitation
                    .execute(receiver);
            ArrayList<FriendUserData> tempFriendUserData = new ArrayList<>();

            // Each external invitation becomes both a timeline message and an invitee built from
            // its external name, contact and medium. These invitees are appended after the
            // status-derived ones.
            for (int i = 0; i < resultInvitation.size(); i++) {
                InvitationData invitation = resultInvitation.get(i);
                FriendUserData invitedFriend = FriendUserData.createUserData(
                        invitation.getExternalName(),
                        invitation.getExternalContact(),
                        FriendUserData.getMediumTypeFromInt(invitation
                                .getExternalType()), null);
                resultMessage.add(invitation.toMessageData(App.getContext()));
                tempFriendUserData.add(invitedFriend);

            }
            for (FriendUserData externalFriend : tempFriendUserData) {
                invites.add(externalFriend);
            }
            event.setInvitedList(invites);

            event.setMembersList(members);

            // Sorting relies on MessageData's natural ordering. The event's list is cleared so
            // that the merged list replaces the old messages rather than adding to them.
            Collections.sort(resultMessage);
            event.clearMessageList();
            event.setMessagesList(resultMessage);
            return true;
        }

        /**
         * Status 0 produces no timeline entry; any other value does.
         */
        private boolean needToShowMessage(int status) {
            return status != 0;
        }

    }

    /**
     * Runs one command and keeps its value in result. Subclasses override call, invoke
     * super.call() first so that result is set, then copy it into plan.
     */
    private class BaseWorker<T extends Serializable> implements
            Callable<Boolean> {
        protected T result;
        protected EventData plan;
        protected Command<T> command;
        protected ResultReceiver receiver;

        public BaseWorker(Command<T> command, ResultReceiver receiver,
                          EventData plan) {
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
