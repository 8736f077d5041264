/*
 * Saves a custom waypoint type through the type-manager activity built by Robolectric, then reads
 * it back. It checks that the first line of customwpts.txt starts with '#'. It checks that a new
 * WptTypeRegistry finds the type by name with its message, image path and form kept, and that
 * Waypoint3's cache holds it under the shifted id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWptTiposManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A custom waypoint type saved by the type manager to customwpts.txt and read back by the type registry. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTypesTest {

    @Test
    public void customTypeIsSavedAndReadBack() throws Exception {
        FileUtils.ensureFolders(); // as the first run does
        ActivityWptTiposManager manager = Robolectric.buildActivity(ActivityWptTiposManager.class).setup().get();
        MediaItem camp = new MediaItem(7, 2, "Camp", "a place to sleep", "file:///icons/camp.png");
        camp.setExtra("[{\"type\":\"TEXT\",\"label\":\"tents\"}]");
        manager.types.add(camp);
        // Writes to customwpts.txt in settings.dirCustomWpts, the folder that ensureFolders
        // prepared above.
        manager.saveTypesToFile();

        File file = new File(Aplicacion.instance.settings.dirCustomWpts + "customwpts.txt");
        assertTrue(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(0).startsWith("#"));
        MediaItem read = new WptTypeRegistry().findByName("Camp");
        assertEquals(50007, read.id); // custom ids sit above 50000
        assertEquals("a place to sleep", read.message);
        assertEquals("file:///icons/camp.png", read.imagePath);
        assertEquals(camp.getForm(), read.getForm());
        // Looks the type up by the shifted id rather than by name, so the id must be registered in
        // the cache as well.
        assertEquals("Camp", Waypoint3.getCache().findById(50007).name);
    }
}
