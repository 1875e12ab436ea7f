/*
 * Reads the device's calendars from the Android calendar provider and lets the user pick, in a
 * multi-choice dialog, which to sync or which to export a plan to. Sync choices go to Settings by
 * calendar id. When the current user has both a Facebook token and id, an extra fixed-id Facebook
 * entry is appended last, and if it is chosen a FacebookAsyncTask starts behind a progress dialog.
 * It also expands a repeating event into one-time copies for the next thirty days, and declares
 * the callback interfaces other screens implement.
 */
package com.ixvefen.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvefen.App;
import com.ixvefen.R;
import com.ixvefen.asynctask.FacebookAsyncTask;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CalendarMetaData;
import com.ixvefen.data.CalendarRepetition;
import com.ixvefen.data.EventData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.OnboardingUser;
import com.ixvefen.data.PlanLike;

import java.util.ArrayList;

public class CalendarUtil {
    /**
     * Raw column names of the calendar provider's Events table, kept as plain strings rather than
     * CalendarContract constants.
     */
    public static final String CALENDAR_ID = "calendar_id";
    public static final String TITLE = "title";
    public static final String DT_START = "dtstart";
    public static final String DT_END = "dtend";
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_TIMEZONE = "eventTimezone";
    public static final String RDATE = "rdate";
    public static final String RRULE = "rrule";

    public static final String CALENDAR_NAME = "name";

    public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";

    /**
     * Content URIs of the calendar provider; querying them needs the READ_CALENDAR permission,
     * which turnOnAllCalendersOnPhonePermission requests.
     */
    public static final String GCAL_CALENDARS_URI = "content://com.android.calendar/calendars";
    public static final String GCAL_EVENTS_URI = "content://com.android.calendar/events";

    public static final String ID = "_id";

    /**
     * getCalendarsMeta flags a calendar as a birthday calendar only when its name equals this
     * string exactly, case included.
     */
    public static final String FACEBOOK_BIRTHDAY_TAG = "Friends' Birthdays";

    /**
     * Request code handed to requestPermissions; the activity's permission-result callback
     * receives it back to tell this request apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CALENDAR = 1;


    public interface ListViewScrollListennerCallback {
        public void onScroll();
    }

    public interface FacebookOnboardingAsyncTaskCallback {
        public void afterFacebookLoad(ArrayList<OnboardingUser> friends);
    }

    public interface FacebookAsyncTaskCallback {
        public void afterCalendarsLoad();
    }

    public interface GetStreamsFromServerAsyncTaskCallback {
        public void onComplete(ArrayList<FriendUserData> planStreams);
    }

    public interface ChangeTabListener {
        public void changeTab(int tabId);
    }

    public interface CalendarDialogCallback {
        public void shareToCalendar(boolean[] checkedItems);
    }

    public interface GetImageFromServerAsyncTaskCallback {
        public void afterImageLoad(EventData event, ImageView planImage, int position);
    }

    public interface GetLikesFromServerAsyncTaskCallback {
        public void afterGetLikes(ArrayList<PlanLike> planLikes);

        public void afterUpdateLikes();
    }

    public static final String G_CALENDAR_TAG = "from_gCalendar";
    public static final String CANNONBALL_TAG = "from_CB";

    /**
     * Builds a flag array parallel to calendarIds, where index i is true when Settings reports
     * calendarIds[i] as synced; the synthetic Facebook id is looked up the same way.
     */
    private static boolean[] restoreCheckedItemsState(Context context, int[] calendarIds) {
        int size = calendarIds.length;
        boolean[] checkedItems = new boolean[size];

        Settings settings = new Settings(context);
        for (int i = 0; i < size; i++) {

            checkedItems[i] = settings.isCalendarSynced(calendarIds[i]);
        }

        return checkedItems;
    }

