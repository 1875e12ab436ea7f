/*
 * Runs Facebook and Twitter sign-in through AQuery auth handles and reports the results through
 * the two callback interfaces. One shared instance is exchanged through setInstance and
 * getInstance. getInstance returns null until setInstance has run. The handles from the latest
 * logins are kept in fields so that logout can unauthenticate them. A static helper checks whether
 * a package is installed.
 */
package com.ixvefen.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.auth.TwitterHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixvefen.R;
import com.ixvefen.data.FacebookUserData;
import com.ixvefen.data.TwitterUserData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class SocialUtil {

    public static final String FACEBOOK_PREFIX = "FB_ID_";
    public static final String GCAL_PREFIX = "from_gCalendar";
    private static SocialUtil instance;

    public static void setInstance(SocialUtil instance) {
        SocialUtil.instance = instance;
    }

    public static SocialUtil getInstance() {
        return instance;
    }

    private FacebookHandle fbHandle;

    /**
     * A comma-separated list of Facebook permissions, passed as given to FacebookHandle.
     */
    public final static String PERMISSIONS = "user_events,create_event,offline_access,publish_checkins,read_stream,publish_stream,email,friends_birthday";

    /**
     * The context argument is not used.
     */
    public SocialUtil(Context context) {
    }

    /**
     * Creates a FacebookHandle and turns on single sign-on with 1000 as its request code. It then
     * sends an authenticated Graph API request for /me, whose JSON is mapped into FacebookUserData
     * in the callback. The handle is also returned to the caller.
     */
    public FacebookHandle loginWithFacebook(final Activity activity, final FacebookCallback callback) {
        AQuery aq = new AQuery(activity);
        fbHandle = new FacebookHandle(activity, activity.getString(R.string.facebook_app_id), PERMISSIONS);
        fbHandle.sso(1000);
        String me = "https://graph.facebook.com/me";
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject json, AjaxStatus status) {

                FacebookUserData fbUser = new FacebookUserData();

                // When the request fails and json is null, afterAuth is never called, so the
                // caller gets no result.
                if (json != null) {
                    try {
                        // optString gives "" for a missing email, which decodes to "". If decoding
                        // throws, the email stays unset, but the other fields are still filled and
                        // the callback still runs.
                        fbUser.setEmail(URLDecoder.decode(json.optString("email"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The token is read from the fbHandle field when the response arrives, after
                    // authentication has completed.
                    fbUser.setoAuthToken(fbHandle.getToken());
                    fbUser.setFbId(json.optString("id"));
                    fbUser.setName(json.optString("first_name"));
                    fbUser.setLastName(json.optString("last_name"));
                    callback.afterAuth(fbUser);
                }
            }
        };

        aq.auth(fbHandle).ajax(me, JSONObject.class, cb);
        return fbHandle;
    }

    /**
     * Prints the JSON, or "error" when it is null, to standard output.
     */
    public void facebookRequestCallback(String url, JSONObject json, AjaxStatus status) {

        if (json != null) {
            System.out.println("result: " + json.toString());
        } else {
            System.out.println("error");
        }
    }

    public interface FacebookCallback {

        public void afterAuth(FacebookUserData fbUser);
    }

    public interface TwitterCallback {

        public void afterAuth(TwitterUserData twUserData);
    }

    private TwitterHandle twHandle;

    public void loginWithTwitter(Activity activity, final TwitterCallback callback) {
        String consumerKey = activity.getString(R.string.twitter_consumer_key);
        String consumerSecret = activity.getString(R.string.twitter_consumer_secret);

        // An anonymous subclass overrides authenticated, which receives the secret and token once
        // authentication completes. Only those two values are set on the TwitterUserData passed to
        // the callback.
        twHandle = new TwitterHandle(activity, consumerKey, consumerSecret) {

            @Override
            protected void authenticated(String secret, String token) {

                TwitterUserData twUser = new TwitterUserData();
                twUser.setSecret(secret);
                twUser.setToken(token);
                callback.afterAuth(twUser);
            }

        };

        // Passing false lets authenticate reuse a token it already has instead of forcing a fresh
        // authorization.
        boolean refreshToken = false;

        twHandle.authenticate(refreshToken);
    }

    /**
     * Each handle is null if its login was never started, so only the handles that were actually
     * created get unauthenticated.
     */
    public void logout() {
        if (fbHandle != null) {
            fbHandle.unauth();
        }

        if (twHandle != null) {
            twHandle.unauth();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is mapped to false. The activity info requested with GET_ACTIVITIES is never read.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
