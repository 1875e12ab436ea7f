package com.ixvefen;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.util.Settings;
import com.ixvefen.util.SocialUtil;
import com.ixvefen.util.WindowSizeUtil;
import com.facebook.AccessToken;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the shared singletons in onCreate; the static getters return null before that.
 */
public class App extends Application {

    // Placeholder, not a real project token.
    private static final String MIXPANEL_TOKEN = "MIXPANEL_TOKEN";

    private static App instance;
    private static Settings settings;
    private static MixpanelAPI mixpanel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new Settings(this);
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        LoginManager.setInstance(new LoginManager(this));
        SocialUtil.setInstance(new SocialUtil(this));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return instance;
    }

    public static Settings getAppSettings() {
        return settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public static MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    /** Whether a Facebook session exists; the app's own session is LoginManager.isLoggedIn(). */
    public static boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Display width and height in pixels, as x and y.
     */
    public static Point getScreenSize(Context context) {
        return new Point(WindowSizeUtil.getDislayWidth(context), WindowSizeUtil.getDislayHeight(context));
    }
}
