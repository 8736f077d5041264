package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.integracion.UploadScreensTest;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler.TrackSearched;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import standins.AccountServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import unnamed.LayoutDialogFragment;
import unnamed.MultitrackUser;

/** The detail screen of a track found on the app's server (opened from the track search with the found track): its details, a rating and comment sent, the comments shown. */
@RunWith(OnlineTestRunner.class)
public class RutaDetallTest {

    @After
    public void stopServices() throws InterruptedException {
        ServiceHost.stop();
        // Stopping the host and settling keeps a server from this test out of the next one.
        UploadScreensTest.settle();
    }

    @Test
    public void showsTheFoundTrack_ratesAndCommentsIt_listsTheComments() throws Exception {
        // The app must have finished starting before the server and profile are set up.
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        AccountServerService server = com.obdera.oruxmaps.actividades.integracion.AccountScreensTest.serverWithAnn();
        AccountServerService.StoredTrack stored = new AccountServerService.StoredTrack();
        stored.id = 7;
        stored.ownerId = 1;
        stored.name = "Ridge walk";
        server.tracks.add(stored);
        // The profile's id 1 matches the stored track's owner and the found track's ownerLogin, so
        // the screen treats this user as the track's owner.
        Aplicacion.instance.setProfile(new MultitrackUser(1, "ann@example.org", "secret", "Ann", "", new Date(0), false, 60, 170, true, 0));

        TrackSearched found = new TrackSearched();
        found.id = 7;
        found.ownerLogin = 1L;
        found.user = "Ann";
        found.name = "Ridge walk";
        found.description = "Along the ridge";
        found.city = "León";
        // 3725 s is 1 h 2 min 5 s, shown as "01:02 h:m" with the seconds dropped.
        found.duration = 3725;
        found.difficulty = 1;
        ActivityRutaDetall screen = Robolectric.buildActivity(ActivityRutaDetall.class,
                new Intent(Aplicacion.instance, ActivityRutaDetall.class).putExtra("ruta", found)).setup().get();
        assertEquals("Ridge walk", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("01:02 h:m", ((TextView) screen.findViewById(R.id.tv_dur)).getText().toString());

        // The comment dialog is added as a fragment; the loop keeps the last LayoutDialogFragment
        // the screen holds.
        screen.findViewById(R.id.tv_comentar).performClick();
        ShadowLooper.idleMainLooper();
        LayoutDialogFragment dialog = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof LayoutDialogFragment) dialog = (LayoutDialogFragment) f;
        }
        ((EditText) dialog.getContentViewById(R.id.et_comment)).setText("Great views");
        ((RatingBar) dialog.getContentViewById(R.id.rb_puntos)).setRating(4);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView comments = screen.findViewById(R.id.list_comments);
        // The comment list fills after the request returns, so the looper runs until it has one
        // row.
        await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
        assertEquals("Great views", ((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.tv_comment)).getText().toString());
        assertEquals(4f, ((RatingBar) screen.findViewById(R.id.ll_puntos).findViewById(R.id.rb_puntos)).getRating(), 0.01f);
        // The server stored the rating sent, 4 stars as 4.0.
        assertEquals(4.0, server.tracks.get(0).rating, 1e-9);

        // Menu item id 1 ends the screen with the result code 333 checked below.
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(333, shadowOf(screen).getResultCode());
    }
}
