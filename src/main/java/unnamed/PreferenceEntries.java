package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Entries of the settings lists that are built at run time: the GPS cursor modes (the two built-in
 * cursors, then each image in the cursor folder) and the map centre icons.
 */
public final class PreferenceEntries {

    private static final int[] CENTER_ICONS = {R.drawable.centro_view, R.drawable.compass, R.drawable.status_brujula};

    private PreferenceEntries() {
    }

    /** The values "0", "1", … for a list of n entries. */
    public static String[] indexValues(int n) {
        String[] values = new String[n];
        for (int i = 0; i < n; i++) values[i] = String.valueOf(i);
        return values;
    }

    public static CharSequence[] centerIconEntries() {
        CharSequence[] entries = new CharSequence[CENTER_ICONS.length];
        for (int i = 0; i < entries.length; i++) entries[i] = Aplicacion.instance.getResources().getResourceEntryName(CENTER_ICONS[i]).replace('_', ' ');
        return entries;
    }

    /** The centre icon of a mode; an unknown mode gets the first. */
    public static Bitmap getCompassBitmap(int mode) {
        return BitmapFactory.decodeResource(Aplicacion.instance.getResources(), CENTER_ICONS[mode >= 0 && mode < CENTER_ICONS.length ? mode : 0]);
    }

    public static CharSequence[] cursorModeEntries() {
        ArrayList<CharSequence> entries = new ArrayList<>();
        entries.add("Arrow");
        entries.add("Animated arrow");
        for (File f : cursorFiles()) entries.add(f.getName());
        return entries.toArray(new CharSequence[0]);
    }

    /** The image file of a cursor mode from 2 on, or null when the folder has no such image. */
    public static String getCompassPath(int mode) {
        File[] files = cursorFiles();
        return mode >= 2 && mode - 2 < files.length ? files[mode - 2].getAbsolutePath() : null;
    }

    private static File[] cursorFiles() {
        String dir = Aplicacion.instance.settings.dirCursor;
        File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.toLowerCase().matches(".*\\.(png|jpg|gif)$"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
