/*
 * Holds the waypoint types, built by load from three sources: built-in names from resources, a
 * second resource set with explicit ids and descriptions, and user entries that loadCustomTypes
 * reads from a text file. The merged list is sorted and indexed by id and by name. The lookup
 * methods fall back to defaultType when a key is missing, and reload reruns load.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WptTypeRegistry {
    public ArrayList<MediaItem> types = new ArrayList<>();
    public SparseArray<MediaItem> typesById = new SparseArray<>();
    public HashMap<String, MediaItem> typesByName = new HashMap<>();
    public MediaItem defaultType;

    public WptTypeRegistry(){
        load();
    }

    public MediaItem findById(int id) {
        MediaItem result = typesById.get(id);
        if (result != null)
            return result;
        return defaultType;
    }

    public MediaItem findByName(String name) {
        MediaItem result = typesByName.get(name);
        if (result != null)
            return result;
        return defaultType;
    }

    /**
     * Names come out in the sorted order of types.
     */
    public String[] getTypeNames(){
        String[] result = new String[types.size()];
        for (int i = 0; i<result.length;i++)
            result[i] = types.get(i).name;
        return result;
    }

    public final synchronized void load() {
        // concat icons and custom
        ArrayList<MediaItem> _types =new ArrayList<>();
        Context context = Aplicacion.instance;
        String[] array = context.getResources().getStringArray(R.array.entries_tipos_wpt);
        int count = 0;
        int id = 0;
        // The first resource names get ids 1, 2, 3 and so on in array order, with kind 0.
        while(count<array.length){
            id++;
            _types.add(new MediaItem(id,0,array[count++],null,null));
        }
        // The default shares the first built-in name but has id 0 and is not added to the list, so
        // it is reached only through the lookup fallbacks.
        defaultType = new MediaItem(0,0,array[0],null,null);

        int[] intArray = context.getResources().getIntArray(R.array.entries_tipos_wpt_i2);
        String[] nameArray = context.getResources().getStringArray(R.array.entries_tipos_wpt2);
        String[] descArray = context.getResources().getStringArray(R.array.entries_tipos_wpt2_msg);
        // The three arrays are paired by index, so the name and description arrays must be at
        // least as long as intArray.
        for (int i=0; i<intArray.length; i++) {
            id = intArray[i];
            _types.add(new MediaItem(id, 1, nameArray[i], descArray[i], null));
        }


        _types.addAll(loadCustomTypes());
        Collections.sort(_types);
        SparseArray<MediaItem> _typesById = new SparseArray<>();
        HashMap<String, MediaItem> _typesByName = new HashMap<>();
        // A later item with an existing name or id replaces the earlier entry in that map.
        for (MediaItem wpt: _types){
            _typesByName.put(wpt.name,wpt);
            _typesById.append(wpt.id,wpt);
        }

        // The fields are replaced only after all new collections are built, and load is
        // synchronized so two reloads cannot mix their lists.
        types = _types;
        typesById = _typesById;
        typesByName = _typesByName;
    }

    public final ArrayList<MediaItem> loadCustomTypes(){
        File myfile = new File(Aplicacion.instance.settings.dirCustomWpts + "customwpts.txt");
        ArrayList<MediaItem> toret = new ArrayList<>();
        if (!myfile.exists()) {
            return toret;
        }
        BufferedReader br = null;
        try {
            String l;
            FileInputStream fis = null;
            fis = new FileInputStream(myfile);
            br = new BufferedReader(new InputStreamReader(fis));
            // Lines without a numeric id get 10000, 10001 and so on; a parsed id undoes that
            // increment so the counter is not used up.
            int idext = 10000;
            while ((l = br.readLine()) != null) {
                if (l.startsWith("#") || l.length()<=0) continue;
                l = l.trim();
                String[] v = l.split("\\|");
                // [id|]name[|msg[|value[|extra]]]
                if (v.length<=0) continue;
                int elem = 0;
                int id = idext++;;
                try {
                    // Example: the line "7|Camp|Quiet" gives id 50007, name Camp and message
                    // Quiet, while "Camp|Quiet" gives the next counter id with the same name and
                    // message.
                    id = Integer.parseInt(v[0]);
                    // custom ids are moved above 50000
                    if (id<50000) id+=50000;
                    idext--;
                    elem++;
                } catch (Exception e) {
                }
                // A line with an id but no name is skipped.
                if (v.length<=elem) continue;
                MediaItem wpt = new MediaItem(id,2,v[elem],v.length>(elem+1)?v[elem + 1]:null, v.length>(elem+2)?v[elem+2]:null);
                if (v.length>(elem+3) && v[elem+3].length()>0){
                    wpt.setExtra(v[elem+3]);
                }
                toret.add(wpt);
            }
        } catch (Exception ex) {
        }finally{
            if (br != null) {
                try {br.close();  } catch (IOException e2) {}
            }
        }

        return toret;
    }

    public void reload(){
        load();
    }

    public ArrayList<MediaItem> getTypes() {
        return types;
    }
}
