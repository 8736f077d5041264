/*
 * Tests, under Robolectric, how map provider add-ons are registered and removed and how a custom
 * grid is saved from a PROJ4 definition. The add-on tests build a folder under map_addons in the
 * app's files dir, open the providers list and the info page, press its buttons, and read back the
 * "__incorporados" preference and the storage manager's sources. The grid tests go through enter,
 * which opens a code dialog from a button, types the text, confirms and idles the main looper so
 * the screen's handling has run before the asserts. The last test checks the grid's reading at one
 * location.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.CoordinateFormatter;
import unnamed.MapSource;
import unnamed.PreferenceProfiles;

/** Job 6: a provider add-on is listed and its map sources added; a custom grid is saved from a PROJ4 definition. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersAndGridTest {

    @Test
    public void providerAddOnIsListedAndItsSourcesAdded() throws Exception {
        Aplicacion app = MapScreens.started();
        // Add-ons are looked up under the app's files dir, so the folder name "topoland" is what
        // later ends up in the preference.
        File addon = new File(app.getFilesDir(), "map_addons/topoland");
        addon.mkdirs();
        // The metadata gives the entry's name "Topoland 1:25000" and its country; the list's first
        // child shows the country, as checked below.
        Files.write(new File(addon, "metadata.xml").toPath(), ("<metadata><name>Topoland 1:25000</name><provider>Free</provider>"
                + "<country>Topoland</country></metadata>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(addon, "index.html").toPath(), "<html>Topoland maps</html>".getBytes(StandardCharsets.UTF_8));
        // The online source written into the add-on folder is what the storage manager must find
        // by name once the add-on is registered.
        MapSelectorTest.onlineSource(addon, "Topoland relief", "http://tiles.example/tiles/{$z}/{$x}/{$y}.png");

        ActivityProveedoresMapas list = Robolectric.buildActivity(ActivityProveedoresMapas.class,
                new Intent(app, ActivityProveedoresMapas.class)).setup().get();
        // The list screen fills providers off the main thread, so the test runs the looper until
        // the field is set before reading rows.
        MapScreens.await(() -> list.providers != null);
        assertEquals("Topoland", ((TextView) list.container.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        TextView entry = MapScreens.withText(list.container, "Topoland 1:25000");
        ((android.view.View) entry.getParent().getParent()).performClick();
        // The click starts the info page with the add-on's index.html as a file URL in the "url"
        // extra; the page below is built from this same intent.
        Intent info = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals("file://" + addon.getAbsolutePath() + "/index.html", info.getStringExtra("url"));

        ActivityMapProviderInfo page = Robolectric.buildActivity(ActivityMapProviderInfo.class, info).setup().get();
        page.findViewById(R.id.button1).performClick();
        // Pressing button1 stores the add-on's folder name in "__incorporados"; with nothing
        // registered before, the value is just "topoland".
        assertEquals("topoland", PreferenceProfiles.getProfilePrefs(null).getString("__incorporados", ""));
        // The registered add-on's sources only become visible to findSource after the storage
        // manager reloads.
        app.storageManager.reload();
        assertEquals("Topoland relief", app.storageManager.findSource("Topoland relief").getName());
    }

    @Test
    public void unregisteringAnAddOnKeepsTheOneWhoseNameBeginsWithIt() throws Exception {
        Aplicacion app = MapScreens.started();
        File addon = new File(app.getFilesDir(), "map_addons/topoland");
        MapSelectorTest.onlineSource(addon, "Topoland relief", "http://tiles.example/tiles/{$z}/{$x}/{$y}.png");
        // Two names separated by ";", the second beginning with the first; removing "topoland"
        // must leave exactly "topoland_north", so a prefix match would fail the assert.
        PreferenceProfiles.getProfilePrefs(null).edit().putString("__incorporados", "topoland;topoland_north").commit();
        ActivityMapProviderInfo page = Robolectric.buildActivity(ActivityMapProviderInfo.class, new Intent(app, ActivityMapProviderInfo.class)
                .putExtra("url", "file://" + addon.getAbsolutePath() + "/index.html")).setup().get();
        page.findViewById(R.id.button2).performClick();
        assertEquals("topoland_north", PreferenceProfiles.getProfilePrefs(null).getString("__incorporados", ""));
    }

    /**
     * Precondition: the button must show an AlertDialog with an et_code field as the latest
     * dialog; the final idle lets posted work (toasts, saves) run.
     */
    static void enter(ActivityCustomGrid screen, int button, String text) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customGridFromProj4IsSaved_anInvalidDefinitionIsRefused() throws Exception {
        Aplicacion app = MapScreens.started();
        ActivityCustomGrid screen = Robolectric.buildActivity(ActivityCustomGrid.class, new Intent(app, ActivityCustomGrid.class)).setup().get();
        // Checking cb_proj4 selects the PROJ4 mode before a definition is entered.
        screen.<CheckBox>findViewById(R.id.cb_proj4).setChecked(true);
        enter(screen, R.id.bt_proj4, "+proj=nonesuch +ellps=WGS84");
        // A definition with an unknown projection is refused: proj4Text stays unset and the
        // wrong_proj4 toast is shown.
        assertNull(screen.proj4Text);
        assertEquals(screen.getString(R.string.wrong_proj4), MapScreens.toast());
        enter(screen, R.id.bt_proj4, "+proj=utm +zone=30 +ellps=WGS84 +units=m");
        // Menu item id 0 stores the grid in the current profile's "cust_grid" preference.
        screen.onOptionsItemSelected(new RoboMenuItem(0));
        String grid = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getString("cust_grid", null);
        // The stored string is the assert message, so a failure shows what was saved.
        assertTrue(grid, grid.startsWith("PROJ4,") && grid.contains("+proj=utm") && grid.contains("+zone=30"));
        // The label shows exactly the stored string, "PROJ4," prefix included.
        assertEquals(grid, screen.<TextView>findViewById(R.id.tv_proj4).getText().toString());
    }

    /** The EPSG:2062 grid (Madrid prime meridian) saved from its PROJ4 definition reads at Bilbao as proj4j's transform from WGS84 gives. */
    @Test
    public void customGridTakesItsPrimeMeridian() throws Exception {
        Aplicacion app = MapScreens.started();
        ActivityCustomGrid screen = Robolectric.buildActivity(ActivityCustomGrid.class, new Intent(app, ActivityCustomGrid.class)).setup().get();
        screen.<CheckBox>findViewById(R.id.cb_proj4).setChecked(true);
        // The definition carries +pm=madrid, so the reading must take the prime meridian into
        // account.
        enter(screen, R.id.bt_proj4, "+proj=lcc +lat_1=40 +lat_0=40 +lon_0=0 +k_0=0.9988085293 +x_0=600000 +y_0=600000"
                + " +a=6378298.3 +b=6356657.142669561 +pm=madrid +units=m +no_defs");
        screen.onOptionsItemSelected(new RoboMenuItem(0));
        // Reloading the configuration makes MapSource's settings use the newly saved grid before
        // formatting.
        app.reloadConfig(false);
        Location bilbao = new Location("gps");
        bilbao.setLatitude(43.263);
        bilbao.setLongitude(-2.935);
        // Element 2 of the formatted result is the grid reading, two numbers joined by " | ".
        assertEquals("661162 | 962432", CoordinateFormatter.formatLocation(bilbao, 8, MapSource.getSettings(), null)[2]);
    }
}
