/*
 * Keeps a bounded map from keys to files and deletes a file from disk when its entry is evicted.
 */
package unnamed;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

public class FileLruCache<T> extends TouchingCache<T, File> {
    public static final Logger logger = Logger.getLogger(FileLruCache.class.getName());

    public FileLruCache(int capacity) {
        super(capacity);
    }

    // Deletes the evicted file from disk when the cache grows past its capacity
    @Override
    public boolean removeEldestEntry(Map.Entry<T, File> eldest) {
        // Only one entry goes per insertion, the eldest. If the file cannot be deleted, that is
        // logged and the entry is still dropped.
        if (size() > capacity) {
            File file = eldest.getValue();
            if (file != null && file.exists() && !file.delete()) {
                logger.severe("could not delete file: " + file);
            }
            return true;
        }
        return false;
    }
}
