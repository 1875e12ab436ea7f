/*
 * Wraps the app-private SharedPreferences file named "default" with typed getters and setters.
 * Each write opens its own editor and commits it synchronously. The public constants are the key
 * names for the values stored here. On top of plain values, the class tracks per-month flags keyed
 * by abbreviated month names and per-calendar sync flags keyed by CALENDAR_KEY plus a calendar id.
 */
package com.ixvefen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvefen.data.CalendarMetaData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Settings {

    @Deprecated
    public static final String OLD_DEVICE_ID = "old_id";
    public static final String ACTUAL_DEVICE_ID = "new_id";
    public static final String SAVED_POSITION_DATE = "SAVED_POSITION_DATE";
    public static final String SAVED_TOKEN = "savedToken";
    public static final String SAVED_UID = "savedUid";
    public static final String FIRST_LOAD = "first_load";
    public static final String FEED_RADIUS = "feed_radius";
    public static final String EVENT_RADIUS = "event_radius";
    public static final String SHARE_FB = "share_fb";
    public static final String SHARE_FS = "share_fs";
    public static final String SHARE_TW = "share_tw";
    public static final String TW_TOKEN = "tw_token";
    public static final String TW_TOKEN_SECRET = "tw_token_secret";
    public static final String CREDENTIALS_SAVED = "credentialsSaved";
    public static final String NEED_TO_SHOW_TIPS = "NEED_TO_SHOW_TIPS";
    public static final String NEED_TO_UPDATE_PLANS = "NEED_TO_UPDATE_PLANS";
    public static final String NEED_TO_SCROLL_LIST_VIEW = "NEED_TO_SCROLL_LIST_VIEW";
    public static final String PAST_ACTIVITY = "past_activity";
    public static final String NEED_UPDATE_FRIENDS = "need_update_friends";
    public static final String FB_CAL = "FB_CAL";
    public static final String CALENDAR_SYNCED_KEY = "CALENDAR_SYNCED_KEY";
    /**
     * Used as a prefix: getCalendarKey appends the numeric id, so id 7 becomes "CALENDAR_KEY_7".
     */
    public static final String CALENDAR_KEY = "CALENDAR_KEY_";
    private final SharedPreferences settings;

    public Settings(Context context) {
        settings = context.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as the empty string rather than null.
     */
    public String getString(String key) {
        return settings.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return settings.getFloat(key, defaultValue);
    }

    /**
     * Removes every key in this preferences file at once, including the tokens and the calendar
     * and month flags.
     */
    public void clear() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit writes to disk synchronously and blocks the calling thread until the write
        // finishes.
        editor.commit();
    }


    public void putString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Stores the JSON text as a plain string under the caller's key, exactly as putString would.
     */
    public void putJsonCategories(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getJsonCategories(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }


    /**
     * Defaults to true, so tips keep showing until disableTips stores false.
     */
    public boolean needToShowTips() {
        return settings.getBoolean(NEED_TO_SHOW_TIPS, true);
    }

    public void disableTips() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NEED_TO_SHOW_TIPS, false);
        editor.commit();
    }

    /**
     * Defaults to true, so plans count as stale until setNeedToUpdate(false) is stored.
     */
    public boolean needToUpdatePlans() {
        return settings.getBoolean(NEED_TO_UPDATE_PLANS, true);
    }

    public void setNeedToUpdate(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NEED_TO_UPDATE_PLANS, value);
        editor.commit();
    }

    /**
     * month uses Calendar's zero-based MONTH. The method stores true for the previous month and
     * false for the given one, keyed by the "MMM" abbreviation in the default locale, with no
     * year. For example, month 0 gives month - 1 = -1, which the lenient Calendar rolls back to
     * December, so "Dec" becomes true and "Jan" false.
     */
    public void setFbMonth(int month) {
        SharedPreferences.Editor editor = settings.edit();
        Calendar calPrevMonth = Calendar.getInstance();
        Calendar calCurrentMonth = Calendar.getInstance();
        // Setting the day to 1 first stops the month change from overflowing. On 31 March, for
        // instance, switching MONTH to February would otherwise resolve to early March.
        calPrevMonth.set(Calendar.DAY_OF_MONTH, 1);
        calCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
        calPrevMonth.set(Calendar.MONTH, month - 1);
        calCurrentMonth.set(Calendar.MONTH, month);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM");
        editor.putBoolean(sdf.format(calPrevMonth.getTime()), true);
        editor.putBoolean(sdf.format(calCurrentMonth.getTime()), false);
        editor.commit();
    }

    /**
     * Reads the flag for the given month, treating a missing flag as true, and only then calls
     * setFbMonth, which stores false for that month. The first call for month 4 ("May") therefore
     * returns true and writes "Apr"=true and "May"=false. A second call for month 4 returns false.
     */
    public boolean getFbMonth(int month) {
        Calendar calCurrentMonth = Calendar.getInstance();
        calCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
        calCurrentMonth.set(Calendar.MONTH, month);
        boolean result = settings.getBoolean(
                new SimpleDateFormat("MMM").format(calCurrentMonth.getTime()),
                true);
        setFbMonth(month);
        return result;
    }

    /**
     * Calendars with no stored flag count as not synced.
     */
    public boolean isCalendarSynced(int id) {
        return settings.getBoolean(getCalendarKey(id), false);
    }

    private String getCalendarKey(int id) {
        return CALENDAR_KEY + id;
    }

    /**
     * Uses one editor for the whole list, so all the flags are written in a single commit. An
     * empty list commits no changes.
     */
    public void upadteSyncedCalendars(ArrayList<CalendarMetaData> calendars) {
        SharedPreferences.Editor edit = settings.edit();
        for (CalendarMetaData data : calendars) {
            edit.putBoolean(getCalendarKey(data.getId()), data.getSynced());
        }
        edit.commit();
    }

    public void updateSyncedCalendarById(int calendarId, boolean isSynced) {
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(getCalendarKey(calendarId), isSynced);
        edit.commit();
    }
}
