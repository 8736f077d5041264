package unnamed;

import android.os.Build;
import android.widget.Toast;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import java.io.File;

/**
 * Writes a track to a file in one of the export formats (the callers' "mode, format" export).
 */
public class TrackBuilder {

    /**
     * Writes the track and returns it with its file path set, or null when the file could not be
     * written.
     *
     * @param mode 0 writes into the routes folder; any other mode into the app's shared files
     *             folder (files handed to uploads and other apps)
     * @param format 0 gpx, 1 kml, 2 kmz, 3 tcx, anything else the track file without suffix
     * @param asKmz writes KMZ whatever the format (uploads send KMZ)
     * @param recycleIds, conserveSize, embedMedia as {@link TrackExportWriter#exportTrackKml}
     * @param share sends the written file by email
     */
    public static Track build(Track track, int mode, int format, boolean asKmz, boolean recycleIds,
                              boolean embedMedia, boolean conserveSize, boolean share) {
        if (track == null) return null;
        Aplicacion a = Aplicacion.instance;
        File folder;
        if (mode == 0 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) folder = new File(a.settings.dirRoutes);
        else folder = new File(a.getFilesDir(), "shared/");
        folder.mkdirs();
        String dir = folder.getAbsolutePath();
        if (!dir.endsWith(File.separator)) dir += File.separator;
        boolean ok;
        try {
            if (asKmz || format == 2) {
                ok = TrackExportWriter.exportTrackKml(dir, track, true, null, recycleIds, conserveSize, embedMedia);
            } else if (format == 0) {
                ok = GpxExporter.exportGpx(dir, track);
            } else if (format == 1) {
                ok = TrackExportWriter.exportTrackKml(dir, track, false, null, recycleIds, conserveSize, embedMedia);
            } else if (format == 3) {
                ok = TcxExporter.exportTcx(dir, track);
            } else {
                ok = TrackFileWriter.writeTrack(dir, track, null);
            }
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) return null;
        if (share) TrackShareHelper.sendTrackByEmail(track);
        return track;
    }

    /**
     * Same as {@link #build} on a worker thread; tells the user whether the file was written.
     */
    public static void export(final Track track, final int mode, final int format, final boolean asKmz,
                              final boolean recycleIds, final boolean embedMedia, final boolean conserveSize,
                              final boolean share) {
        new Thread() {
            public void run() {
                Aplicacion a = Aplicacion.instance;
                a.showResourceMessage(R.string.proceso_largo, Toast.LENGTH_LONG);
                Track t = build(track, mode, format, asKmz, recycleIds, embedMedia, conserveSize, share);
                a.showResourceMessage(t != null ? R.string.msg_trck_ok : R.string.msg_trck_ko, Toast.LENGTH_LONG);
            }
        }.start();
    }
}
