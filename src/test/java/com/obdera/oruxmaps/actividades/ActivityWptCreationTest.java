/*
 * Exercises ActivityWptCreation for new and existing waypoints. Each test opens the screen either
 * at a point (lat/lon extras) or on a stored one (poi_id), fills fields or dialogs, and saves
 * through the save helper. The helper also reads back the id of the written waypoint, which the
 * test then loads from TrackDatabase to check the stored values. The tests cover a photo
 * attachment, the type picker, a DEM height entered in feet, the rounding of coordinates shown in
 * seconds, and the default name. The last test checks that without installedFromStore the screen
 * throws between four and six seconds after it starts.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.Attachment;
import unnamed.MediaItem;
import unnamed.PreferenceProfiles;
import unnamed.TrackDatabase;
import unnamed.Waypoint3;

/** Job 3: a waypoint created at a map point with a photo attached, then edited; its type picked from the type list; an empty name is named after the new id; installed other than from the store, the screen fails. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWptCreationTest {

    /**
     * Menu item 2 saves. The screen must finish with RESULT_OK and put the new or updated id in
     * "wpt_id"; −1 means the extra was missing.
     */
    private static long save(ActivityWptCreation screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getLongExtra("wpt_id", -1);
    }

    @Test
    public void createsWithAPhoto_thenEditsIt() throws Exception {
        Screens.installedFromStore();
        ActivityWptCreation screen = Screens.start(ActivityWptCreation.class,
                new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6).putExtra("alt", 1200f)).get();
        ((EditText) screen.findViewById(R.id.Et_name)).setText("Spring");
        // The photo button starts a picker for a result. The test captures that request and
        // answers it with a file URI, as a gallery would.
        screen.findViewById(R.id.Bt_photo).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A four-byte file in the app's files folder; only its path is checked later.
        File photo = new File(Aplicacion.instance.getFilesDir(), "spring.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        long id = save(screen);

        Waypoint3 saved = TrackDatabase.getInstance().getPoiById(id, false);
        assertEquals("Spring", saved.getName());
        assertEquals(42.6, saved.latitude, 1e-9);
        assertEquals(-5.6, saved.longitude, 1e-9);
        // The waypoint holds one attachment, of image type, whose content is the photo's absolute
        // path.
        assertEquals(1, saved.getPoints().size());
        assertEquals(Attachment.ImageType.IMAGEN, saved.getPoints().get(0).type);
        assertEquals(photo.getAbsolutePath(), saved.getPoints().get(0).getContent());

        // Opening with poi_id edits the stored waypoint. wpt is set once it has loaded, and saving
        // must return the same id, so the save updates rather than inserts.
        ActivityWptCreation edit = Screens.start(ActivityWptCreation.class, new Intent().putExtra("poi_id", id)).get();
        await(() -> edit.wpt != null);
        assertEquals("Spring", ((EditText) edit.findViewById(R.id.Et_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.Et_descr)).setText("Cold water all year");
        assertEquals(id, save(edit));
        // The new description is polled from the database until it matches.
        await(() -> "Cold water all year".equals(TrackDatabase.getInstance().getPoiById(id, false).getDescription()));
    }

    @Test
    public void theTypeButtonListsTheTypes_thePickedOneIsSaved() {
        Screens.installedFromStore();
        ActivityWptCreation screen = Screens.start(ActivityWptCreation.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6)).get();
        // The type button opens a dialog with two lists: Ll_1 with 15 entries and Ll_2 with 50.
        screen.findViewById(R.id.Sp_TipoWpt).performClick();
        ShadowLooper.idleMainLooper();
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.Ll_1).getRootView();
        // the route's turns first, then the built-in types
        assertEquals(15, ((ViewGroup) picker.findViewById(R.id.Ll_1)).getChildCount());
        assertEquals(50, ((ViewGroup) picker.findViewById(R.id.Ll_2)).getChildCount());
        // Picking the turn_right entry sets the button's label. The saved waypoint gets index 1001
        // for that type.
        MapScreens.withText(picker.findViewById(R.id.Ll_1), screen.getString(R.string.turn_right)).performClick();
        assertEquals(screen.getString(R.string.turn_right), ((Button) screen.findViewById(R.id.Sp_TipoWpt)).getText().toString());
        assertEquals(1001, TrackDatabase.getInstance().getPoiById(save(screen), false).index);
    }

    /** Heights in feet: the coordinates dialog's DEM button shows the height under the point in feet, and the waypoint keeps it in metres. */
    @Test
    public void theDemHeightInFeetIsSavedInMetres() throws Exception {
        Screens.installedFromStore();
        Aplicacion app = Aplicacion.instance;
        // A flat tile written as 121×121 big-endian shorts of 500 into the DEM folder, named for
        // 40–41° N, 3–4° W, which contains the point at 40.5, −3.5.
        File dem = new File(app.settings.dirDem);
        dem.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dem, "N40W004.HGT")))) {
            for (int i = 0; i < 121 * 121; i++) out.writeShort(500); // a flat tile at 500 m
        }
        // The profile is switched to feet and then reloaded, so the setting takes effect before
        // the screen starts.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("units_alt", "ft").commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityWptCreation screen = Screens.start(ActivityWptCreation.class, new Intent().putExtra("lat", 40.5).putExtra("lon", -3.5)).get();
        screen.findViewById(R.id.bt_coordinates).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog coordinates = ShadowDialog.getLatestDialog();
        coordinates.findViewById(R.id.Bt_dem).performClick();
        // 500 m ÷ 0.3048 m per foot = 1640.42 ft, shown with two decimals.
        assertEquals("1640.42", ((EditText) coordinates.findViewById(R.id.Et_alt)).getText().toString());
        // Confirming the dialog stores the height back in metres, so 1640.42 ft becomes 500 m
        // within 0.01.
        Screens.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(500, TrackDatabase.getInstance().getPoiById(save(screen), false).elevation, 0.01);
    }

    @Test
    public void secondsJustUnderAMinuteShowAsTheNextMinute() {
        // 0.51666° × 60 = 30.9996' and 0.9996' × 60 = 59.976". At one decimal that is 60.0", which
        // carries into the minute, so the field shows 31'0.0".
        Screens.installedFromStore();
        // 40.51666° is 40°30'59.976"
        ActivityWptCreation screen = Screens.start(ActivityWptCreation.class, new Intent().putExtra("lat", 40.51666).putExtra("lon", -5.6)).get();
        screen.findViewById(R.id.bt_coordinates).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.Rb_coord_seconds).performClick();
        assertEquals("40\u00B031'0.0\"N", ((EditText) dialog.findViewById(R.id.Et_lat)).getText().toString());
    }

    @Test
    public void anEmptyNameBecomesTheIdInSevenDigits() {
        Screens.installedFromStore();
        ActivityWptCreation screen = Screens.start(ActivityWptCreation.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6)).get();
        // A saved waypoint with no name is named after its id padded to seven digits, so id 42
        // would become "0000042".
        long id = save(screen);
        assertEquals(String.format("%07d", id), TrackDatabase.getInstance().getPoiById(id, false).getName());
    }

    @Test
    public void notInstalledFromTheStore_theScreenFailsFiveSecondsLater() {
        // Screens.started alone, without installedFromStore.
        Screens.started();
        Screens.start(ActivityWptCreation.class, new Intent().putExtra("lat", 42.6).putExtra("lon", -5.6));
        // The first four seconds pass without an exception; the failure must come between four and
        // six seconds after start.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        try {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            fail("the installer check let the screen run");
        } catch (RuntimeException e) {
            assertEquals("wrongs pkg-> empty", e.getMessage());
        }
    }
}
