/*
 * Tests the storage move. It writes a route file into the routes folder and marks the app's first
 * external files folder as removable. It then opens ActivitySDMigrator, confirms its dialog and
 * waits until the screen finishes. It checks that the routes setting now lies under the card
 * folder, that the file was copied there, that the original file still exists and that the profile
 * preference holds the new path.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.PreferenceProfiles;

/** The storage move: the data folders are copied to a removable storage and the folder settings point there. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {

    @Test
    public void dataFoldersMoveToTheCard() throws IOException {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        // A file in the current routes folder gives the move something to copy.
        File route = new File(app.settings.dirRoutes, "walk.gpx");
        route.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(route)) {
            out.write("<gpx/>".getBytes());
        }
        // the app's folder on the device's one external storage, made removable: the card
        File cardRoot = app.getExternalFilesDirs(null)[0];
        cardRoot.mkdirs();
        // Marking the folder removable is what lets it stand for a card in this test.
        ShadowEnvironment.setExternalStorageRemovable(cardRoot, true);

        ActivitySDMigrator screen = Robolectric.buildActivity(ActivitySDMigrator.class, new Intent(app, ActivitySDMigrator.class)).setup().get();
        Screens.answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Screens.await(screen::isFinishing);

        assertTrue(app.settings.dirRoutes, app.settings.dirRoutes.startsWith(cardRoot.getAbsolutePath()));
        assertTrue(new File(app.settings.dirRoutes, "walk.gpx").exists());
        // The original file stays, so the data is copied, not moved.
        assertTrue(route.exists());
        // The setting in memory and the stored profile preference must agree.
        assertEquals(app.settings.dirRoutes, PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getString("dir_routes", null));
    }
}
