/*
 * Drives a StravaService through the StravazPot library's own calls. The login screen is filled in
 * and clicked to get an authorization code, the code is exchanged for a Token, and the token is
 * saved and read back with AccessTokenStore. The kept token then uploads a GPX file, fetches the
 * athlete and lists activities, where the upload joins the seeded activity. The second test checks
 * the failed-login message, that the screen stays open, and that an unknown token makes a call
 * throw StravaUnauthorizedException. Each test starts its own service, and the @After hook stops
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Start;
import com.sweetzpot.stravazpot.AccessScope;
import com.sweetzpot.stravazpot.ActivityAPI;
import com.sweetzpot.stravazpot.AppCredentials;
import com.sweetzpot.stravazpot.ApprovalPrompt;
import com.sweetzpot.stravazpot.AthleteAPI;
import com.sweetzpot.stravazpot.AuthenticationAPI;
import com.sweetzpot.stravazpot.AuthenticationConfig;
import com.sweetzpot.stravazpot.DataType;
import com.sweetzpot.stravazpot.StravaConfig;
import com.sweetzpot.stravazpot.StravaLogin;
import com.sweetzpot.stravazpot.StravaUnauthorizedException;
import com.sweetzpot.stravazpot.Time;
import com.sweetzpot.stravazpot.Token;
import com.sweetzpot.stravazpot.UploadActivityType;
import com.sweetzpot.stravazpot.UploadStatus;
import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

import standins.OnlineTestRunner;
import standins.ServiceHost;
import standins.StravaService;

/**
 * Strava jobs as the Strava screens call the service: login code, token (kept by
 * AccessTokenStore), upload with the remote id back, the athlete and the activity list; a refused
 * token is the re-login case.
 */
@RunWith(OnlineTestRunner.class)

public class StravaClientTest {

    @After
    public void stopServices() {
        // Runs after every test, so it is reached even when a test throws.
        ServiceHost.stop();
    }

    @Test
    public void loginCodeGivesTokenThenUploadAndListing() throws Exception {
        StravaService strava = new StravaService(0, "YOUR_STRAVA_CLIENT_SECRET").start();
        // The login screen below must be given this email and password.
        strava.addAthlete("ann@example.org", "secret", "Ann", "Lee");
        // One existing activity, so the list holds two after the upload.
        strava.addActivity("ann@example.org", "Morning ride", new Date(1_700_000_000_000L), 42.0, 1.0, 12000);

        // A bare host activity, needed only as the Context the login intent is built from.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Intent login = StravaLogin.withContext(app).withClientID(0).withRedirectURI("http://localhost")
                .withApprovalPrompt(ApprovalPrompt.AUTO).withAccessScope(AccessScope.VIEW_PRIVATE_WRITE).makeIntent();
        // setup() runs the screen through its start lifecycle, so its fields exist before they are
        // filled.
        ActivityController<StravaLoginActivity> controller = Robolectric.buildActivity(StravaLoginActivity.class, login).setup();
        StravaLoginActivity screen = controller.get();
        screen.email.setText("ann@example.org");
        screen.password.setText("secret");
        // The third child of the email field's parent layout is the button clicked to log in.
        LinearLayout layout = (LinearLayout) screen.email.getParent();
        ((Button) layout.getChildAt(2)).performClick();
        // Polls up to 1500 times 10 ms, 15 s in all, idling the main looper so the screen's posted
        // work can run and finish it.
        for (int i = 0; i < 1500 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The screen returns the authorization code as an extra of its result intent.
        String code = Shadows.shadowOf(screen).getResultIntent().getStringExtra(StravaLoginActivity.RESULT_CODE);

        // Exchanges the code using the same client id and secret the service was started with.
        Token token = new AuthenticationAPI(AuthenticationConfig.create().build())
                .getTokenForApp(AppCredentials.with(0, "YOUR_STRAVA_CLIENT_SECRET")).withCode(code).execute().getToken();
        AccessTokenStore.saveAccessToken(RuntimeEnvironment.getApplication(), token.toString());
        Token kept = AccessTokenStore.getAccessToken(RuntimeEnvironment.getApplication());
        // Matching toString forms show that the stored token comes back unchanged.
        assertEquals(token.toString(), kept.toString());

        StravaConfig config = StravaConfig.withToken(kept).build();
        UploadStatus upload = new com.sweetzpot.stravazpot.UploadAPI(config).uploadFile(Replies.gpxFile())
                .withDataType(DataType.GPX).withActivityType(UploadActivityType.HIKE).withName("Ridge walk")
                .withDescription("A walk").isPrivate(false).hasTrainer(false).isCommute(false)
                .withExternalID("orux_track").execute();
        // A positive id means the service accepted the upload and returned the remote id.
        assertTrue(upload.getActivityId() > 0);
        assertNull(upload.getError());

        assertEquals("Lee", new AthleteAPI(config).retrieveCurrentAthlete().execute().getLastName());
        List<com.sweetzpot.stravazpot.Activity> list = new ActivityAPI(config).listMyActivities()
                .before(Time.seconds(System.currentTimeMillis() / 1000)).after(Time.seconds(0)).inPage(1).perPage(40).execute();
        // The seeded ride plus the upload.
        assertEquals(2, list.size());
        // The first entry is the upload: its start latitude 42.5 differs from the seeded 42.0.
        assertEquals("Ridge walk", list.get(0).getName());
        assertEquals(42.5, list.get(0).getStartCoordinates().getLatitude(), 1e-9);
        // Fetching by the returned id gives the same id back.
        assertEquals(upload.getActivityId(), new ActivityAPI(config).getActivity(upload.getActivityId()).execute().getId());
    }

    @Test
    public void wrongPasswordGivesNoCode_refusedTokenAsksForLogin() throws Exception {
        StravaService strava = new StravaService(0, "YOUR_STRAVA_CLIENT_SECRET").start();
        strava.addAthlete("ann@example.org", "secret", "Ann", "Lee");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Intent login = StravaLogin.withContext(app).withClientID(0).withRedirectURI("http://localhost").makeIntent();
        StravaLoginActivity screen = Robolectric.buildActivity(StravaLoginActivity.class, login).setup().get();
        screen.email.setText("ann@example.org");
        // A password other than the registered one.
        screen.password.setText("wrong");
        ((Button) ((LinearLayout) screen.email.getParent()).getChildAt(2)).performClick();
        // Waits up to 15 s until the screen shows a message.
        for (int i = 0; i < 1500 && screen.message.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("Login failed", screen.message.getText().toString());
        // The screen stays open, so no code is returned.
        assertTrue(!screen.isFinishing());
        try {
            // A token the service never issued is refused.
            new AthleteAPI(StravaConfig.withToken(new Token("stale")).build()).retrieveCurrentAthlete().execute();
            fail("a stale token was accepted");
        } catch (StravaUnauthorizedException expected) {
            // the screens clear the token and start the login again
        }
    }
}
