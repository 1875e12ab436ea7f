/*
 * Checks the rules every screen depends on. LoginSignoffParser must map the legacy
 * success/errorCode envelope either to a normal result or to one of two exception types. The
 * ORMLite helper must create its tables and return stored rows unchanged. Every layout without a
 * fragment must inflate. The tests share no state, and the database test releases the helper it
 * takes.
 */
package com.ixvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.parser.LoginSignoffParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The core's rules that every job rests on: the legacy envelope, the local database, the layouts. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Test
	public void legacyEnvelopeTellsAuthenticationFailuresFromOtherErrors() {
		LoginSignoffParser parser = new LoginSignoffParser();
		// success true parses to null without an exception.
		assertEquals(null, parser.parse("{\"success\":true}"));
		// errorCode 1 and 2 under success false both raise AuthenticationException carrying the
		// errorMessage text.
		for (int code = 1; code <= 2; code++) {
			try {
				parser.parse("{\"success\":false,\"errorCode\":" + code + ",\"errorMessage\":\"Invalid session\"}");
				fail();
			} catch (AuthenticationException e) {
				assertEquals("Invalid session", e.getMessage());
			}
		}
		// Each remaining failure is a transport error with a fixed message: errorCode 3, an
		// envelope missing success, and text that is not JSON.
		String[][] transport = {{"{\"success\":false,\"errorCode\":3}", "Server-Side Error"},
				{"{\"errorCode\":1}", "Connection Problems"}, {"not json", "LoginSignoffParser exception"}};
		for (String[] answer : transport) {
			try {
				parser.parse(answer[0]);
				fail(answer[0]);
			} catch (AuthenticationException e) {
				// An AuthenticationException here also fails the test, so none of these inputs may
				// be taken for a bad session.
				fail(answer[0]);
			} catch (TransportException e) {
				assertEquals(answer[1], e.getMessage());
			}
		}
	}

	@Test
	public void everyTableIsCreatedAndRowsComeBack() throws Exception {
		// Getting the helper creates the database and its tables; releaseHelper at the end lets
		// the helper close.
		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		EventData plan = new EventData();
		plan.setEid("p1");
		plan.setStartDate(1700000000L);
		helper.getEventDao().insertEvent(plan);
		// Start dates are Unix seconds stored as a long and must come back unchanged.
		assertEquals(1700000000L, helper.getEventDao().getEventById("p1").getStartDate());
		PlanLike like = new PlanLike();
		like.setPlanId("p1");
		like.setUserId("u1");
		helper.getPlanLikeDao().create(like);
		assertEquals("u1", helper.getPlanLikeDao().queryForAll().get(0).getUserId());
		// Tables nothing wrote to must still exist and be empty, since a count on a missing table
		// raises an SQL error.
		assertEquals(0, helper.getCannonballActivityDao().countOf());
		assertEquals(0, helper.getNotificationDao().countOf());
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Each public static field of R.layout holds a layout id named like its XML file. The XML
		// is read from src/main/res/layout relative to the working directory, so the test must run
		// from the module root.
		for (Field layout : R.layout.class.getFields()) {
			// A layout holding a <fragment> needs its screen's intent: the job tests open those screens.
			if (new String(Files.readAllBytes(Paths.get("src/main/res/layout", layout.getName() + ".xml"))).contains("<fragment")) {
				continue;
			}
			// With attachToRoot true, inflate returns the FrameLayout root. The check therefore
			// mainly proves that inflation threw nothing, and the field name labels any layout
			// that fails.
			assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(activity), true));
		}
	}
}
