/*
 * Binds notification rows that show a sender, message, relative time and the like, join and
 * comment counts of the attached event, and turns taps into background HTTP commands. Each row
 * action builds a request for HttpService carrying a command and one of three result receivers
 * held by the inner state object. The receivers, attached in the constructor, show or dismiss the
 * shared progress dialog and report errors. Comment, share and invite taps first store a choice in
 * mOption and fetch the full plan, and only a successful load opens the matching screen via
 * afterPlanLoaded.
 */
package com.ixvefen.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvefen.App;
import com.ixvefen.CommentsActivity;
import com.ixvefen.ContactPickerActivity;
import com.ixvefen.NewPlanShareActivity;
import com.ixvefen.NotificationsActivity;
import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.data.NotificationData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.apiv2.GetPlanFromServerCommand;
import com.ixvefen.task.apiv2.PostPlanLikeCommand;
import com.ixvefen.task.apiv2.PostPlanStatusCommand;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pkmmte.view.CircularImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivitiesNotificationsAdapter extends ArrayAdapter<NotificationData> {

    // Used to inflate resource XMLs into views.
    private LayoutInflater inflater;

    /**
     * Host activity; used here only to open a sender's profile from the avatar.
     */
    private NotificationsActivity mActivity;
    /**
     * Holds the three result receivers; attached to this adapter in the constructor so service
     * results reach the inner receiver classes.
     */
    private ActivitiesNotificationsFragmentState state;

    private Context mContext;
    /**
     * Single progress dialog shared by all three receivers: shown when a command reports running,
     * dismissed on error or finish.
     */
    private ProgressDialog mDialogProgress;

    private Typeface typeface;
    private Typeface typefaceBold;

    /**
     * Captured once here, so every row's relative time is measured against the moment the adapter
     * was built, not when the row is drawn.
     */
    private Calendar calendar;

    /**
     * Which screen to open once a plan loads: 0 comments, 1 share, 2 invite. It is set by the tap
     * and read later by afterPlanLoaded, so a second tap before the first load returns changes the
     * target for both loads.
     */
    private int mOption;

    public ActivitiesNotificationsAdapter(Context context, List<NotificationData> notifications, NotificationsActivity activity) {
        super(context, R.layout.activities_notifications_list_item, notifications);

        inflater = LayoutInflater.from(context);

        this.typeface = FontUtil.getRobotoRegular(context);
        this.typefaceBold = FontUtil.getRobotoBold(context);

        this.calendar = Calendar.getInstance();

        mContext = context;
        mActivity = activity;

        state = new ActivitiesNotificationsFragmentState();
        state.attach(this);
        // Creates the dialog and hides it at once so the receivers have an instance to show and
        // dismiss later.
        mDialogProgress = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
        mDialogProgress.dismiss();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflate and tag a ViewHolder only for a new row; a recycled view brings back the holder
        // stored on it.
        ViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.activities_notifications_list_item, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final NotificationData item = getItem(position);

        if(item != null) {
            final EventData event = item.getEvent();
            // The timestamp is in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic, e.g. 1,500,000,000 becomes 1,500,000,000,000 without int overflow.
            final Date timestamp = new Date(item.getTimestamp() * 1000L);

            // Removes the sender's full name plus one space wherever it appears, since the name is
            // shown separately: with sender X, "X liked your plan" becomes "liked your plan".
            // Without a sender the message is shown unchanged.
            final String message = item.getSenderUser() != null ? item.getMessage().replace(item.getSenderUser().getFullName()+" ", "") : item.getMessage();

            final String difference = DateUtil.getDifferenceInDates(timestamp, calendar.getTime());
            // Each count falls back to 0 when its list is null; the event itself is used without a
            // null check.
            final int likes = event.getLikes() != null ? event.getLikes().size() : 0;
            final int joins = event.getMembersList() != null ? event.getMembersList().size() : 0;
            final int comments = event.getMessagesList() != null ? event.getMessagesList().size() : 0;

            holder.authorName.setText(item.getSenderUser() != null ? item.getSenderUser().getFullName() : "");
            holder.messageText.setText(message);
            holder.dateText.setText(difference);
            holder.joinText.setText(joins + "");
            holder.likeText.setText(likes + "");
            holder.commentText.setText(comments + "");

            // Resets the like icon on every bind so a recycled row doesn't keep the pressed icon
            // from an earlier tap.
            holder.likeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ac_likes));

            // loadImage is not tied to a view. The listener writes the bitmap into this holder
            // when it arrives if the row still shows that photo, and a failure or cancel leaves the
            // placeholder.
            if (item.getSenderUser() != null && !TextUtils.isEmpty(item.getSenderUser().getPhoto())) {
                // The placeholder goes in first, then the URL becomes the tag that the load
                // callback compares against.
                holder.avatarImage.setVisibility(ImageView.VISIBLE);
                holder.avatarImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tab_my_profile_unselected));
                final String photo = item.getSenderUser().getPhoto();
                holder.avatarImage.setTag(photo);
                final ViewHolder arg = holder;
                ImageLoader.getInstance().loadImage(item.getSenderUser().getPhoto(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {}

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {}

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap bmp) {
                        if (photo.equals(arg.avatarImage.getTag())) {
                            arg.avatarImage.setImageBitmap(bmp);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {}
                });
            } else {
                // Clearing the tag makes any still-pending load for a previous item fail the
                // comparison, so it can't overwrite this row.
                holder.avatarImage.setTag(null);
                holder.avatarImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tab_my_profile_unselected));
            }

            holder.authorName.setTypeface(typefaceBold);
            holder.messageText.setTypeface(typeface);
            holder.dateText.setTypeface(typeface);
            holder.joinText.setTypeface(typeface);
            holder.likeText.setTypeface(typeface);
            holder.commentText.setTypeface(typeface);

            // Listeners are replaced on every bind so they capture this row's item rather than the
            // one the recycled view showed before.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.goToProfile(item.getSenderUuid());
                }
            });

            holder.joinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends status 3 for this plan with Facebook and Twitter sharing off; the
                    // row's join count is not changed.
                    setStatus("3", item.getUpid(), false, false);
                }
            });
            // Optimistic update: the pressed icon and likes + 1 appear at once. likes was captured
            // at bind time, so repeated taps keep showing the same value, e.g. 4 shows 5 on every
            // tap until the row is rebound.
            final ViewHolder arg = holder;
            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    arg.likeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ac_like_pressed));
                    arg.likeText.setText((likes + 1) + "");
                    likePlan(item.getUpid());
                }
            });

            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each of the three buttons stores its target before the shared loadEvent;
                    // afterPlanLoaded reads it when the plan arrives.
                    mOption = 0;
                    loadEvent(item.getUpid());
                }
            });

            holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOption = 1;
                    loadEvent(item.getUpid());
                }
            });

            holder.inviteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOption = 2;
                    loadEvent(item.getUpid());
                }
            });
        }

        return rowView;
    }

    /**
     * Asks HttpService to fetch the full plan; the result goes to getPlanFromServerReceiver, which
     * opens the screen chosen by mOption.
     */
    private void loadEvent(String eid) {
        final Intent intent = new Intent(mContext, HttpService.class);
        intent.putExtra("EXTRA_HTTP_COMMAND", new GetPlanFromServerCommand(mContext, eid));
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.getPlanFromServerReceiver);
        mContext.startService(intent);
    }

    /**
     * Posts a plan status change built from only the eid and the share flags. status must be a
     * numeric string, since Integer.parseInt throws NumberFormatException otherwise. Results go to
     * setStatusReceiver.
     */
    public void setStatus(final String status, final String eid, final boolean shareFb, final boolean shareTwitter) {
        Intent intent = new Intent(getContext(), HttpService.class);
        EventData eventData = new EventData();
        eventData.setEid(eid);
        eventData.setShareFacebook(shareFb);
        eventData.setShareTwitter(shareTwitter);
        PostPlanStatusCommand command = new PostPlanStatusCommand(getContext(), eventData, Integer.parseInt(status), 5000);
        intent.putExtra("EXTRA_HTTP_COMMAND", command);
        intent.putExtra("EXTRA_STATUS_RECEIVER", state.setStatusReceiver);
        getContext().startService(intent);
    }

    /**
     * Posts a like for the plan through HttpService.request; results go to postPlanLikeReceiver.
     */
    public void likePlan(final String eid) {
        EventData eventData = new EventData();
        eventData.setEid(eid);
        HttpService.request(getContext(), state.postPlanLikeReceiver, new PostPlanLikeCommand(getContext(), eventData));
    }

    /**
     * Each start method hands the loaded plan to a new activity: the comments and share screens
     * get the whole EventData, while the contact picker gets only its eid and activity name.
     */
    private void startCommentsActivity(EventData eventData) {
        Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
        commentsIntent.putExtra("EXTRA_EVENT_DATA", eventData);
        mContext.startActivity(commentsIntent);
    }

    private void startShareActivity(EventData eventData) {
        Intent shareIntent = new Intent(mContext, NewPlanShareActivity.class);
        shareIntent.putExtra("EXTRA_EVENT", eventData);
        shareIntent.putExtra("EXTRA_EVENT_IMAGE", "instagramImage");
        mContext.startActivity(shareIntent);
    }

    private void startContactPickerActivity(EventData eventData) {
        Intent invite = new Intent(mContext, ContactPickerActivity.class);
        invite.putExtra("EXTRA_EID", eventData.getEid());
        invite.putExtra("EXTRA_EVENT_NAME", eventData.getActivity());
        mContext.startActivity(invite);
    }

    /**
     * Runs only after a successful plan load; any mOption other than 0 to 2 opens nothing.
     */
    private void afterPlanLoaded(EventData eventData) {
        switch (mOption) {
            case 0:
                startCommentsActivity(eventData);
                break;
            case 1:
                startShareActivity(eventData);
                break;
            case 2:
                startContactPickerActivity(eventData);
                break;
            default:
                return;
        }
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row, not once per bind.
     */
    private class ViewHolder {
        private CircularImageView avatarImage;
        private ImageView likeImage;
        private TextView authorName;
        private TextView messageText;
        private TextView dateText;
        private TextView joinText;
        private TextView likeText;
        private TextView commentText;
        private RelativeLayout joinLayout;
        private RelativeLayout likeLayout;
        private RelativeLayout shareLayout;
        private RelativeLayout inviteLayout;
        private RelativeLayout commentLayout;

        public ViewHolder(View view) {
            avatarImage = (CircularImageView) view.findViewById(R.id.notifications_list_item_image);
            likeImage = (ImageView) view.findViewById(R.id.notifications_list_item_like_image);
            authorName = (TextView) view.findViewById(R.id.notifications_list_item_author);
            messageText = (TextView) view.findViewById(R.id.notifications_list_item_message_text);
            dateText = (TextView) view.findViewById(R.id.notifications_list_item_date_text);
            joinText = (TextView) view.findViewById(R.id.notifications_list_item_join_text);
            likeText = (TextView) view.findViewById(R.id.notifications_list_item_like_text);
            commentText = (TextView) view.findViewById(R.id.notifications_list_item_comment_text);
            joinLayout = (RelativeLayout) view.findViewById(R.id.notifications_list_item_join_layout);
            likeLayout = (RelativeLayout) view.findViewById(R.id.notifications_list_item_like_layout);
            shareLayout = (RelativeLayout) view.findViewById(R.id.notifications_list_item_share_layout);
            inviteLayout = (RelativeLayout) view.findViewById(R.id.notifications_list_item_invite_layout);
            commentLayout = (RelativeLayout) view.findViewById(R.id.notifications_list_item_comment_layout);
        }
    }

    /**
     * Owns the receivers passed to HttpService. Each DetachableResultReceiver forwards to whatever
     * Receiver is set on it, so attach must run before commands are sent, and detach unhooks the
     * adapter so later results no longer reach it.
     */
    private class ActivitiesNotificationsFragmentState {

        public DetachableResultReceiver setStatusReceiver;
        public DetachableResultReceiver postPlanLikeReceiver;
        public DetachableResultReceiver getPlanFromServerReceiver;

        public ActivitiesNotificationsFragmentState() {
            // new Handler() binds to the looper of the constructing thread, so results are
            // delivered on that thread, the UI thread when the adapter is built there.
            Handler handler = new Handler();
            setStatusReceiver = new DetachableResultReceiver(handler);
            postPlanLikeReceiver = new DetachableResultReceiver(handler);
            getPlanFromServerReceiver = new DetachableResultReceiver(handler);
        }

        /**
         * The parameter is the adapter; the inner-class creation syntax ties each receiver to it
         * so they can use its dialog and context.
         */
        public void attach(ActivitiesNotificationsAdapter activity) {
            setStatusReceiver.setReceiver(activity.new SetStatusReceiver());
            postPlanLikeReceiver.setReceiver(activity.new PostPlanLikeReceiver());
            getPlanFromServerReceiver.setReceiver(activity.new GetPlanFromServerReceiver());
        }

        public void detach() {
            setStatusReceiver.clearReceiver();
            postPlanLikeReceiver.clearReceiver();
            getPlanFromServerReceiver.clearReceiver();
        }

    }

    // Result codes: 0 = running, 1 = error, 2 = finished.
    private class GetPlanFromServerReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: {
                    mDialogProgress.show();
                    break;
                }
                case 1: {
                    if(mDialogProgress.isShowing()) { mDialogProgress.dismiss(); }
                    // The error code comes from the result bundle; after that shared handling a
                    // generic toast is shown as well.
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), mContext);
                    Toast.makeText(mContext, "Oops, something went wrong", Toast.LENGTH_LONG).show();
                    break;
                }
                case 2: {
                    // The plan arrives serialized under EXTRA_RESULT; the chosen screen is opened
                    // before the dialog is dismissed.
                    EventData eventData = (EventData) resultData.getSerializable("EXTRA_RESULT");
                    afterPlanLoaded(eventData);
                    if(mDialogProgress.isShowing()) { mDialogProgress.dismiss(); }
                    break;
                }
            }
        }

    }

    /**
     * Drives only the progress dialog and the error toast; on success the row keeps the count set
     * at tap time.
     */
    private class PostPlanLikeReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: {
                    mDialogProgress.show();
                    break;
                }
                case 1: {
                    if(mDialogProgress.isShowing()) { mDialogProgress.dismiss(); }
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getContext());
                    Toast.makeText(mContext, "Oops, something went wrong", Toast.LENGTH_LONG).show();
                    break;
                }
                case 2: {
                    if(mDialogProgress.isShowing()) { mDialogProgress.dismiss(); }
                    DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                    OpenHelperManager.releaseHelper();
                    PlanLike like = (PlanLike) resultData.getSerializable("EXTRA_RESULT");
                    break;
                }
            }
        }

    }

    /**
     * Same dialog and error handling for status posts; success changes nothing on screen beyond
     * dismissing the dialog.
     */
    private class SetStatusReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0: {
                    mDialogProgress.show();
                    break;
                }
                case 1: {
                    if(mDialogProgress.isShowing()) { mDialogProgress.dismiss(); }
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"), getContext());
                    Toast.makeText(mContext, "Oops, something went wrong", Toast.LENGTH_LONG).show();
                    break;
                }
                case 2: {
                    if(mDialogProgress.isShowing()) { mDialogProgress.dismiss(); }
                    PlanStatus planStatus = (PlanStatus) resultData.getSerializable("EXTRA_RESULT");
                    break;
                }
            }
        }

    }

}
