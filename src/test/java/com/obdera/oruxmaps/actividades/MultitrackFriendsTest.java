/*
 * Drives the multitracking screens against a local account server. The first test adds a friend in
 * the add dialog and syncs, then checks that the server stored the friend in both the shared and
 * the wanted lists. The second sets up a friend's account with a position, the stored credentials
 * and a desired list holding that friend. It then turns multitracking on from the map's menu and
 * waits for the friend's marker. Counting the bitmaps the map draws shows that the marker stays
 * through the map's stop and restart. The marker goes away when multitracking is turned off.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.await;

import com.obdera.oruxmaps.actividades.integracion.UploadScreensTest;
import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.lastToast;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import standins.AccountServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import unnamed.LayoutDialogFragment;
import unnamed.LoggerConstants;
import unnamed.MultitrackUser;
import unnamed.MultitrackUserEntry;
import unnamed.PlacedWaypoint;

import com.obdera.oruxmaps.servicios.TrackingService;

import static org.robolectric.Shadows.shadowOf;

/** The multitracking friends screen: a friend added in its dialog is shared with the app's server. */
@RunWith(OnlineTestRunner.class)
public class MultitrackFriendsTest {

    /**
     * Runs after every test, whatever its result.
     */
    @After
    public void stopServices() throws InterruptedException {
        ServiceHost.stop();
        UploadScreensTest.settle();
    }

    @Test
    public void aFriendAddedIsSharedAndAskedForOnTheServer() throws Exception {
        // Waits until the app's start-up reaches INICIADA before the account server and profile
        // are set.
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        AccountServerService server = com.obdera.oruxmaps.actividades.integracion.AccountScreensTest.serverWithAnn();
        Aplicacion.instance.setProfile(new MultitrackUser(1, "ann@example.org", "secret", "Ann", "", new Date(0), false, 60, 170, true, 0));

        ActivityMultitrack screen = Robolectric.buildActivity(ActivityMultitrack.class,
                new Intent(Aplicacion.instance, ActivityMultitrack.class)).setup().get();
        // The add button shows a dialog fragment, and idling the main looper lets that fragment
        // transaction run.
        screen.findViewById(R.id.Iv_add_compartido).performClick();
        ShadowLooper.idleMainLooper();
        // The loop keeps the last LayoutDialogFragment it finds. If none is shown, add stays null
        // and the next line throws.
        LayoutDialogFragment add = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof LayoutDialogFragment) add = (LayoutDialogFragment) f;
        }
        ((EditText) add.getContentViewById(R.id.Et_nick)).setText("Bob");
        ((EditText) add.getContentViewById(R.id.Et_email)).setText("bob@example.org");
        ((AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click work, after which the list holds the one friend added.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((android.widget.ListView) screen.findViewById(R.id.Lv_compartidos)).getAdapter().getCount());

        // Reset before syncing; the wait below matches on the latest toast's text.
        Aplicacion.instance.lastToastTime = 0;
        screen.syncFriends();
        await(() -> screen.getString(R.string.updated_friends).equals(lastToast()));
        // After the sync the server holds the same entry for the friend in both the shared and the
        // wanted lists.
        assertEquals("0|bob@example.org|1", server.accounts.get("ann@example.org").shared);
        assertEquals("0|bob@example.org|1", server.accounts.get("ann@example.org").wanted);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFollowedFriendsPositionShowsOnTheMap() throws Exception {
        ActivityMap2Test.installed(1);
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        AccountServerService server = com.obdera.oruxmaps.actividades.integracion.AccountScreensTest.serverWithAnn();
        // Each account lists the other, and the friend's account carries a position at latitude
        // 40.0, longitude −3.0.
        server.accounts.get("ann@example.org").wanted = "2|bob@example.org|1";
        AccountServerService.Account bob = new AccountServerService.Account();
        bob.id = 2;
        bob.email = "bob@example.org";
        bob.password = "pw";
        bob.shared = "1|ann@example.org|1";
        bob.lat = 40.0;
        bob.lon = -3.0;
        bob.recorded = "2026-05-01T10:00:00Z";
        server.accounts.put(bob.email, bob);
        // The account credentials and the desired list are saved before the map starts, so
        // multitracking finds them when it is turned on.
        TrackingService.saveCredentials("ann@example.org", "secret", "Ann");
        MultitrackUserEntry friend = new MultitrackUserEntry();
        friend.email = "bob@example.org";
        friend.nick = "Bob";
        friend.enabled = true;
        MultitrackUser.saveDesiredList(new java.util.ArrayList<>(java.util.Collections.singletonList(friend)), false);

        org.robolectric.android.controller.ActivityController<ActivityMap2> screen = ActivityMap2Test.started(ActivityMap2Test.launcher());
        ActivityMap2 map = screen.get();
        // The map is centred on the friend's position so the marker falls on screen. The first
        // count below is taken before any marker exists.
        map.getMapController().centerOn(40.0, -3.0);
        KmlOverlayTest.CountingCanvas before = KmlOverlayTest.draw(map);
        // This menu item turns multitracking on, and the same item at the end turns it off.
        shadowOf(map).clickMenuItem(R.id.nav_multi);
        TrackingService multitrack = (TrackingService) Aplicacion.instance.services.get(LoggerConstants.Kind.MULTITRACKING);
        // Polls the tracking service's markers until one has the friend's latitude.
        await(() -> {
            for (Object marker : TrackingService.getMarkers(multitrack).values()) {
                if (((PlacedWaypoint) marker).latitude == 40.0) return true;
            }
            return false;
        });
        PlacedWaypoint marker = (PlacedWaypoint) TrackingService.getMarkers(multitrack).values().iterator().next();
        assertEquals(-3.0, marker.longitude, 1e-9);
        assertEquals("Bob", marker.getName());
        // The marker adds exactly one bitmap to what the map draws.
        assertEquals(before.bitmaps + 1, KmlOverlayTest.draw(map).bitmaps);
        // the settings screen opened and closed: the map stops and comes back, the friend's mark with it
        shadowOf(map).clickMenuItem(R.id.nav_conf);
        // The activity is taken through pause, stop, restart and resume, which is what the
        // settings screen's round trip does.
        screen.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(before.bitmaps + 1, KmlOverlayTest.draw(map).bitmaps);
        shadowOf(map).clickMenuItem(R.id.nav_multi);
        // With multitracking off, the drawing is back to the count from before.
        assertEquals(before.bitmaps, KmlOverlayTest.draw(map).bitmaps);
    }
}
