/*
 * Checks the launch path from SplashActivity twice against the server Host starts before each test
 * and stops after it. With nothing stored, the launch must reach UnregisteredUserActivity. After a
 * signed-up user's login data is stored, the same launch must reach NewMainActivity with five tabs
 * and the first one selected.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from SplashActivity, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopServer();
	}

	@Test
	public void startGoesToSignInWithoutCredentialsAndToMainScreenWhenLoggedIn() {
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(UnregisteredUserActivity.class, Host.next().getClass());

		CannonballUserData user = Host.signUp("Ann", "Lee", "ann@example.com", "secret");
		LoginManager.storeLoginData(user);
		Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		NewMainActivity main = (NewMainActivity) Host.next();
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		// Tab tags are one-based, tab_1 through tab_5, so the fragment for setCurrentTab index 0
		// is tab_1.
		for (int i = 1; i <= 5; i++) {
			assertNotNull(shadowOf(tabs).getSpecByTag("tab_" + i));
		}
		assertEquals("tab_1", tabs.getCurrentTabTag());
	}
}
