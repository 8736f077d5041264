package com.obdera.oruxmaps.actividades.integracion;

import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.GPX;
import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.await;
import static org.junit.Assert.assertEquals;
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

import standins.Gpx;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import standins.TrackSiteService;

/** The track site's search screen: tracks around the map's point, one downloaded and handed back to open. */
@RunWith(OnlineTestRunner.class)
public class BrowseScreensTest {

    @Before
    public void awaitAppStart() throws InterruptedException {
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
    }

    @After
    public void stopServices() throws InterruptedException {
        ServiceHost.stop();
        UploadScreensTest.settle();
    }

    /** Picks an item of the last shown list dialog. */
    static void choose(int item) {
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
        ridge.gpx = Gpx.parse(ridge.data);
        ridge.trackTypes = java.util.Collections.singletonList("walking");
        site.tracks.add(ridge);

        ActivityGpsiesTracks screen = Robolectric.buildActivity(ActivityGpsiesTracks.class,
                new Intent(Aplicacion.instance, ActivityGpsiesTracks.class).putExtra("lat", 42.49).putExtra("lon", 1.49)).setup().get();
        Dialog form = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(R.id.entry_text_max_dist)).setText("5");
        form.findViewById(R.id.Bt_busca_otros).performClick();
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(0);
        // the import choices once the file is down
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 4);
        choose(2);
        await(screen::isFinishing);
        assertEquals(2, shadowOf(screen).getResultCode());
        File file = new File(shadowOf(screen).getResultIntent().getData().getPath());
        assertEquals(GPX, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
