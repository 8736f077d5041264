/*
 * Maps track type names to integer values and back, built from two parallel string-array resources
 * the first time either getter finds its map null. indexOfValue ignores the maps and scans the
 * value resource again on every call.
 */
package unnamed;

import android.content.res.Resources;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.HashMap;

public class TrackTypeMap {
    public static HashMap<String, Integer> nameToValue;
    public static SparseArray<String> valueToName;

    public static void init() {
        nameToValue = new HashMap<>();
        valueToName = new SparseArray<>();
        Resources res = Aplicacion.instance.getResources();
        String[] names = res.getStringArray(R.array.entries_tipos_track);
        String[] values = res.getStringArray(R.array.entries_val_tipos_track);

        // Names and values are paired by index; a non-numeric value throws NumberFormatException,
        // and for a duplicate name the last value wins.
        for (int i = 0; i < names.length; i++) {
            nameToValue.put(names[i], Integer.parseInt(values[i]));
            valueToName.put(Integer.parseInt(values[i]), names[i]);
        }
    }

    public static int indexOfValue(int key) {
        String[] values = Aplicacion.instance.getResources().getStringArray(R.array.entries_val_tipos_track);
        String svalue = String.valueOf(key);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(svalue)) return i;
        }
        // An unknown key returns 0, the same index as the first entry.
        return 0;
    }

    public static HashMap<String, Integer> getNameToValue() {
        // The null check is not synchronized, and init always rebuilds both maps.
        if (nameToValue == null) init();
        return nameToValue;
    }

    public static SparseArray<String> getValueToName() {
        if (valueToName == null) init();
        return valueToName;
    }

}