    /**
     * Two modes depend on callback. When it is null the dialog edits sync settings: saved flags
     * are pre-ticked and OK writes them back. When it is non-null the dialog exports: nothing is
     * ticked and OK just hands the ticks to the callback. cancelListener serves both the Cancel
     * button and a dismiss by back press or outside touch, so it must not be null.
     */
    public static void createChooseCalendarDialog(Activity activity, CalendarDialogCallback callback, DialogInterface.OnClickListener cancelListener) {

        ArrayList<CalendarMetaData> calendarsList = getCalendarsMeta(activity);
        int titleId;

        String[] calendarNames;
        int[] calendarIds;
        int size;
        boolean[] checkedItems;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (callback == null) {
            titleId = R.string.event_view_popup_calendar_dialog_default_title;
            // Both fbtoken and fbid must be non-empty; the Facebook entry is then appended after
            // the provider calendars, so it always sits at the last index.
            if (!"".equals(LoginManager.getInstance().getCurrentUserData().getFbtoken()) && !"".equals(LoginManager.getInstance().getCurrentUserData().getFbid())) {
                CalendarMetaData fbCal = getFacebookCalendar();

                calendarsList.add(fbCal);
            }

            calendarNames = getCalendarNames(calendarsList);
            calendarIds = getCalendarIds(calendarsList);
            size = calendarNames.length;
            checkedItems = restoreCheckedItemsState(activity, calendarIds);
        } else {
            titleId = R.string.event_view_popup_calendar_dialog_export_plan_title;

            calendarNames = getCalendarNames(calendarsList);
            calendarIds = getCalendarIds(calendarsList);
            size = calendarNames.length;
            // Export mode starts with every box unticked and never includes the Facebook entry.
            checkedItems = new boolean[size];
        }


        builder.setTitle(activity.getString(titleId));

        final boolean[] finalCheckedItems = checkedItems;
        // The listener writes each tick into the same array the dialog was built with, so the OK
        // handler reads the user's final choices.
        builder.setMultiChoiceItems(calendarNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                finalCheckedItems[which] = isChecked;
            }
        });

        final int finalSize = size;
        final int[] finalCalendarIds = calendarIds;
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In export mode the callback gets an array indexed like calendarsList, e.g. index
                // 0 is the provider's first calendar row.
                if (callback != null) {
                    callback.shareToCalendar(finalCheckedItems);
                } else {
                    ArrayList<CalendarMetaData> calendarsToUpdate = new ArrayList<>();
                    ArrayList<CalendarMetaData> calendarsToNotUpdate = new ArrayList<>();
                    for (int i = 0; i < finalSize; i++) {
                        if (finalCheckedItems[i]) {
                            calendarsToUpdate.add(new CalendarMetaData(finalCalendarIds[i]));
                        } else {
                            calendarsToNotUpdate.add(new CalendarMetaData(finalCalendarIds[i]));
                        }

                    }


                    if (!"".equals(LoginManager.getInstance().getCurrentUserData().getFbtoken()) && !"".equals(LoginManager.getInstance().getCurrentUserData().getFbid())) {
                        // Index finalSize - 1 is the Facebook entry because it was appended last.
                        // If it is ticked, FB_CAL is set and the entry is loaded on the thread
                        // pool behind a progress dialog with no callback; if it is unticked,
                        // FB_CAL is cleared.
                        if (finalCheckedItems[finalSize - 1]) {
                            App.getAppSettings().putBoolean("FB_CAL", true);

                            Dialog loadingDialog = DialogUtil.createProgressDialog(activity, R.string.loading_dialog_text);
                            loadingDialog.show();
                            new FacebookAsyncTask(activity, loadingDialog, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {
                            App.getAppSettings().putBoolean("FB_CAL", false);
                        }

                    }

                    Settings settings = new Settings(activity);
                    // Only the ticked calendars are passed to Settings; setNeedToUpdate(true) then
                    // raises the app-wide need-to-update flag.
                    settings.upadteSyncedCalendars(calendarsToUpdate);
                    App.getAppSettings().setNeedToUpdate(true);

                }


            }
        });

        builder.setNegativeButton(activity.getString(android.R.string.cancel), cancelListener);

        // A back press or outside touch is forwarded to cancelListener as BUTTON_NEGATIVE, so it
        // behaves like the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        builder.show();
    }

    /**
     * Sync-settings overload: there is no callback, and cancelling just dismisses the dialog.
     */
    public static void createChooseCalendarDialog(Activity activity) {

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        createChooseCalendarDialog(activity, null, cancelListener);

    }

    /**
     * getCalendarIds and getCalendarNames both walk the list in order, so index i names and
     * identifies the same calendar; the dialog depends on that alignment.
     */
    public static int[] getCalendarIds(ArrayList<CalendarMetaData> calendarsList) {
        int size = calendarsList.size();
        int[] calendarsIds = new int[size];
        for (int i = 0; i < size; i++) {
            calendarsIds[i] = calendarsList.get(i).getId();

        }
        return calendarsIds;
    }

    public static String[] getCalendarNames(ArrayList<CalendarMetaData> calendarsList) {
        int size = calendarsList.size();
        String[] calendarsNames = new String[size];
        for (int i = 0; i < size; i++) {
            calendarsNames[i] = calendarsList.get(i).getName();

        }
        return calendarsNames;
    }


    /**
     * Without READ_CALENDAR this either shows a toast, when the platform says a rationale is due,
     * or asks for the permission. In neither case are calendars enabled now; that waits for a
     * later call after the grant. With the permission already granted, it enables every calendar
     * at once.
     */
    public static void turnOnAllCalendersOnPhonePermission(Activity activity, FacebookAsyncTaskCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)) {
                Toast.makeText(activity, "Please allow the use of calendar in this app", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CALENDAR},
                        MY_PERMISSIONS_REQUEST_READ_CALENDAR);
            }
        } else {
            CalendarUtil.turnOnAllCalendarsOnPhone(activity, callback);
        }
    }

    /**
     * Marks every provider calendar as synced in Settings and raises the update flag. The Facebook
     * entry is added, FB_CAL set and FacebookAsyncTask started with the callback only when the
     * user has both fbtoken and fbid and callback is non-null. Otherwise a non-null callback is
     * called directly, and a null one is never notified.
     */
    public static void turnOnAllCalendarsOnPhone(Activity activity, FacebookAsyncTaskCallback callback) {
        ArrayList<CalendarMetaData> calendarsList = getCalendarsMeta(activity);
        if (!"".equals(LoginManager.getInstance().getCurrentUserData().getFbtoken()) && !"".equals(LoginManager.getInstance().getCurrentUserData().getFbid()) && callback != null) {
            CalendarMetaData fbCal = getFacebookCalendar();

            calendarsList.add(fbCal);
        }
        int[] calendarsIds = getCalendarIds(calendarsList);
        int size = calendarsIds.length;

        Settings settings = new Settings(activity);
        for (int i = 0; i < size; i++) {
            settings.updateSyncedCalendarById(calendarsIds[i], true);
        }

        App.getAppSettings().setNeedToUpdate(true);
        if (!"".equals(LoginManager.getInstance().getCurrentUserData().getFbtoken()) && !"".equals(LoginManager.getInstance().getCurrentUserData().getFbid()) && callback != null) {
            App.getAppSettings().putBoolean("FB_CAL", true);

            Dialog loadingDialog = DialogUtil.createProgressDialog(activity, R.string.loading_dialog_text);
            loadingDialog.show();
            new FacebookAsyncTask(activity, loadingDialog, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (callback != null) {
            callback.afterCalendarsLoad();
        }

    }

    /**
     * Queries only the _id and name columns. A null cursor yields an empty list, and a missing
     * name column or a null name falls back to the calendar_without_name string.
     */
    public static ArrayList<CalendarMetaData> getCalendarsMeta(Activity activity) {
        Uri calendars = Uri.parse(GCAL_CALENDARS_URI);
        String[] calDbProjection = new String[]{ID, CALENDAR_NAME};
        Cursor calendarCursor = activity.getContentResolver().query(calendars, calDbProjection, null, null, null);
        ArrayList<CalendarMetaData> calMetaData = new ArrayList<>();
        if (calendarCursor != null) {
            while (calendarCursor.moveToNext()) {
                CalendarMetaData calendar = new CalendarMetaData();
                int calId = calendarCursor.getInt(calendarCursor.getColumnIndex(ID));
                calendar.setId(calId);

                String calName;
                if (calendarCursor.getColumnIndex(CALENDAR_NAME) == -1) {
                    calName = activity.getString(R.string.calendar_without_name);

                } else {
                    calName = calendarCursor.getString(calendarCursor.getColumnIndex(CALENDAR_NAME));
                    if (calName == null)
                        calName = activity.getString(R.string.calendar_without_name);


                }

                calendar.setName(calName);
                if (FACEBOOK_BIRTHDAY_TAG.equals(calName)) {
                    calendar.setFbBirthday(true);

                } else {
                    calendar.setFbBirthday(false);
                }

                calMetaData.add(calendar);
            }

            calendarCursor.close();
        }
        return calMetaData;

    }

    /**
     * Expands a repeating event into one-time copies, one at each start time that nextThirtyDays
     * returns from the event's start. Each copy keeps the original duration: start 1,000 and end
     * 4,600 give a duration of 3,600, so a copy starting at 87,400 ends at 91,000. Each copy's
     * repetition is replaced by a ONE_TIME CalendarRepetition, and an empty list from
     * nextThirtyDays yields an empty result.
     */
    public static ArrayList<EventData> repetitionManager(EventData event) {

        ArrayList<Long> futureEvents = event.getRepetition().nextThirtyDays(event.getStartDate());
        ArrayList<EventData> newEvents = new ArrayList<>();

        for (Long futureEvent : futureEvents) {
            EventData obj1Clone = new EventData();

            obj1Clone.changeData(event);
            obj1Clone.setActivity(obj1Clone.getActivity());
            obj1Clone.setAuthor(event.getAuthor());

            obj1Clone.setStartDate(futureEvent);
            long duration = event.getEndDate() - event.getStartDate();
            obj1Clone.setEndDate(futureEvent + duration);
            obj1Clone.setRepetition(new CalendarRepetition(CalendarRepetition.Frequency.ONE_TIME, false));
            newEvents.add(obj1Clone);
        }
        return newEvents;
    }

    /**
     * Synthetic calendar entry with a fixed id that is not read from the provider; its sync flag
     * is stored in Settings under that id like any real calendar.
     */
    private static CalendarMetaData getFacebookCalendar() {
        CalendarMetaData calendar = new CalendarMetaData();

        calendar.setName("Facebook");
        calendar.setId(100500600);

        return calendar;
    }


}
