package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The trail-map edition (BuildFlags.trailMapEnabled): its tracks are KML/KMZ files in the
 * "trails" folder of the tracks folder; the map screen lists them and opens one.
 */
public final class TrailMapManager {

    public static final String TRAILS_DIR = "trails";
    /** The map download page the lite build opens from the map selector: the mapsforge map listing. */
    public static final String mapBaseUrl = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/v4/";

    private TrailMapManager() {
    }

    private static File folder() {
        return new File(Aplicacion.instance.settings.dirRoutes, TRAILS_DIR);
    }

    private static boolean isKml(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".kml") || n.endsWith(".kmz");
    }

    /** The edition's track files, sorted by name; empty when the folder holds none. */
    public static File[] getTrackFiles() {
        File[] files = folder().listFiles((dir, name) -> isKml(name));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The names of getTrackFiles, in the same order, without extension. */
    public static String[] getTrackNames() {
        File[] files = getTrackFiles();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName().replaceFirst("\\.[^.]*$", "");
        return names;
    }

    public static boolean isTrackPath(String path) {
        return path != null && isKml(path) && new File(path).getAbsoluteFile().getParentFile().equals(folder().getAbsoluteFile());
    }

    /** The track of a KML or KMZ file of the folder, or null. */
    public static Track readKmlTrack(String path) {
        KmlParser2 parser = new KmlParser2();
        if (path.toLowerCase().endsWith(".kmz")) return parser.parseKmzFile(path, false);
        try (InputStream in = new FileInputStream(path)) {
            return parser.parseKmlFile(path, in, false);
        } catch (Exception e) {
            return null;
        }
    }
}
