/*
 * Caches bitmaps as PNG files in one directory under external storage, one file per id, x, y and
 * zoom. A lazily created singleton reads the size limit from the current profile's preferences.
 * loadBitmap and storeBitmap read and write files, while trimCache and removeByPrefix delete them.
 * Those two wrap their work in beginUse and endUse on the singleton, which turns loading and
 * storing off until every nested use has ended.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Old-style cache for bitmaps. Stores items on disk, not in memory.
 */
public class ImageCache {

	public static final File cacheDir = new File(Aplicacion.instance.externalStoragePath+ AppPaths.imageCacheDir);
	public static long maxCacheSize;
	public boolean enabled = true;
	public int useCount;
	
	public static volatile ImageCache instance;
	
	public ImageCache() {
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		// The preference holds megabytes as a string, so the default "128" gives 128*1024*1024 =
		// 134217728 bytes. A non-numeric value makes parseLong throw from the constructor, and
		// because the field is static, each new instance overwrites it.
		maxCacheSize = Long.parseLong(prefs.getString("imgcachesize", "128"))*1024l*1024l;
	}
	
	/**
	 * Double-checked locking: the volatile field lets threads skip the lock once the instance
	 * exists, and the second check stops two racing threads from each building one.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			synchronized(ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache();
				}
			}
		}
		return instance;
	}
	
	/**
	 * This call can be slow.
	 */
	public void trimCache() {
		ImageCache.getInstance().beginUse();
		long[] measured = measureCache();
		long currentSize = measured[0];
		// halfway between now and the oldest cached file
		long timeAverage = (System.currentTimeMillis() + measured[1])/2;
		
		// With the oldest file 10 hours old, timeAverage is 5 hours ago, so only files older than
		// 5 hours are deleted, whatever size that leaves behind.
		if (currentSize > maxCacheSize) {
			if (cacheDir.exists()) {
				File[] files = cacheDir.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.lastModified() < timeAverage) {
							f.delete();
						}
					}
				}
			}
		}
		ImageCache.getInstance().endUse();
	}
	
	public void removeByPrefix(String prefix) {
		if (!cacheDir.exists()) return;
		ImageCache.getInstance().beginUse();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				String n = f.getName();
				// A null prefix matches every entry and empties the directory.
				if (prefix == null || n.startsWith(prefix)) {
					f.delete();
				}
			}
		}
		ImageCache.getInstance().endUse();

	}
	
	public final long[] measureCache() {		
		long cacheSize = 0;
		long minTime = Long.MAX_VALUE;
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles(); 
			// Note: the list may be null if an I/O error occurs.
			if (files != null) { 
				for (File f : files) {
					if (f.isFile()) {
						cacheSize += f.length();
						long fileTime = f.lastModified();
						if (fileTime < minTime) {
							minTime = fileTime;
						}
					}
				}
			} 
		}

		// Returns the total bytes of regular files and the oldest modification time, which stays
		// Long.MAX_VALUE when there are no files.
		return new long[]{cacheSize,minTime};
	}

	public Bitmap loadBitmap(String id,  int cacheLevelx, int cacheLevely, int zoom, int imagesize) {
		Bitmap bitmap = null;
		if (!enabled) return null;
		// For id "osm", x 3, y 5 and zoom 12 this gives "osm_3_5_12"; Locale.US keeps the digits
		// ASCII so the names match between writes and reads.
		String fileName = String.format(Locale.US, "%s_%d_%d_%d", id, cacheLevelx, cacheLevely, zoom);
		File file = new File(cacheDir,fileName);
		if (file.exists()) {
			try {
				// A decode failure returns null, just as a missing file does.
				bitmap = BitmapDecoder.decode(file.getAbsolutePath(),imagesize,imagesize);
			} catch (Exception e) {
				bitmap = null;
			}
			
		}
		return bitmap;
	}

	public void storeBitmap(String id,  int cacheLevelx, int cacheLevely, int zoom,  Bitmap bitmap) {
		if (!enabled || maxCacheSize<=0 || !cacheDir.exists()) return;
		String fileName = String.format(Locale.US, "%s_%d_%d_%d", id, cacheLevelx, cacheLevely, zoom);
		File file = new File(cacheDir,fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality argument of 0.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			out.write(stream.toByteArray());
			out.flush();
			out.close();
		} catch (Exception e) {
			//nothing
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					//nothing
				}
			}
		}
	}
	
	/**
	 * Counting uses, rather than setting a flag, lets maintenance calls overlap without one
	 * caller's endUse turning caching back on while another is still running.
	 */
	public synchronized void beginUse() {
		useCount++;
		enabled = false;
	}
	public synchronized void endUse() {
		useCount--;
		if (useCount == 0) {
			enabled = true;
		}
	}
}
