/*
 * Shares tracks, elapsed times and map-layer definitions by starting Android send intents.
 * exportTrackAndShare loads a track on a background thread and writes it in the requested format
 * to a folder chosen by SDK level. On success it hands the track to sendTrackByEmail, which turns
 * the written file into a shareable Uri and launches a send activity. Failures are reported
 * through toast resource messages and never thrown to the caller. The time and WMS methods build
 * text-only messages and need no file.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;

/**
 * Holds only static methods and keeps no state of its own; shared settings come from the
 * application singleton.
 */
public class TrackShareHelper {


    //***************************************** Compartir track con email
    public static void exportTrackAndShare(final long trackid, final int format) {
        // Loading, exporting and converting run off the calling thread, so the caller gets no
        // result back and sees the outcome only as a toast or the started activity.
        new Thread() {
            public void run() {
                Aplicacion a = Aplicacion.instance;
                final Track track = TrackDatabase.getInstance().loadTrack(trackid, false, true, true, false);
                // A missing track stops here with the failure message, before any folder or file
                // work.
                if (track == null) {
                    a.showResourceMessage(R.string.msg_trck_ko, Toast.LENGTH_LONG);
                    return;
                }

                boolean res = false;
                try {

                    a.showResourceMessage(R.string.proceso_largo, Toast.LENGTH_LONG);
                    File folderTracks;
                    // Up to KitKat the file goes to the configured routes folder and is later
                    // shared by file Uri; newer versions write under the private files dir in
                    // "shared/", the same folder sendTrackByEmail falls back to for FileProvider.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                        folderTracks = new File(Aplicacion.instance.settings.dirRoutes);
                    else
                        folderTracks = new File(Aplicacion.instance.getFilesDir(), "shared/");
                    // nothing else makes the shared folder before its first use
                    StorageFiles.makeDirs(folderTracks);
                    String rutaTrackFolder = folderTracks.getAbsolutePath();
                    // The writers take a folder prefix, so a trailing separator is added, e.g.
                    // "/files/shared" becomes "/files/shared/".
                    if (!rutaTrackFolder.endsWith(File.separator)) rutaTrackFolder += File.separator;
                    // crear el archivo

                    // el resultado solo cuenta si todo el proceso termina sin excepcion
                    boolean exported;
                    // format 0 writes gpx, 1 and 2 use the same KML writer with different flag
                    // arguments, 3 writes tcx, 4 writes with a null file name, and any other value
                    // takes the csv path.
                    switch (format) {
                        case 0: // gpx
                            exported = GpxExporter.exportGpx(rutaTrackFolder, track);
                            break;
                        case 1: // kml
                            exported = TrackExportWriter.exportTrackKml(rutaTrackFolder, track, false, null, false, false, false);
                            break;
                        case 2: // kmz
                            exported = TrackExportWriter.exportTrackKml(rutaTrackFolder, track, true, null, true, false, true);
                            break;
                        case 3: // tcx
                            exported = TcxExporter.exportTcx(rutaTrackFolder, track);
                            break;
                        case 4:
                            exported = TrackFileWriter.writeTrack(rutaTrackFolder, track, null);
                            break;
                        default: // csv
                            // The csv path first writes an intermediate file named from "_t.fit",
                            // then converts it and swaps the track's path to the result.
                            exported = TrackFileWriter.writeTrack(rutaTrackFolder, track, track.buildFileName("_t.fit"));
                            if (exported) {
                                String[] pars = new String[3];
                                pars[0] = "-b";
                                String umf = track.getFilePath();
                                pars[1] = umf;
                                // Drops the last three characters and appends "csv", e.g.
                                // "/r/walk_t.fit" becomes "/r/walk_t.csv".
                                String csv = umf.substring(0, umf.length() - 3) + "csv";
                                pars[2] = csv;
                                GpsBabelConverter gpsbabel = new GpsBabelConverter();
                                gpsbabel.convert(pars);
                                // The intermediate is removed and the track repointed so
                                // sendTrackByEmail attaches the converted file.
                                new File(umf).delete();
                                track.setFilePath(csv);
                            }
                            break;
                    }
                    res = exported;
                } catch (Exception ignored) {

                }

                // Any exception during export leaves res false, so the failure message is shown
                // instead of sending.
                if (res) sendTrackByEmail(track);
                else a.showResourceMessage(R.string.msg_trck_ko, Toast.LENGTH_LONG);
            }
        }.start();
    }

