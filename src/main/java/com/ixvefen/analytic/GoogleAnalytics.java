/*
 * Static helpers that report user actions through the Mixpanel object held by App. Each one builds
 * a JSONObject with an "event" description and, for plan actions, a "plan" link made by appending
 * the event id to a fixed address. It then tracks that object under a category name such as
 * "Facebook", "times" or "new_plan". A JSONException is printed and that event is not sent. Only
 * the login timer method uses its Context, to read and clear a stored login timestamp.
 */
package com.ixvefen.analytic;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvefen.App;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalytics {

    /**
     * Values for the SocialNetwork argument of notifyGoogleAnalyticsSharedPlanSocialNetwork; any
     * other value sends nothing.
     */
    public final static int FACEBOOK_SHARE = 0;
    public final static int TWITTER_SHARE = 1;

    public static void notifyGoogleAnalyticsFacebookSignUp(Context context) {
        JSONObject prop = new JSONObject();

        try {
            prop.put("event", "Signed up using Facebook");
            App.getMixpanel().track("Facebook", prop);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    public static void notifyGoogleAnalyticsInvitedFriendToCannonball(Context context) {

        JSONObject prop = new JSONObject();

        try {
            prop.put("event", "Invited a friend to Cannonball");
            App.getMixpanel().track("Facebook", prop);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The flag picks the category: 2 is "SMS", 3 is "Facebook", 4 is "Twitter", and any other
     * value keeps the default name.
     */
    public static void notifyGoogleAnalyticsOfPlanInvitations(Context context, int invite_type_flag, String eventID) {
        String invite_type = "Cannonball";
        switch (invite_type_flag) {

            case 2:
                invite_type = "SMS";
                break;
            case 3:
                invite_type = "Facebook";
                break;
            case 4:
                invite_type = "Twitter";
                break;
        }
        JSONObject prop = new JSONObject();

        try {
            prop.put("event", "Invited a friend to an event");
            prop.put("plan", "https://www.plans-host.example/v2/#plan=" + eventID);
            App.getMixpanel().track(invite_type, prop);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reports how many seconds passed between a stored login timestamp and this call. The
     * timestamp is then removed, so each login is reported at most once.
     */
    public static void notifyGoogleAnalyticsTimerLoginAndLoad(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Zero stands for "no timestamp stored", so a real timestamp of 0 would be ignored.
        long startFacebookTime = preferences.getLong("loginFacebookTimestamp", 0);

        if (startFacebookTime != 0) {
            long endTime = System.currentTimeMillis();
            // The key is removed and committed before the event is sent, so a later call finds
            // nothing even if tracking fails.
            editor.remove("loginFacebookTimestamp");
            editor.commit();

            JSONObject prop = new JSONObject();

            try {
                prop.put("event", "Time between facebook login and stream");
                // Whole seconds, sent as a string. For example, a stored 10000 and a current 25500
                // give "15".
                prop.put("time_spent", String.valueOf((endTime - startFacebookTime) / 1000));
                App.getMixpanel().track("times", prop);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            // The email timestamp is checked only when no Facebook timestamp is stored.
            long startEmailTime = preferences.getLong("loginEmailTimestamp", 0);
            if (startEmailTime != 0) {
                long endTime = System.currentTimeMillis();
                editor.remove("loginEmailTimestamp");
                editor.commit();

                JSONObject prop = new JSONObject();

                try {
                    prop.put("event", "Time between email login and stream");
                    prop.put("time_spent", String.valueOf((endTime - startEmailTime) / 1000));
                    App.getMixpanel().track("times", prop);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static void notifyGoogleAnalyticsCreatedNewPlan(Context context, String eid) {

        JSONObject prop = new JSONObject();

        try {
            prop.put("event", "Created new plan");
            prop.put("plan", "https://www.plans-host.example/v2/#plan=" + eid);
            App.getMixpanel().track("new_plan", prop);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Sends the "Opened new plan" event with no plan link.
     */
    public static void notifyGoogleAnalytics(Context context) {

        JSONObject prop = new JSONObject();

        try {
            prop.put("event", "Opened new plan");
            App.getMixpanel().track("new_plan", prop);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    public static void notifyGoogleAnalyticsSharedPlanSocialNetwork(Context context, int SocialNetwork, String eid) {
        JSONObject prop = new JSONObject();

        // FACEBOOK_SHARE and TWITTER_SHARE each track under their own network name; other values
        // leave prop unsent.
        switch (SocialNetwork) {
            case FACEBOOK_SHARE:
                try {
                    prop.put("event", "Shared a plan to Facebook");
                    prop.put("plan", "https://www.plans-host.example/v2/#plan=" + eid);
                    App.getMixpanel().track("Facebook", prop);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;

            case TWITTER_SHARE:
                try {
                    prop.put("event", "Shared a plan to Twitter");
                    prop.put("plan", "https://www.plans-host.example/v2/#plan=" + eid);
                    App.getMixpanel().track("Twitter", prop);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
        }

    }

}
