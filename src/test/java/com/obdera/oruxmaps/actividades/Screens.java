package com.obdera.oruxmaps.actividades;


import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.function.BooleanSupplier;

import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackPoint2;
import unnamed.Waypoint3;

/** What the track and waypoint screens' tests share: the database seeded through the app's calls, waiting for background work. */
final class Screens {
    private Screens() {
    }

    private static Aplicacion emptied;

    /**
     * Waits until the application has started (its start makes the folders and the database); the
     * database (one instance for the whole run) is emptied once for each test's application.
     */
    static void started() {
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        if (emptied != Aplicacion.instance) TrackDatabase.getInstance().recreateDatabase();
        emptied = Aplicacion.instance;
    }

    /** The installer the store check accepts, set as the test's own call. */
    static void installedFromStore() {
        started();
        Aplicacion app = Aplicacion.instance;
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    /** A track of one segment along the given points (lat, lon pairs, one minute apart), saved through the database. */
    static Track saveTrack(String name, String folder, double... latLon) {
        started();
        Track track = new Track(name, new Date(1_600_000_000_000L));
        track.label = folder;
        Track.Segment segment = track.ensureOpenSegment();
        for (int i = 0; i < latLon.length; i += 2) {
            segment.appendPoint(new TrackPoint2(latLon[i + 1], latLon[i], 500f + i * 10, 1_600_000_000_000L + i * 30_000L), false);
        }
        track.recomputeStats(true, true);
        track.saveNew();
        return track;
    }

    static Waypoint3 saveWaypoint(String name, int type, String folder, double lat, double lon) {
        started();
        Waypoint3 w = new Waypoint3(null, 0, 0, lon, lat, 600f, new Date(1_600_000_000_000L), type, name, name + " notes");
        w.color = folder;
        w.dbId = TrackDatabase.getInstance().savePoi(w);
        return w;
    }

    /** An HGT file of the DEM folder (e.g. N40W004), 121 x 121 samples all at one height. */
    static void demTile(String name, int metres) throws java.io.IOException {
        java.io.File dem = new java.io.File(Aplicacion.instance.settings.dirDem);
        dem.mkdirs();
        byte[] samples = new byte[121 * 121 * 2];
        for (int i = 0; i < samples.length; i += 2) {
            samples[i] = (byte) (metres >> 8);
            samples[i + 1] = (byte) metres;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dem, name + ".HGT"))) {
            out.write(samples);
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(Aplicacion.instance, cls)).setup();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The names the list's rows show (the waypoint lists' row layout). */
    static java.util.List<String> names(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < rows(list); i++) names.add(((android.widget.TextView) row(list, i).findViewById(com.obdera.oruxmaps.R.id.NombreTrack)).getText().toString());
        return names;
    }

    /** The row view at a position, as the list's adapter makes it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Presses the positive (which = -1) or negative (-2) button of the dialog shown last. */
    static void answerLatestDialog(int which) {
        ShadowLooper.idleMainLooper();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the n-th entry of the list dialog shown last. */
    static void pickInLatestDialog(int n) {
        ShadowLooper.idleMainLooper();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView list = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        ShadowLooper.idleMainLooper();
    }

    /** The layout dialog the screen shows (its content bound from the dialog's layout). */
    static unnamed.LayoutDialogFragment layoutDialog(android.support.v4.app.FragmentActivity screen) {
        ShadowLooper.idleMainLooper();
        unnamed.LayoutDialogFragment shown = null;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof unnamed.LayoutDialogFragment) shown = (unnamed.LayoutDialogFragment) f;
        }
        return shown;
    }

    /** Presses OK in a layout dialog. */
    static void ok(unnamed.LayoutDialogFragment dialog) {
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The n-th entry of a popup's list (the screens' item menus). */
    static void clickPopupEntry(ViewGroup content, int n) {
        content.getChildAt(n).performClick();
    }

    /** The screen's picture (its window drawn) at the view's last column, halfway down. */
    static int pixelAtEndOf(Activity screen, View view) {
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return picture.getPixel(at[0] + view.getWidth() - 1, at[1] + view.getHeight() / 2);
    }
}
