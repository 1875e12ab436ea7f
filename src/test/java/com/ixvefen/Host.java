package com.ixvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.provider.CalendarContract;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.SocialNetworkData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.CreateAccountCommand;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import provider.CalendarProviderStandIn;
import server.StubServer;

/**
 * Does the Android host's part for the app under Robolectric, and no more: the stand-in server on this
 * machine with SERVER_PREFS pointed at it, each IntentService the app starts (Robolectric only records
 * startService), the main looper, and the screens the app opens.
 */
public final class Host {

	public static StubServer server;

	private Host() {
	}

	/** Starts the stand-in server on a free loopback port and points the app's server settings at it. */
	public static StubServer startServer() throws IOException {
		server = StubServer.start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences(ChangeServerAddress.SERVER_PREFS, 0).edit()
				.putString("login", server.baseUrl()).putString("normal", server.baseUrl())
				.putString("s3", server.s3Url()).commit();
		// AsyncTasks run in order on the calling thread; their results are posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Images load in order on the calling thread too, and the loader starts afresh for each test's App.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication())
				.taskExecutor(Runnable::run).taskExecutorForCachedImages(Runnable::run).build());
		// The device's calendar provider, which Robolectric does not fill.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// A new app opens its database afresh: close and drop ORMLite's static helper left by an earlier test.
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
		OpenHelperManager.setHelper(null);
		return server;
	}

	public static void stopServer() throws IOException {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Makes an account on the server through the app's own sign-up command, as RegistrationActivity sends it. */
	public static CannonballUserData signUp(String firstName, String lastName, String email, String password) {
		final Bundle[] result = new Bundle[1];
		DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
		receiver.setReceiver((code, data) -> {
			if (code == HttpService.STATUS_FINISHED) {
				result[0] = data;
			}
		});
		HttpService.request(RuntimeEnvironment.getApplication(), receiver, new CreateAccountCommand(
				new CreateAccountCommand.CreateAccountCommandData(firstName, lastName, email, password, "", new SocialNetworkData(), ""),
				RuntimeEnvironment.getApplication()));
		run();
		return (CannonballUserData) result[0].getSerializable(HttpService.EXTRA_RESULT);
	}

	/** Runs the main looper and every service the app has started, until nothing is left to run. */
	@SuppressWarnings("unchecked")
	public static void run() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = app.getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildIntentService(type, copy(service)).create().handleIntent().destroy();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts a declared screen as the host does (launcher, link, or a screen no Intent reaches). */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		run();
		return activity;
	}

	/** Opens the screen the app asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), copy(intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An Intent as Android carries it to a screen or service: a copy, not the sender's objects, but for
	 * each ResultReceiver, which reaches its sender through its binder and so stays the sender's own.
	 */
	public static Intent copy(Intent intent) {
		if (intent == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
			if (extras.get(key) instanceof ResultReceiver) {
				copy.putExtra(key, (ResultReceiver) extras.get(key));
			}
		}
		return copy;
	}

	/**
	 * A call to the stand-in server as the given user, for the other users' part of a scene and to read
	 * its state: with a key, the value goes in the form body under it, as the app posts (dummy query too).
	 */
	public static JSONObject call(CannonballUserData as, String method, String path, String key, String value) throws IOException, JSONException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path + (key == null ? "" : "?" + key + "=" + key)).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Uuid", as.getUuid());
		c.setRequestProperty("X-Token", as.getToken());
		if (key != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write((key + "=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
