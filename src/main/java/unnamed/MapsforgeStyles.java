package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The render themes a Mapsforge map can be drawn with: the built-in one first (its stored value is
 * null), then each theme file (*.xml) in the styles folder, sorted by name. styles[0] holds the
 * names shown, styles[1] the values stored under "mapstyle".
 */
public class MapsforgeStyles {

    public static String[][] getStyles() {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        names.add(Aplicacion.instance.getString(R.string.default_style));
        values.add(null);
        File[] files = new File(Aplicacion.instance.settings.dirStyles).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
                    names.add(file.getName().substring(0, file.getName().length() - 4));
                    values.add(file.getAbsolutePath());
                }
            }
        }
        return new String[][]{names.toArray(new String[0]), values.toArray(new String[0])};
    }
}
