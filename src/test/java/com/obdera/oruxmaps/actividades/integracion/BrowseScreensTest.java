/*
 * Tests the track-browse screens against local track-site, trip-site and account servers. Each
 * test starts a screen around 42.49, 1.49, fills its search form, waits for the result list, taps
 * a row, and answers the list dialogs that follow through choose. One test checks that a
 * downloaded GPX is handed back as a result file, one that an unreadable distance keeps the form
 * open, and two that the chosen track is saved in TrackDatabase. Services are stopped and settled
 * after each test.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.GPX;
import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.AccountClientTest;
import unnamed.MultitrackUser;
import unnamed.Track;
import unnamed.TrackDatabase;

import standins.AccountServerService;
import standins.Gpx;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import standins.TrackSiteService;
import standins.TripSiteService;

/**
 * The browse screens: the track sites' searches around the map's point and the app server's track
 * search, each with the chosen track downloaded and handed back or saved.
 */
@RunWith(OnlineTestRunner.class)
public class BrowseScreensTest {

    @Before
    public void awaitAppStart() throws InterruptedException {
        // Waits for the application to reach INICIADA before each test.
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
    }

    @After
    public void stopServices() throws InterruptedException {
        ServiceHost.stop();
        UploadScreensTest.settle();
    }

    /** Picks an item of the last shown list dialog. */
    static void choose(int item) {
        // Idles first so a dialog the screen has asked for is shown, and again after the click so
        // its handler's work runs.
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void trackSiteSearchAroundThePointDownloadsTheChosenTrack() throws Exception {
        TrackSiteService site = new TrackSiteService().start();
        TrackSiteService.Stored ridge = new TrackSiteService.Stored();
        ridge.user = "bob";
        ridge.title = "Ridge walk";
        ridge.data = GPX.getBytes(StandardCharsets.UTF_8);
        // The GPX is parsed so the site can search by the track's points.
        ridge.gpx = Gpx.parse(ridge.data);
        ridge.trackTypes = java.util.Collections.singletonList("walking");
        site.tracks.add(ridge);
        // a track about 150 km south, out of the 10 km asked for
        TrackSiteService.Stored far = new TrackSiteService.Stored();
        far.title = "Far walk";
        // Only latitudes starting with 42.5 change; the longitudes stay as they are.
        far.data = GPX.replace("lat=\"42.5", "lat=\"41.1").getBytes(StandardCharsets.UTF_8);
        far.gpx = Gpx.parse(far.data);
        site.tracks.add(far);

        ActivityGpsiesTracks screen = Robolectric.buildActivity(ActivityGpsiesTracks.class,
                new Intent(Aplicacion.instance, ActivityGpsiesTracks.class).putExtra("lat", 42.49).putExtra("lon", 1.49)).setup().get();
        Dialog form = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(R.id.entry_text_max_dist)).setText("10");
        form.findViewById(R.id.Bt_busca_otros).performClick();
        // The result list has no id; it is the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Only the near track lies within the 10 km asked for, so one row is expected.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(0);
        // the import choices once the file is down
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 4);
        // Item 2 of the four import choices finishes the screen with result code 2 and the file's
        // URI.
        choose(2);
        await(screen::isFinishing);
        assertEquals(2, shadowOf(screen).getResultCode());
        File file = new File(shadowOf(screen).getResultIntent().getData().getPath());
        // The handed-back file must match the served GPX byte for byte.
        assertEquals(GPX, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void trackSiteSearchFormStaysOpenOnADistanceItCannotRead() {
        Robolectric.buildActivity(ActivityGpsiesTracks.class,
                new Intent(Aplicacion.instance, ActivityGpsiesTracks.class).putExtra("lat", 42.49).putExtra("lon", 1.49)).setup();
        Dialog form = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(R.id.entry_text_max_dist)).setText("1,5");
        form.findViewById(R.id.Bt_busca_otros).performClick();
        assertTrue(form.isShowing());
    }

