/*
 * Resolves a content Uri to an existing local File, and copies a track shared through an Intent
 * into the routes directory. importTrackFromIntent takes its file name from the first of three
 * sources that gives an accepted one: the provider's display name, then the name of the locally
 * resolved file, then a name generated from the MIME type. Only kml, fit, gpx, kmz and tcx
 * extensions are accepted. Any exception makes the method return null, and the query cursor is
 * closed on every path.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.InputStream;

public class TrackFileUtils {

    public static File getFileFromUri(Uri uri) {
        File file;
        try {
            String path = FileUtils2.getPath(Aplicacion.instance, uri);
            // If the Uri cannot be mapped to a path, or the lookup throws, the result is null.
            if (path == null) return null;
            file = new File(path);
        } catch (Exception e) {
            return null;
        }
        try {
            // A file that does not exist gives null. If the existence check itself throws, the
            // file is still returned.
            if (!file.exists()) return null;
        } catch (Exception e) {
            // existence could not be checked; the file is returned anyway
        }
        return file;
    }


    public static File importTrackFromIntent(Intent intent) {
        Cursor returnCursor = null;
        try {
            String displayName = null;
            File toFile = null;
            String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            returnCursor = Aplicacion.instance.getContentResolver().query(intent.getData(), projection, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                // The match ignores case, so "Walk.GPX" passes, while "walk.txt" is dropped and
                // the next name source is tried.
                if (displayName!=null && !displayName.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$"))
                    displayName = null;
            }
            if (displayName==null) {
                File file = getFileFromUri(intent.getData());
                if (file !=null) {
                    displayName = file.getName();
                    if (!displayName.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$"))
                        displayName = null;

                }
            }
            if (displayName==null) {
                String mimetype = intent.getType();
                if (mimetype!=null) {
                    mimetype = mimetype.toLowerCase();
                    // kml is tested before kmz, so a type containing both substrings gets .kml. A
                    // generated name looks like Track_ followed by the current milliseconds and
                    // the extension.
                    if (mimetype.contains("kml")) displayName = "Track_"+System.currentTimeMillis()+".kml";
                    else if (mimetype.contains("gpx")) displayName = "Track_"+System.currentTimeMillis()+".gpx";
                    else if (mimetype.contains("kmz")) displayName = "Track_"+System.currentTimeMillis()+".kmz";
                    else if (mimetype.contains("fit")) displayName = "Track_"+System.currentTimeMillis()+".fit";
                    else if (mimetype.contains("tcx")) displayName = "Track_"+System.currentTimeMillis()+".tcx";
                }
            }
            // Only the last path segment is kept, so the copy is written directly inside the
            // routes directory.
            if (displayName != null) displayName = new File(displayName).getName();
            if (displayName==null || !displayName.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$")) return null;
            toFile = new File(Aplicacion.instance.settings.dirRoutes, displayName);
            // An existing file with the same name is returned as it is, without copying or
            // comparing contents.
            if (toFile.exists()) return toFile;
            InputStream in = Aplicacion.instance.getContentResolver().openInputStream(intent.getData());
            if (in == null) return null;
            // Both streams are closed when the copy ends, whether it succeeds or throws.
            try (InputStream src = in; java.io.OutputStream out = new java.io.FileOutputStream(toFile)) { StreamUtils.copy(src, out); }
            return toFile;

        } catch (Exception e) {
            return null;
        } finally {
            if (returnCursor != null)
                returnCursor.close();
        }
    }

}
