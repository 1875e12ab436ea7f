/*
 * Runs the app's commands through HttpService against a StubServer started on a free port for each
 * test, with the server preferences for login, normal and s3 pointed at it. send builds the
 * service intent by hand, runs handleIntent on the test thread, and keeps the last non-running
 * result for assertions. One test chains sign-up, duplicate rejection, login, plan creation with
 * the stored login and an index read; the other uploads a file with AmazonS3Util and reads it back
 * by URL.
 */
package com.ixvefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialNetworkData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.Command;
import com.ixvefen.task.CreateAccountCommand;
import com.ixvefen.task.LoginViaCannonballCommand;
import com.ixvefen.task.apiv2.GetFilledPlansCommand;
import com.ixvefen.task.apiv2.PostPlansComplexCommand;
import com.ixvefen.util.AmazonS3Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import server.StubServer;

/**
 * The app's own commands, run by HttpService, against the stand-in server of stubs/server: sign-up, log-in,
 * a new plan, and that plan in the plans index; an image upload of AmazonS3Util.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl and s3Url report the addresses actually
        // in use.
        server = StubServer.start(0);
        // commit writes synchronously, so the addresses are in place before any command reads
        // them.
        context.getSharedPreferences(ChangeServerAddress.SERVER_PREFS, 0).edit()
                .putString("login", server.baseUrl()).putString("normal", server.baseUrl()).putString("s3", server.s3Url()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the command in HttpService and returns the final result code and data. */
    private Bundle send(Command<?> command, int expectedCode) {
        final Bundle[] result = new Bundle[1];
        // Starts at -1, so a command that reports only running, or nothing at all, fails the code
        // assertion.
        final int[] code = {-1};
        // With a null handler, ResultReceiver delivers each result on the sending thread, so the
        // values are set before handleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                if (resultCode != HttpService.STATUS_RUNNING) {
                    code[0] = resultCode;
                    result[0] = data;
                }
            }
        };
        Intent intent = new Intent(context, HttpService.class)
                .putExtra(HttpService.EXTRA_STATUS_RECEIVER, receiver)
                .putExtra(HttpService.EXTRA_HTTP_COMMAND, command);
        // handleIntent runs the service's work on this thread, so the command has completed when
        // the assertion runs.
        Robolectric.buildIntentService(HttpService.class, intent).create().handleIntent();
        assertEquals(expectedCode, code[0]);
        return result[0];
    }

    @Test
    public void signUpLogInCreatePlanAndFindItInIndex() {
        CreateAccountCommand.CreateAccountCommandData data = new CreateAccountCommand.CreateAccountCommandData(
                "Ann", "Lee", "ann@example.com", "secret", "", new SocialNetworkData(), "");
        CannonballUserData signedUp = (CannonballUserData) send(new CreateAccountCommand(data, context), HttpService.STATUS_FINISHED)
                .getSerializable(HttpService.EXTRA_RESULT);
        // The server's uuid is checked only for its length of 32 characters.
        assertEquals(32, signedUp.getUuid().length());
        // Sending the same account data again must fail with error code 1 and a duplicate-email
        // message.
        Bundle duplicate = send(new CreateAccountCommand(data, context), HttpService.STATUS_ERROR);
        assertEquals(1, duplicate.getInt(HttpService.EXTRA_ERROR_CODE));
        assertTrue(duplicate.getString(Intent.EXTRA_TEXT).contains("Duplicate Email"));

        CannonballUserData user = (CannonballUserData) send(new LoginViaCannonballCommand("ann@example.com", "secret", context),
                HttpService.STATUS_FINISHED).getSerializable(HttpService.EXTRA_RESULT);
        assertEquals(signedUp.getUuid(), user.getUuid());
        // Logging in issues a token different from the one returned at sign-up.
        assertNotEquals(signedUp.getToken(), user.getToken());
        // Stored so that the plan commands below run with Ann's login data.
        LoginManager.storeLoginData(user);

        EventData plan = new EventData();
        plan.setEid("new_plan");
        plan.setActivity("Dinner");
        // The plan starts one hour ahead and ends two hours ahead, in epoch seconds.
        plan.setStartDate(System.currentTimeMillis() / 1000 + 3600);
        plan.setEndDate(System.currentTimeMillis() / 1000 + 7200);
        EventData created = (EventData) send(new PostPlansComplexCommand(context, plan, null, false, false, false, null),
                HttpService.STATUS_FINISHED).getSerializable(HttpService.EXTRA_RESULT);
        assertEquals(32, created.getEid().length());

        @SuppressWarnings("unchecked")
        ArrayList<EventData> index = (ArrayList<EventData>) send(new GetFilledPlansCommand(context), HttpService.STATUS_FINISHED)
                .getSerializable(HttpService.EXTRA_RESULT);
        // Only the new plan exists, so the index holds exactly it, with the activity name and
        // status "3".
        assertEquals(1, index.size());
        assertEquals(created.getEid(), index.get(0).getEid());
        assertEquals("Dinner", index.get(0).getActivity());
        assertEquals("3", index.get(0).getStatus());
    }

    @Test
    public void imageUploadIsKeptByServer() throws Exception {
        File image = File.createTempFile("image", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        String url = AmazonS3Util.putObject(context, image);
        // lastIndexOf keeps the slash, so ".../bucket/name.jpg" gives "/name.jpg", which joins
        // directly onto the bucket path.
        String key = url.substring(url.lastIndexOf('/'));
        URL object = new URL(server.s3Url() + "/" + context.getString(R.string.s3_bucket) + key);
        try (InputStream in = object.openStream()) {
            // Reading the object back must return the same three bytes that were uploaded.
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }
}
