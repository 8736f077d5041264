package unnamed;

import android.os.Bundle;
import android.os.Parcel;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The saved states of the loggers ("ESTADO_<logger>" keys): each state is a Bundle kept in memory and
 * in a file of the app's private "states" folder, so a logger that was running when the app was killed
 * can restore itself at the next start.
 */
public final class StateStore {

    private static final Map<String, Bundle> states = new HashMap<>();

    private StateStore() {
    }

    private static File fileOf(String key) {
        File dir = new File(Aplicacion.instance.getFilesDir(), "states");
        dir.mkdirs();
        return new File(dir, key);
    }

    /** Stores the state under the key. */
    public static synchronized void put(Bundle state, String key) {
        states.put(key, state);
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(fileOf(key))) {
            parcel.writeBundle(state);
            out.write(parcel.marshall());
        } catch (IOException ignored) {
            // the state stays in memory
        } finally {
            parcel.recycle();
        }
    }

    /** The state stored under the key, or def if there is none. */
    public static synchronized Bundle get(String key, Bundle def) {
        Bundle state = states.get(key);
        if (state != null) {
            return state;
        }
        File f = fileOf(key);
        if (!f.exists()) {
            return def;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            parcel.unmarshall(data, 0, n);
            parcel.setDataPosition(0);
            state = parcel.readBundle(StateStore.class.getClassLoader());
        } catch (IOException | RuntimeException e) {
            state = null;
        } finally {
            parcel.recycle();
        }
        if (state == null) {
            return def;
        }
        states.put(key, state);
        return state;
    }

    /** Forgets the state stored under the key. */
    public static synchronized void remove(String key) {
        states.remove(key);
        fileOf(key).delete();
    }
}
