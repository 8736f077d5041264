/*
 * Stores doubles and bytes in SharedPreferences by encoding them as longs and ints, batching
 * writes through one lazily opened editor. Puts go into that editor and, under SharedPreferences
 * semantics, the getters don't see them until commit applies them. Every public method is
 * synchronized on the store.
 */
package unnamed;

import android.content.SharedPreferences;

public class PreferencesStore implements PreferencesEditor {
    public final SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public PreferencesStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public synchronized double getDouble(String key, double defaultValue) {
        // The default is encoded the same way, so a missing key returns exactly defaultValue.
        return Double.longBitsToDouble(this.preferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }
    
    @Override
    public synchronized void putDouble(String key, double value) {
    	this.ensureEditor();
        this.editor.putLong(key, Double.doubleToLongBits(value));
    }

    @Override
    public synchronized byte getByte(String key, byte defaultValue) {
        int value = this.preferences.getInt(key, defaultValue);
        // Rejects stored ints outside the byte range, for example 200 written under the same key
        // by other code.
        if(value >= -128 && value <= 127) {
            return (byte)value;
        } else {
            throw new IllegalStateException("byte value out of range: " + value);
        }
    }

    @Override
    public synchronized void putByte(String key, byte value) {
    	this.ensureEditor();
        this.editor.putInt(key, value);
    }

    @Override
    public synchronized void commit() {
         if (this.editor != null) {
            // apply writes asynchronously. Dropping the editor makes the next put open a fresh
            // one.
            this.editor.apply();
            this.editor = null;
        }
    }

    /**
     * Not synchronized itself; here it is called only from synchronized methods.
     */
    public final void ensureEditor() {
        if(this.editor == null) {
            this.editor = this.preferences.edit();
        }

    }
}