    //*************************************************** enviar track
    public static void sendTrackByEmail(Track track) {
        // A null path and a missing file both end with the same failure message and no intent.
        if (track.getFilePath() == null) {
            Aplicacion.instance.showResourceMessage(R.string.msg_trck_ko, Toast.LENGTH_LONG);
            return;
        }
        File trackfile = new File(track.getFilePath());
        if (!trackfile.exists()) {
            Aplicacion.instance.showResourceMessage(R.string.msg_trck_ko, Toast.LENGTH_LONG);
            return;
        }
        Uri uriFile=null;

        SharedPreferences appPrefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        // With no "app_email" stored in the current profile, the recipient list holds one empty
        // string.
        String emailDestination = appPrefs.getString("app_email", "");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/xml");
        String[] email = {emailDestination};
        i.putExtra(Intent.EXTRA_EMAIL, email);
        i.putExtra(Intent.EXTRA_SUBJECT, Aplicacion.instance.getString(R.string.omt));
        i.putExtra(Intent.EXTRA_TEXT, Aplicacion.instance.getString(R.string.omt_g));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            uriFile = Uri.fromFile(trackfile);
        else {
            try{
                uriFile = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider", trackfile);
            } catch (Exception ignored){
            }
            // If FileProvider rejects the file, it is copied under the same name into "shared/"
            // and the Uri is retried; if that also fails, uriFile stays null and is still put into
            // EXTRA_STREAM.
            if (uriFile==null){ // last chance
                File folderShared = new File(Aplicacion.instance.getFilesDir(),"shared/");
                File sharedFile = new File(folderShared,trackfile.getName());
                try {
                    FileUtils.copyFile(trackfile.getAbsolutePath(), sharedFile.getAbsolutePath());
                    uriFile = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider", sharedFile);
                } catch (Exception ignored){

                }
            }
        }
        // The read grant lets the receiving app open a content Uri; NEW_TASK is needed because the
        // activity is started from the application context.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, uriFile);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            Aplicacion.instance.startActivity(i);
        } catch (Exception ex) {
            Aplicacion.instance.showResourceMessage(R.string.msg_err_mail, Toast.LENGTH_LONG);
        }
    }

    //************************* enviar tiempo por email
    public static void shareTimeByEmail(Activity activity, long tiempo) {
        // Started from the given activity through a chooser, so no NEW_TASK flag is added here.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TrailAtlas");
        String text;

        // Both strings are formatted with the same long value; the HTML of the first is rendered
        // and then flattened to plain text by string concatenation.
        text = Html.fromHtml( String.format(Aplicacion.instance.getString(R.string.omt_g2), tiempo)) + "\n\n"+String.format(Aplicacion.instance.getString(R.string.omt_g3), tiempo);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    public static void shareWmsLayer(WmsLayer wmsLayer, String email) {
        Aplicacion a = Aplicacion.instance;
        // The body lists the layer as "!KEY=value" lines between two explanatory texts.
        StringBuilder text = new StringBuilder();
        text.append(a.getString(R.string.share_wms_text));
        text.append("\n\n");
        text.append("!NAME=" + wmsLayer.name + "\n");
        text.append("!URL=" + wmsLayer.url + "\n");
        text.append("!LAYERS=" + wmsLayer.layers + "\n");
        text.append("!MINZ=" + wmsLayer.minZoom + "\n");
        text.append("!MAXZ=" + wmsLayer.maxZoom + "\n");
        text.append("!SRS=" + wmsLayer.srs + "\n");
        String styles = "";
        if (wmsLayer.styles != null)
            styles = wmsLayer.styles.replace("&styles=", "");
        text.append("!STYLES=" + styles + "\n");
        text.append("!FORMAT=" + wmsLayer.format + "\n");
        // Null credits are written as an empty website value rather than "null".
        text.append("!WEBSITE=" + (wmsLayer.credits != null ? wmsLayer.credits : "") + "\n");
        text.append("\n\n");
        text.append(a.getString(R.string.share_wms_text2));
        text.append("\n\n");

        // SENDTO with mailto data limits handlers to mail apps and fixes the recipient.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:wms@trailatlas.example"));
        i.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.share_wms));
        i.putExtra(Intent.EXTRA_TEXT, text.toString());

        try {
            Intent chooser = Intent.createChooser(i, a.getString(R.string.share_wms));
            // NEW_TASK is required because the chooser is started from the application context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(chooser);
        } catch (Exception ex) {
            a.showResourceMessage(R.string.msg_err_mail, Toast.LENGTH_LONG);
        }
    }
}