    @Test
    public void ownServerSearchDownloadsAndSavesTheChosenTrack() throws Exception {
        AccountServerService server = AccountScreensTest.serverWithAnn();
        // Points are "lon,lat,alt" triples separated by spaces, so "Lake loop" starts at latitude
        // 42.6.
        String[][] stored = {{"Ridge walk", "1.5,42.5,1200 1.51,42.51,1230"}, {"Lake loop", "1.6,42.6,900 1.61,42.6,900"}};
        for (String[] track : stored) {
            AccountServerService.StoredTrack t = new AccountServerService.StoredTrack();
            // Ids follow the insertion order, 1 then 2, so "Lake loop" has id 2, the serverId
            // checked below.
            t.id = server.tracks.size() + 1;
            t.ownerId = 1;
            t.name = track[0];
            t.kmz = Files.readAllBytes(AccountClientTest.kmz(track[0], track[1]).toPath());
            server.tracks.add(t);
        }
        Aplicacion.instance.setProfile(new MultitrackUser(1, "ann@example.org", "secret", "Ann", "", new java.util.Date(), true, 60, 170, true, 0));

        ActivityDownloadTracks screen = Robolectric.buildActivity(ActivityDownloadTracks.class,
                new Intent(Aplicacion.instance, ActivityDownloadTracks.class).putExtra("lat", 42.49).putExtra("lon", 1.49)).setup().get();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(R.id.et_text)).setText("lake");
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen.lv.getAdapter().getCount() == 1);
        screen.lv.getAdapter().getView(0, null, screen.lv).performClick();
        // Choice 1 saves the track and ends with result code 1.
        choose(1);
        await(() -> shadowOf(screen).getResultCode() == 1);
        // the server's id is kept on the saved track, which holds the chosen track's points
        Track saved = TrackDatabase.getInstance().loadAllTracks(true, false, false).stream()
                .filter(t -> t.serverId == 2).findFirst().get();
        assertEquals(42.6, saved.segments.get(0).points.get(0).latitude, 1e-6);
    }

    @Test
    public void tripSiteSearchNearThePointImportsTheChosenTrip() throws Exception {
        TripSiteService site = new TripSiteService("YOUR_API_KEY", "YOUR_API_SECRET").start();
        site.addUser("bob", "pw");
        site.addUser("ann", "secret");
        // The profile holds the trip-site login for the second user, so the screen can log in
        // before showing the form.
        UploadScreensTest.profile("everytrail_user", "ann", "everytrail_pass", "secret");
        // The second trip is moved south to latitude 40.5, out of the 20 km searched.
        String[][] stored = {{"Ridge walk", GPX}, {"Far away", GPX.replace("lat=\"42.5", "lat=\"40.5")}};
        for (String[] trip : stored) {
            TripSiteService.Trip t = new TripSiteService.Trip();
            t.id = site.trips.size() + 1;
            t.owner = "bob";
            t.title = trip[0];
            t.gpx = Gpx.parse(trip[1].getBytes(StandardCharsets.UTF_8));
            t.complete = true;
            site.trips.add(t);
        }

        ActivityEverytrailTracks screen = Robolectric.buildActivity(ActivityEverytrailTracks.class,
                new Intent(Aplicacion.instance, ActivityEverytrailTracks.class).putExtra("lat", 42.49).putExtra("lon", 1.49)).setup().get();
        // the activity types, then the login, then the search form
        await(() -> screen.userId == 2);
        Dialog form = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) form.findViewById(R.id.Rb_otros)).setChecked(true);
        ((android.widget.EditText) form.findViewById(R.id.entry_text_max_dist)).setText("20");
        form.findViewById(R.id.Bt_busca_otros).performClick();
        // Only "Ridge walk" lies within 20 km.
        await(() -> screen.listView.getAdapter().getCount() == 1);
        screen.listView.performItemClick(screen.listView.getAdapter().getView(0, null, screen.listView), 0, 0);
        choose(0);
        // The import toast comes first; settle then lets the save finish before the database is
        // read.
        await(() -> screen.getString(R.string.msg_trck_ok).equals(UploadScreensTest.lastToast()));
        UploadScreensTest.settle();
        Track saved = TrackDatabase.getInstance().loadAllTracks(true, false, false).stream()
                .filter(t -> "Ridge walk".equals(t.name)).findFirst().get();
        // The saved track keeps 3 points in its first segment.
        assertEquals(3, saved.segments.get(0).points.size());
    }
}
