package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standins.MapServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;

/**
 * Job 3: files downloaded through the download service land in their folders: a map picked on the
 * map file page, a theme handed to the map selector, a track handed on by the main map (which then
 * opens it). Robolectric's job scheduler runs no work, so the test hands each queued download to
 * the service as the scheduler would.
 */
@RunWith(OnlineTestRunner.class)
public class DownloadServiceTest {
    static final String FILES = "http://" + MapServerService.HOST + "/files/";

    @After
    public void stopServer() {
        ServiceHost.stop();
    }

    static void runQueuedWork(String url) {
        SimpleJobIntentServiceDownload service = Robolectric.buildService(SimpleJobIntentServiceDownload.class).create().get();
        service.onHandleWork(new Intent().putExtra("url", url));
    }

    @Test
    public void mapThemeAndTrackLandInTheirFolders_theTrackOpensOnTheMap() throws Exception {
        MapServerService server = new MapServerService().start();
        byte[] map = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
        server.files.put("alps.map", map);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("dark.xml"));
            out.write("<rendertheme/>".getBytes(StandardCharsets.UTF_8));
        }
        server.files.put("dark.zip", zip.toByteArray());
        byte[] gpx = "<gpx><trk><name>Ridge</name><trkseg><trkpt lat=\"40\" lon=\"-3\"/></trkseg></trk></gpx>".getBytes(StandardCharsets.UTF_8);
        server.files.put("ridge.gpx", gpx);
        Aplicacion app = MapScreens.started();
        // maps download over Wi-Fi only (the default setting)
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // the map file page: a .map link asks first, then queues the download
        ActivityMapsforgeDown page = Robolectric.buildActivity(ActivityMapsforgeDown.class,
                new Intent(app, ActivityMapsforgeDown.class).putExtra("url", FILES)).setup().get();
        WebView web = page.findViewById(R.id.webkit);
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FILES + "alps.map"));
        MapScreens.await(() -> page.getSupportFragmentManager().findFragmentByTag("") != null);
        DialogFragment ask = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runQueuedWork(FILES + "alps.map");
        assertArrayEquals(map, Files.readAllBytes(new File(app.settings.dirCalibration, "alps.map").toPath()));

        // a theme link handed to the map selector
        Robolectric.buildActivity(ActivityMapSelector.class, new Intent(app, ActivityMapSelector.class)
                .setData(Uri.parse(FILES + "dark.zip")).putExtra("istheme", true)).setup();
        runQueuedWork(FILES + "dark.zip");
        assertTrue(new File(app.settings.dirStyles, "dark.xml").exists());

        // a track link handed on by the main map
        SimpleJobIntentServiceDownload.enqueue(new Intent(app, SimpleJobIntentServiceDownload.class).putExtra("notification", 33)
                .putExtra("url", FILES + "ridge.gpx").putExtra("iskmz", true).putExtra("istrack", true));
        runQueuedWork(FILES + "ridge.gpx");
        File track = new File(app.settings.dirRoutes, "ridge.gpx");
        assertArrayEquals(gpx, Files.readAllBytes(track.toPath()));
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMap2.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(track), open.getData());
        assertTrue(open.getBooleanExtra("istrack", false));
    }
}
