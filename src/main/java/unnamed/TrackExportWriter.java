/*
 * Writes a track, its waypoints and its segments as a KML document, either as a single .kml file
 * in destPath or as a KMZ archive. For KMZ, a temporary directory in the external storage KML
 * folder holds doc.kml and a files/ subfolder with copied icons and attachments. After the writer
 * is closed, that directory is archived into a .kmz beside it and deleted, and the archive is
 * moved to destPath. The document is written in a fixed order: header, track name and description,
 * shared track styles, one style per waypoint icon, the Waypoints folder, then the optional Tracks
 * and Paths folders. The track's file path is updated at each stage, so the final rename and media
 * scan act on the last file, and any failure logs and returns false.
 */
package unnamed;

import android.util.Log;
import android.util.SparseIntArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class TrackExportWriter {

    /**
     * Kept as a string because it is written straight into the img width attribute of the KMZ
     * attachment tables.
     */
    public final static String imageWidth = BuildFlags.highRes ? "480" : "400";

    public static boolean exportTrackKml(String destPath, Track track,
                                         boolean exportAsKmz, String finalName,
                                         boolean recycleIds, boolean conserveSizeBetaFlag, boolean embedMedia) {
        String abspath = null;
        // The literal Z is only accurate because the formatter's zone is set to UTC on the next
        // line.
        SimpleDateFormat sdfMoment = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdfMoment.setTimeZone(TimeZone.getTimeZone("UTC"));

        String fileNameKmz = null;
        BufferedWriter bw = null;

        try {

            File fileFiles = null;
            String fileNameKml = null;
            String filePathKml = null;

            File dir;

            try {
                if (exportAsKmz) {
                    String subdirName = Aplicacion.instance.externalStoragePath + AppPaths.KML_DIR;
                    fileNameKmz = track.buildFileName("");

                    dir = new File(subdirName, fileNameKmz);
                    // mkdir returns false when a directory of that name already exists or cannot
                    // be made, and the export then returns false before anything is written.
                    if (!dir.mkdir()) {
                        throw new Exception("oruxmaps--> error creating dir");
                    }
                    // Icons and attachments are copied here and referenced from doc.kml as files/
                    // followed by the file name.
                    fileFiles = new File(dir, "files");
                    fileFiles.mkdir();
                    // Inside a KMZ the KML is always doc.kml, and the directory name later becomes
                    // the archive name.
                    fileNameKml = "doc.kml";
                    filePathKml = dir.getAbsolutePath() + File.separator + fileNameKml;
                } else {
                    fileNameKml = track.buildFileName(".kml");
                    File fileKml = new File(destPath, fileNameKml);
                    filePathKml = fileKml.getAbsolutePath();
                }
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error creando tracklog:" + abspath);
                return false;
            }
            abspath = filePathKml;
            // Recording the path now lets the KMZ, rename and scan steps read it back from track.
            track.setFilePath(filePathKml);

            OutputStream os = StorageFiles.openOutputStream2(new File(filePathKml));
            // UTF-8 matches the encoding declared in the XML header written next.
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
            bw = new BufferedWriter(osw);

            //header
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            bw.write("<kml xmlns=\"http://earth.google.com/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
            bw.write("<!--\nowner: ");
            bw.write(Aplicacion.instance.getDeviceInfo());
            bw.write("\ncreator: ");
            bw.write(Aplicacion.instance.getString(R.string.msg_acercade0));
            bw.write("\n-->\n");

            bw.write("<Document>\n");

            // Names and descriptions go in CDATA so that markup in them is not parsed as KML.
            bw.write("<name><![CDATA[");
            bw.write(track.name != null ? track.name : "");
            bw.write("]]></name>\n");

            bw.write("<description><![CDATA[");
            bw.write(track.description != null ? track.description : "");
            // The track's generated HTML report is appended after the free-text description, in
            // the same CDATA block.
            bw.write(TrackReportHtml.buildTrackHtml(track, false));
            bw.write("]]></description>\n");

            String wtIconName;
            wtIconName = "http://earth.google.com/images/kml-icons/track-directional/track-0.png";
            // The color is in KML's aabbggrr order and is shared by the normal and highlight
            // styles, which differ only in icon scale and in line width, 6 versus 8.
            String color = "99ffac59";

            // Placemarks in the Tracks folder refer to this StyleMap as #multiTrack.
            bw.write("<StyleMap id=\"multiTrack\"><Pair><key>normal</key><styleUrl>#multiTrack_n</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#multiTrack_h</styleUrl></Pair></StyleMap>");
            bw.write("<Style id=\"multiTrack_n\"><IconStyle><Icon><href>" + wtIconName + "</href></Icon></IconStyle><LineStyle><color>" + color + "</color><width>6</width></LineStyle></Style>");
            bw.write("<Style id=\"multiTrack_h\"><IconStyle><scale>1.2</scale><Icon><href>" + wtIconName + "</href></Icon></IconStyle><LineStyle><color>" + color + "</color><width>8</width></LineStyle></Style>");

            // Records each waypoint index whose style has been written; the stored value is the
            // index itself, and -1 is the lookup default meaning not yet written.
            SparseIntArray recycledIds = new SparseIntArray();
            //estilos para waypoints.
            for (Waypoint3 waypoint : track.getWaypoints()) {
                // Waypoints sharing an index share one Style element. A failed style write never
                // records the index, so a later waypoint with the same index tries again. An index
                // of -1 equals the default and is therefore never treated as written.
                if (recycledIds.get(waypoint.index, -1) != -1) {// icon style already written
                    continue;
                }
                try {
                    //intentar cargar estilo
                    MediaItem icon = Waypoint3.getCache().findById(waypoint.index);
                    // Any exception from the lookup or from the writes below drops this style
                    // silently, and the placemark still points to #index.
                    String href = icon.getHref();
                    // In a KMZ export, an existing local icon of type 2 is copied into files/, and
                    // its href becomes relative to the archive.
                    if (exportAsKmz && (icon.kind == 2) && (icon.imagePath != null)) {
                        File iconFile = new File(icon.imagePath);
                        if (iconFile.exists()) {
                            String iconPath = iconFile.getAbsolutePath();
                            String iconFileName = iconFile.getName();
                            FileUtils.copyFile(iconPath, new File(fileFiles, iconFileName).getAbsolutePath());
                            href = "files/" + iconFile.getName();
                        }
                    }

                    // The style id is the waypoint index, which each placemark later names in its
                    // styleUrl.
                    bw.write("<Style id=\"");
                    bw.write(String.valueOf(waypoint.index));
                    // The balloon template uses KML entity replacement, so each placemark shows
                    // its own name and description.
                    bw.write("\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text>");
                    bw.write("</BalloonStyle><IconStyle><Icon><href>");
                    bw.write(href);
                    bw.write("</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode>");
                    // A hotSpot at x 0.5 and y 0 as fractions anchors the icon at its bottom
                    // centre on the point.
                    bw.write("<hotSpot x=\"0.5\" xunits=\"fraction\" y=\"0\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>\n");
                    recycledIds.put(waypoint.index, waypoint.index);
                } catch (Exception ignored) {
                }

            }

            //folder de waypoints
            bw.write("<Folder>\n");
            bw.write("<name>Waypoints</name>\n");
            // Every waypoint gets a placemark, including one whose style could not be written.
            for (Waypoint3 waypoint : track.getWaypoints()) {
                bw.write("<Placemark>\n");
                bw.write("<name><![CDATA[");
                bw.write(waypoint.getName());
                bw.write("]]></name>\n");

                bw.write("<description><![CDATA[");
                bw.write(waypoint.getDescription());
                //lista de archivos
                if (exportAsKmz && (waypoint.getPoints().size() > 0)) {
                    bw.write("<table border=\"1\">\n");
                    for (Attachment attachment : waypoint.getPoints()) {
                        // The last element of the split path is the file name; for example
                        // /a/b/c.jpg splits into an empty string, a, b and c.jpg, giving c.jpg. A
                        // path made only of separators splits into nothing and is skipped.
                        String[] filePathSplit = attachment.getPath().split(File.separator);

                        if (filePathSplit.length > 0) {

                            switch (attachment.type) {
                                case VIDEO:
                                case AUDIO:
                                    // Video and audio are copied and embedded only when embedMedia
                                    // is set.
                                    if (embedMedia) {
                                        // a failed copy skips only this attachment
                                        try {
                                            FileUtils.copyFile(attachment.getPath(), fileFiles.getAbsolutePath() + File.separator + filePathSplit[filePathSplit.length - 1]);
                                            bw.write("<tr><td>\n");
                                            bw.write("<embed src=\"files/");
                                            bw.write(filePathSplit[filePathSplit.length - 1]);
                                            bw.write("\" />");
                                            bw.write("</td></tr>\n");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    break;
                                case IMAGEN:
                                    try {
                                        // Images are copied and shown only when recycleIds is set;
                                        // otherwise no row is written for them.
                                        if (recycleIds) {

                                            // A scaled copy at settings.kmzMaxDim is made when
                                            // resizeImages is on or conserveSizeBetaFlag is
                                            // passed.
                                            if (Aplicacion.instance.settings.kmzCompress || conserveSizeBetaFlag)
                                                FileUtils.copyScaled(attachment.getPath(), fileFiles.getAbsolutePath() + File.separator + filePathSplit[filePathSplit.length - 1], Aplicacion.instance.settings.kmzMaxDim);
                                            else
                                                FileUtils.copyFile(attachment.getPath(), fileFiles.getAbsolutePath() + File.separator + filePathSplit[filePathSplit.length - 1]);
                                            // The row is written only after the copy returns,
                                            // since an exception jumps to the catch below.
                                            bw.write("<tr><td>\n");
                                            bw.write("<img width=\"");
                                            bw.write(imageWidth);
                                            bw.write("\" src=\"files/");
                                            bw.write(filePathSplit[filePathSplit.length - 1]);
                                            bw.write("\" />");
                                            bw.write("</td></tr>\n");
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                case TEXTO:
                                    // A text attachment writes its path string itself as the cell
                                    // content and copies nothing.
                                    bw.write("<tr><td>\n");
                                    bw.write(attachment.getPath());
                                    bw.write("</td></tr>\n");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    bw.write("</table>\n");
                }
                bw.write("]]></description>\n");
                // Links the placemark to the Style written earlier under the same index.
                bw.write("<styleUrl>#");
                bw.write(String.valueOf(waypoint.index));
                bw.write("</styleUrl>\n");

                bw.write("<ExtendedData xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
                bw.write("<om:minZoomLevel>");
                // The minZoomLevel element carries the waypoint's priority, and maxZoomLevel
                // carries its radius.
                bw.write(String.valueOf(waypoint.priority));
                bw.write("</om:minZoomLevel>\n");
                bw.write("<om:maxZoomLevel>");
                bw.write(String.valueOf(waypoint.radius));
                bw.write("</om:maxZoomLevel>\n");
                bw.write("</ExtendedData>\n");

                bw.write("<Point>\n");
                bw.write("<altitudeMode>");
                // The kmlClampToGround setting picks clampToGround over absolute, which would
                // place the point at the written elevation.
                bw.write(Aplicacion.instance.settings.kmlClampToGround ? "clampToGround" : "absolute");
                bw.write("</altitudeMode>\n");
                bw.write("<coordinates>");
                // KML coordinates run longitude, latitude, elevation; Locale.US forces a dot as
                // decimal separator, so a longitude of -3.5 is written as -3.5000000 whatever the
                // device locale.
                bw.write(String.format(Locale.US, "%.7f", waypoint.longitude));
                bw.write(",");
                bw.write(String.format(Locale.US, "%.7f", waypoint.latitude));
                bw.write(",");
                bw.write(String.format(Locale.US, "%.2f", waypoint.elevation));
                bw.write("</coordinates>\n");

                bw.write("</Point>\n");
                bw.write("</Placemark>\n");


            }
            bw.write("<visibility>1</visibility>\n");
            bw.write("</Folder>\n");

            Iterator<Track.Segment> segmentIterator;


            //folder de tracks
            if (track.firstTrackPoint() != null) {
                if (Aplicacion.instance.settings.kmlTrack) {
                    bw.write("<Folder>\n");
                    bw.write("<name>Tracks</name>\n");

                    // Each non-empty segment becomes a gx:Track placemark, and empty segments are
                    // skipped without reading their points.
                    for (segmentIterator = track.getSegments().iterator(); segmentIterator.hasNext(); ) {
                        Track.Segment segment = segmentIterator.next();
                        if (segment.size() == 0) {
                            continue;
                        }
                        bw.write("<Placemark>\n");
                        bw.write("<name><![CDATA[");
                        bw.write(segment.name != null ? segment.name : "");
                        bw.write("]]></name>\n");

                        bw.write("<description><![CDATA[");
                        bw.write(segment.description != null ? segment.description : "");
                        bw.write("]]></description>\n");

                        bw.write("<styleUrl>#multiTrack</styleUrl>\n");

                        bw.write("<gx:Track>\n");
                        // Times and coordinates are gathered separately because gx:Track lists all
                        // when elements and then all gx:coord elements, matched by position; three
                        // points give three when lines followed by three coord lines.
                        StringBuilder whenb = new StringBuilder();
                        StringBuilder coordb = new StringBuilder();
                        try {
                            for (TrackPoint2 trackPoint2 : segment.pointList()) {
                                whenb.append("<when>");
                                whenb.append(sdfMoment.format(trackPoint2.time));
                                whenb.append("</when>");
                                whenb.append('\n');
                                coordb.append("<gx:coord>").append(String.format(Locale.US, "%.7f", trackPoint2.longitude))
                                        .append(" ").append(String.format(Locale.US, "%.7f", trackPoint2.latitude))
                                        .append(" ").append(String.format(Locale.US, "%.2f", trackPoint2.elevation))
                                        .append("</gx:coord>").append('\n');
                            }
                        } finally {
                            // Releasing in finally keeps the segment's read lock from staying held
                            // if formatting a point throws.
                            segment.unlockRead();
                        }
                        // The buffers are written out only after the lock has been released.
                        bw.write(whenb.toString());
                        bw.write(coordb.toString());
                        bw.write("</gx:Track>\n");
                        bw.write("</Placemark>\n");
                    }
                    // The Tracks folder starts collapsed but visible.
                    bw.write("<open>0</open>\n");
                    bw.write("<visibility>1</visibility>\n");
                    bw.write("</Folder>\n");
                }

                //folder de paths

                if (Aplicacion.instance.settings.kmlPath) {

                    bw.write("<Folder>\n");
                    bw.write("<name>Paths</name>\n");

                    for (segmentIterator = track.getSegments().iterator(); segmentIterator.hasNext(); ) {
                        Track.Segment segment = segmentIterator.next();
                        if (segment.size() == 0)
                            continue;
                        bw.write("<Placemark>\n");
                        bw.write("<name><![CDATA[");
                        bw.write(segment.name != null ? segment.name : "");
                        bw.write("]]></name>\n");

                        bw.write("<description><![CDATA[");
                        bw.write(segment.description != null ? segment.description : "");
                        bw.write("]]></description>\n");
                        bw.write("<Style>");

                        bw.write("<LineStyle>");
                        bw.write("<color>");
                        // Padded to eight hex digits so leading zeros are kept. For example,
                        // 0xFF0000FF gives "ff0000ff" and 0x00FF00 gives "0000ff00".
                        bw.write(String.format(Locale.US, "%08x", segment.strokeColor));
                        bw.write("</color>");
                        bw.write("<width>");
                        // For example, a strokeWidth of 12 with lineWidthScale 2 gives "6.00".
                        bw.write(String.format(Locale.US, "%.2f", segment.strokeWidth / Aplicacion.instance.settings.lineWidthScale));
                        bw.write("</width>");
                        bw.write("</LineStyle>");

                        // A fill style is added only for segments that are closed or visible and
                        // also locked.
                        if ((segment.closed || segment.visible) && segment.locked) {
                            bw.write("<PolyStyle>");
                            bw.write("<color>");
                            bw.write(String.format(Locale.US, "%08x", segment.fillColor));
                            bw.write("</color>");
                            bw.write("<fill>1</fill>");
                            bw.write("<outline>1</outline>");
                            bw.write("</PolyStyle>");
                        }

                        bw.write("</Style>\n");

                        // Closed or visible segments are written as a polygon ring and the others
                        // as an open line; the closing tags below repeat the same test so that the
                        // elements pair up.
                        if (segment.closed || segment.visible) {
                            bw.write("<Polygon><outerBoundaryIs><LinearRing>\n");
                        } else {
                            bw.write("<LineString>\n");
                        }

                        bw.write("<altitudeMode>");
                        bw.write(Aplicacion.instance.settings.kmlClampToGround ? "clampToGround" : "absolute");
                        bw.write("</altitudeMode>\n");
                        bw.write("<coordinates>\n");
                        try {
                            for (TrackPoint2 point : segment.pointList()) {

                                bw.write(String.format(Locale.US, "%.7f", point.longitude));
                                bw.write(",");
                                bw.write(String.format(Locale.US, "%.7f", point.latitude));
                                bw.write(",");
                                bw.write(String.format(Locale.US, "%.2f", point.elevation));
                                bw.write("\n");
                            }
                        } finally {
                            // As in the Tracks folder, the lock is released even if writing a
                            // coordinate fails.
                            segment.unlockRead();
                        }

                        bw.write("</coordinates>\n");
                        // tessellate makes the line follow the ground between points when it is
                        // clamped to ground.
                        bw.write("<tessellate>1</tessellate>\n");

                        if (segment.closed || segment.visible) {
                            bw.write("</LinearRing></outerBoundaryIs></Polygon>\n");
                        } else {
                            bw.write("</LineString>\n");
                        }
                        bw.write("</Placemark>\n");
                    }
                    bw.write("<open>0</open>\n");
                    bw.write("<visibility>1</visibility>\n");
                    bw.write("</Folder>\n");

                }
            }

            bw.write("<open>1</open>\n");
            bw.write("<visibility>1</visibility>\n");
            track.getObserver();

            bw.write("<ExtendedData xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
            bw.write("<om:TrackType type=\"");
            // The track type comes from track.iconType, and the subtype is always written as 0.
            bw.write(String.valueOf(track.iconType));
            bw.write("\" subtype=\"");
            bw.write("0");
            bw.write("\" />");
            bw.write("</ExtendedData>\n");

            bw.write(" </Document>\n");
            bw.write("</kml>\n");
            // The writer must be closed before archiving so that doc.kml is complete on disk.
            bw.close();

            if (exportAsKmz) {
                // The .kmz is created next to the temporary directory, from the parent of that
                // directory plus its name and .kmz; for example KML_DIR/walk/files gives
                // KML_DIR/walk.kmz.
                String filePathKmz = fileFiles.getAbsoluteFile().getParentFile().getParent() + File.separator + fileFiles.getParentFile().getName() + ".kmz";
                track.setFilePath(filePathKmz);
                KmzArchiver kmzArchiver = new KmzArchiver();
                // Archives the temporary directory, holding doc.kml and files/, into the path just
                // stored on track.
                kmzArchiver.archive(fileFiles.getAbsoluteFile().getParent(), track.getFilePath(), false);
                //borrar kml y subdirectorio
                deleteRecursively(fileFiles.getAbsoluteFile().getParentFile());

                //copiar kmz
                String fileSource = track.getFilePath();
                File kmzFile = new File(fileSource);
                String kmzFileName = kmzFile.getName();
                File destFile = new File(destPath, kmzFileName);

                // Moves the archive only when destPath is not the KML folder, then records the new
                // location.
                if (!kmzFile.equals(destFile)) {
                    StorageFiles.moveFile(kmzFile, destFile);
                    track.setFilePath(destFile.getAbsolutePath());
                }
            }

            //renameFile
            if (finalName != null) {
                // The rename happens before the scan, and track's file path follows the new
                // name.
                String path = track.getFilePath();
                File exportedFile = new File(path);
                String parent = exportedFile.getParent();
                File renamed = new File(parent, finalName);
                StorageFiles.moveFile(exportedFile, renamed);
                track.setFilePath(renamed.getAbsolutePath());

            }

            // The scan uses the final path, after any KMZ move and rename.
            FileUtils.scanFile(new File(track.getFilePath()), Aplicacion.instance);
            return true;

        } catch (Exception e) {
            // Closing here covers failures during writing; when bw was already closed above, a
            // second close does nothing.
            Log.e("oruxmaps-->", "error creando tracklog:" + abspath);
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Deletes the children before the directory itself, because a directory must be empty to be
     * deleted.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
            fileOrDirectory.delete();
        } else
            fileOrDirectory.delete();
    }


}
