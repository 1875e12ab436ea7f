package com.ixvefen;

import android.app.Activity;
import android.content.Intent;

import com.ixvefen.connection.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The app's start, with Robolectric as its host: the stand-in server on this machine, SplashActivity
 * launched as the launcher does, and each screen it reaches printed; first with no saved credentials,
 * then with an account made and logged in earlier. Run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Host.startServer();
		System.out.println("server: " + Host.server.baseUrl());
		follow(Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
		LoginManager.storeLoginData(Host.signUp("Ann", "Lee", "ann@example.com", "secret"));
		follow(Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
		Host.stopServer();
	}

	private static void follow(Activity screen) {
		for (; screen != null; screen = Host.next()) {
			System.out.println("screen: " + screen.getClass().getSimpleName());
		}
	}
}
