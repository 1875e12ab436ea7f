/*
 * Stores the logged-in user's session in one private SharedPreferences file and reads it back.
 * setUserData writes the user's fields plus a saved-credentials flag in one committed edit,
 * checkLoggedIn reads only that flag, getCurrentUserData rebuilds a CannonballUserData from the
 * stored strings, and reset clears the whole file. The static methods go through one shared
 * instance, so setInstance must be given a constructed manager first, otherwise isLoggedIn,
 * storeLoginData and logout throw NullPointerException.
 */
package com.ixvefen.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;

public class LoginManager {

    /**
     * Preference file name and keys; renaming any of these strings leaves values already saved
     * under the old string unread.
     */
    private static final String SHERED_PREFERENCE_NAME = "SHERED_PREFERENCE_NAME";
    private static final String TOKEN = "TOKEN";
    private static final String UID = "UID";
    /**
     * Written as true only by setUserData; when it is absent, on first launch or after reset,
     * checkLoggedIn reports false.
     */
    private static final String CREDENTIALS_SAVED = "credentialsSaved";
    private static final String EMAIL = "EMAIL";
    private static final String FB_ID = "FB_ID";
    private static final String TW_ID = "TW_ID";
    private static final String TW_TOKEN = "TW_TOKEN";
    private static final String FB_TOKEN = "FB_TOKEN";
    private static final String FS_ID = "FS_ID";
    private static final String FS_TOKEN = "FS_TOKEN";
    private static final String FIRST_NAME = "FIRST_NAME";
    private static final String LAST_NAME = "LAST_NAME";
    private static final String MOBILE_NUM = "MOBILE_NUM";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String PHOTO = "PHOTO";


    private static LoginManager instance;
    private App applicationContext;


    /**
     * Constructing does not register the instance; it must be passed to setInstance before the
     * static helpers can use it.
     */
    public LoginManager(App app) {
        applicationContext = app;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public static void setInstance(LoginManager login) {
        instance = login;

    }

    public static boolean isLoggedIn() {
        return instance.checkLoggedIn();

    }

    public static void storeLoginData(CannonballUserData goodUserData) {
        instance.setUserData(goodUserData);

    }

    public boolean checkLoggedIn() {
        return getSharedPreferences().getBoolean(CREDENTIALS_SAVED, false);
    }

    public void setUserData(CannonballUserData cannonballUserData) {

        SharedPreferences preferences = getSharedPreferences();

        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean(CREDENTIALS_SAVED, true);
        // A null value from a getter removes that key instead of storing it, so getCurrentUserData
        // later reads it back as an empty string.
        edit.putString(UID, cannonballUserData.getUuid());
        edit.putString(TOKEN, cannonballUserData.getToken());
        edit.putString(EMAIL, cannonballUserData.getEmail());
        edit.putString(FB_ID, cannonballUserData.getFbid());
        edit.putString(FB_TOKEN, cannonballUserData.getFbtoken());
        edit.putString(FIRST_NAME, cannonballUserData.getFirstName());
        edit.putString(FS_ID, cannonballUserData.getFsid());
        edit.putString(FS_TOKEN, cannonballUserData.getFstoken());
        edit.putString(LAST_NAME, cannonballUserData.getLastName());
        edit.putString(MOBILE_NUM, cannonballUserData.getMobilenum());
        edit.putString(DEVICE_ID, cannonballUserData.getNewDeviceId());
        edit.putString(PHOTO, cannonballUserData.getPhoto());
        edit.putString(TW_ID, cannonballUserData.getTwid());
        edit.putString(TW_TOKEN, cannonballUserData.getTwtoken());

        // commit writes all these keys as one edit and blocks until they are written.
        edit.commit();


    }

    private SharedPreferences getSharedPreferences() {

        // Every read and write goes through this same file name in MODE_PRIVATE, which keeps the
        // file private to the app.
        return applicationContext.getSharedPreferences(SHERED_PREFERENCE_NAME, Context.MODE_PRIVATE);

    }

    public CannonballUserData getCurrentUserData() {
        SharedPreferences preferences = getSharedPreferences();

        // Starts from the no-argument constructor, so any field not read below keeps its
        // empty-string value.
        CannonballUserData user = new CannonballUserData();

        // Each getString falls back to an empty string, so after reset every field comes back as
        // "" rather than null.
        user.setUuid(preferences.getString(UID, ""));
        user.setToken(preferences.getString(TOKEN, ""));
        user.setEmail(preferences.getString(EMAIL, ""));
        user.setFbid(preferences.getString(FB_ID, ""));
        user.setFbtoken(preferences.getString(FB_TOKEN, ""));
        user.setFstoken(preferences.getString(FS_TOKEN, ""));
        user.setFirstName(preferences.getString(FIRST_NAME, ""));
        user.setLastName(preferences.getString(LAST_NAME, ""));
        user.setMobilenum(preferences.getString(MOBILE_NUM, ""));
        user.setNewDeviceId(preferences.getString(DEVICE_ID, ""));
        user.setPhoto(preferences.getString(PHOTO, ""));
        user.setTwid(preferences.getString(TW_ID, ""));
        user.setTwtoken(preferences.getString(TW_TOKEN, ""));

        return user;
    }


    public Context getApplicationContext() {
        return applicationContext;
    }

    private void reset() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // clear removes every key including the saved-credentials flag, so checkLoggedIn returns
        // false afterwards.
        sharedPreferences.edit().clear().commit();
    }

    public static void logout() {
        getInstance().reset();
    }
}
