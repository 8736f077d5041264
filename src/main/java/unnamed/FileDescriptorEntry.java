/*
 * Pairs a ParcelFileDescriptor and an offset with an integer-to-long map, and hasKey reports
 * whether that map holds a key.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import java.util.Map;

public class FileDescriptorEntry {
    public ParcelFileDescriptor fileDescriptor;
    public long offset;
    public final Map<Integer, Long> offsetMap = new IntLongMap<>();

    public boolean hasKey(int key) {
        return offsetMap.containsKey(key);
    }
}
