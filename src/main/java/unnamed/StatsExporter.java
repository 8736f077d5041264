/*
 * Builds a zipped HTML statistics report for a track on a background thread and draws the
 * line-chart bitmaps it embeds. exportStats creates a new folder under the routes directory and
 * writes a KML of the track into it. It then writes an index.html with a map script (only when
 * getBounds finds points), summary and splits tables, and PNG charts made by createGraph, zips the
 * folder, deletes it and hands the zip to shareZip. createGraph builds per-segment series and
 * stacks up to four curves on one bitmap by calling drawGraph repeatedly: the first call, given a
 * null bitmap, draws the grid and x-axis labels, and later calls add only a coloured curve and its
 * value labels.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static helpers only; the class keeps no state between calls, and everything it shares comes from
 * Aplicacion.instance and its settings.
 */
public class StatsExporter {
    /**
     * Shows the long-process message on the calling thread, then does all file work on a new
     * thread, so the method returns at once and reports its outcome only through toasts.
     * segmentIndex is passed on to createGraph, where -1 selects every segment and any other value
     * selects that segment alone.
     */
    public static void exportStats(final Track track, final int segmentIndex) {
        Aplicacion.instance.showResourceMessage(R.string.proceso_largo, Toast.LENGTH_LONG);
        new Thread() {
            @Override
            public void run() {
                String baseDir = Aplicacion.instance.settings.dirRoutes;
                String exportName = "TrackViewer_" + FileUtils.toSafeFileName(track.name);
                File exportDir = new File(baseDir, exportName);
                // An existing folder gets the current time in milliseconds appended to its name,
                // so an earlier export is not overwritten. Because the zip name reuses exportName,
                // the zip gets the same suffix.
                if (exportDir.exists()) {
                    exportName = exportName + "_" + System.currentTimeMillis();
                    exportDir = new File(baseDir, exportName);
                }
                // If the folder cannot be created, the thread ends here without showing any
                // message.
                if (!StorageFiles.makeDirs(exportDir)) {
                    return;
                }
                File imagesDir = new File(exportDir, "images");
                // The result of creating the images folder is not checked.
                StorageFiles.makeDirs(imagesDir);
                // The KML is written as doc.kml in the export folder, which is the relative path
                // the generated map script parses.
                TrackExportWriter.exportTrackKml(exportDir.getAbsolutePath(), track, false, "doc.kml", false, false, false);
                File indexFile = new File(exportDir, "index.html");
                OutputStream outputStream = null;
                try {
                    // The raw stream is kept outside the writer so the finally block can close it
                    // even when writing fails partway.
                    outputStream = StorageFiles.openOutputStream2(indexFile);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF8"));
                    writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
                    writer.write("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n");
                    writer.write("<head>\n");
                    writer.write("<meta name=\"author\" content=\"TrackViewer\"/>\n");
                    writer.write("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
                    // Bounds come back as {minLon, maxLon, minLat, maxLat}, or null when no point
                    // exists. In that case no map script is written, but the empty map-canvas div
                    // is still emitted below.
                    double[] bounds = StatsExporter.getBounds(track.getSegments());
                    if (bounds != null) {
                        writer.write("<script src=\"https://maps.googleapis.com/maps/api/js?v=3.exp&sensor=false\"></script>\n");
                        writer.write("<script type=\"text/javascript\" src=\"https:www.trackviewer.example/geoxml3.js\"></script>\n");
                        writer.write("<script type=\"text/javascript\">\n");
                        writer.write("function initialize() {\n");
                        // The map centre is the midpoint of the latitude range (indexes 3 and 2)
                        // and the longitude range (indexes 1 and 0). For example, latitudes 40 to
                        // 42 give 41.
                        writer.write("var centro = new google.maps.LatLng(" + ((bounds[3] + bounds[2]) / 2.0d) + "," + ((bounds[1] + bounds[0]) / 2.0d) + ");\n");
                        writer.write("var mapOptions = { zoom : 11, center : centro};\n");
                        writer.write("var map = new google.maps.Map(document.getElementById('map-canvas'), mapOptions);\n");
                        writer.write("var kmlParser = new geoXML3.parser({ map : map });");
                        writer.write("kmlParser.parse('./doc.kml');\n");
                        writer.write("}\n");
                        writer.write("google.maps.event.addDomListener(window, 'load', initialize);\n");
                        writer.write("</script>\n");
                    }
                    writer.write("<style>#map-canvas {min-height: 480px; margin: 0px; padding: 0px; max-width: 80%;}</style>\n");
                    writer.write("</head>\n");
                    writer.write("<body>\n");
                    writer.write("<div align=\"center\"><div id=\"map-canvas\"></div></div>");
                    writer.write("<div align=\"center\">");
                    writer.write(TrackReportHtml.buildTrackHtml(track, true));
                    writer.write("</div>");
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_altitud) + ", " + Aplicacion.instance.getString(R.string.graph_velo) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") </p><br />");
                    // Arguments after the size are the heartrate, altitude, speed and grade flags,
                    // then the x-axis type (0 distance, 1 time) and the segment selector. At 800
                    // by 640 the width already exceeds the height, so no swap happens. Charts 1 to
                    // 4 are plotted over distance and 5 to 9 over time.
                    Bitmap graph1 = StatsExporter.createGraph(track, 800, 640, false, true, true, false, 0, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph1" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph1.png"), graph1);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_altitud) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") </p><br />");
                    Bitmap graph2 = StatsExporter.createGraph(track, 800, 640, false, true, false, false, 0, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph2" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph2.png"), graph2);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_velo) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") </p><br />");
                    Bitmap graph3 = StatsExporter.createGraph(track, 800, 640, false, false, true, false, 0, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph3" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph3.png"), graph3);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_incl) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") </p><br />");
                    Bitmap graph4 = StatsExporter.createGraph(track, 800, 640, false, false, false, true, 0, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph4" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph4.png"), graph4);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_altitud) + ", " + Aplicacion.instance.getString(R.string.graph_velo) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") </p><br />");
                    Bitmap graph5 = StatsExporter.createGraph(track, 800, 640, false, true, true, false, 1, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph5" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph5.png"), graph5);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_altitud) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") </p><br />");
                    Bitmap graph6 = StatsExporter.createGraph(track, 800, 640, false, true, false, false, 1, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph6" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph6.png"), graph6);
                    // The heart-rate chart and its caption are written only when the observer
                    // packet has heart-rate data. createGraph repeats the same test, and the null
                    // check also covers a bitmap that was never created.
                    Packet packet = track.getObserver();
                    if (!(packet == null || !packet.heartRate.hasData())) {
                        Bitmap graph7 = StatsExporter.createGraph(track, 800, 640, true, false, false, false, 1, segmentIndex, 100.0f);
                        if (graph7 != null) {
                            writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_heart) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") </p><br />");
                            writer.write("<p align=\"center\"><img src=\"images/" + "graph7" + ".png\" align=\"center\" /></p><br /><br /><br />");
                            FileUtils.saveBitmap(new File(imagesDir, "graph7.png"), graph7);
                        }
                    }
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_velo) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") </p><br />");
                    Bitmap graph8 = StatsExporter.createGraph(track, 800, 640, false, false, true, false, 1, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph8" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph8.png"), graph8);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.graph_incl) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") </p><br />");
                    Bitmap graph9 = StatsExporter.createGraph(track, 800, 640, false, false, false, true, 1, segmentIndex, 100.0f);
                    writer.write("<p align=\"center\"><img src=\"images/" + "graph9" + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmap(new File(imagesDir, "graph9.png"), graph9);
                    writer.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.parciales) + "</p><br />");
                    writer.write("<div align=\"center\">" + TrackReportHtml.buildSplitsTable(track) + "</div><br />");
                    // Per-segment tables are added only when the track has more than one segment,
                    // because with one segment they would repeat the summary above.
                    if (track.getSegments().size() > 1) {
                        writer.write("<h2 align=\"center\">" + Aplicacion.instance.getString(R.string.segmento) + "</h2><br />");
                        writer.write("<div align=\"center\">");
                        for (Track.Segment s : track.getSegments()) {
                            writer.write(TrackReportHtml.buildSegmentHtml(s));
                        }
                        writer.write("</div><br />");
                    }
                    writer.write("</body>\n");
                    writer.write("</html>\n");
                    // The writer is flushed and closed before zipping so index.html is complete on
                    // disk. The finally block closes the stream again and ignores any error from
                    // that second close.
                    writer.flush();
                    writer.close();
                    // The zip is placed beside the export folder, in the same base directory,
                    // named after it with a .zip extension.
                    File zippedFile = new File(exportDir.getParent() + File.separator + exportName + ".zip");
                    try {
                        new KmzArchiver().archive(exportDir.getAbsolutePath(), zippedFile.getAbsolutePath(), true);
                        try {
                            // The folder is deleted only after archiving succeeded. An exception
                            // from the delete, scan or share steps shows the failure message even
                            // though the zip has been written.
                            StorageFiles.deleteRecursive(exportDir, true);
                            Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.stats_exported_ok) + " :" + zippedFile.getAbsolutePath(), Toast.LENGTH_LONG);
                            FileUtils.scanFile(zippedFile, Aplicacion.instance);
                            StatsExporter.shareFile(zippedFile);
                        } catch (Exception e) {
                            Log.e("trackviewer-->", "error creando stats:" + exportDir);
                            Aplicacion.instance.showResourceMessage(R.string.stats_exported_ko, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e2) {
                        // When archiving throws, the unzipped export folder is left in place.
                        Log.e("trackviewer->", "error zipping-->" + track.name);
                        Aplicacion.instance.showResourceMessage(R.string.stats_exported_ko, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e3) {
                    Log.e("trackviewer-->", "error creando stats:" + exportDir);
                    Aplicacion.instance.showResourceMessage(R.string.stats_exported_ko, Toast.LENGTH_SHORT);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Delegates to shareZip; no other file type is handled.
     */
    public static void shareFile(File file) {
        StatsExporter.shareZip(file);
    }

    /**
     * Builds a SEND intent with a zip MIME type and offers the file through the system chooser of
     * receiving apps.
     */
    public static void shareZip(File file) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.addFlags(524288);
        shareIntent.setType("application/zip");
        Uri uri;
        // API 19 and below get a plain file Uri. Newer versions get a content Uri from
        // FileProvider under the app's provider authority, which throws when the file lies outside
        // the provider's configured paths; in that case an error toast is shown and nothing is
        // sent.
        if (Build.VERSION.SDK_INT <= 19) {
            uri = Uri.fromFile(file);
        } else {
            try {
                uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider", file);
            } catch (Exception e) {
                Aplicacion.instance.showResourceMessage(R.string.error, Toast.LENGTH_LONG);
                return;
            }
        }
        shareIntent.putExtra("android.intent.extra.STREAM", uri);
        // setFlags replaces every flag set earlier on the intent, so after this only NEW_TASK and
        // the read grant added next remain. NEW_TASK is required when an activity is started from
        // a Context that is not an activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the receiving app open the content Uri without holding storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Aplicacion.instance.startActivity(shareIntent);
        } catch (Exception e2) {
            Aplicacion.instance.showResourceMessage(R.string.error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Draws the enabled curves in a fixed order onto one bitmap: altitude, speed, grade, then
     * heart rate. graphIndex gives each curve its colour and label column, from 0 up to 3. index
     * -1 uses every segment, and any other value uses only the segment at that position. The
     * method returns null when no curve is drawn.
     */
    public static Bitmap createGraph(final Track track, int width, int height, boolean heartrate, boolean alt, boolean vel, boolean grade, int types, int index, float currPer) {
        String dim;
        float factor;
        final DecimalFormat formatterTimes = new DecimalFormat("00");
        final int type = types;
        ValueFormatter xFormatter;
        // Type 0 plots over distance, using the settings' distance label and factor and a plain
        // one-decimal formatter. Any other type plots over time, using factor 1 and an
        // hours:minutes formatter.
        if (type == 0) {
            dim = Aplicacion.instance.settings.distanceUnitLabel;
            factor = (float) Aplicacion.instance.settings.distanceFactor;
            xFormatter = new ValueFormatter();
        } else {
            dim = "";
            factor = 1.0f;
            xFormatter = new ValueFormatter() {
                @Override
                public String format(float value) {
                    // The x value is read as milliseconds. For example, 5,400,000 gives hours 1
                    // and minutes (5,400,000 - 3,600,000) / 60,000 = 30, so the label is "01:30".
                    int hours = (int) (value / 3600000.0f);
                    int minutes = (((int) value) - (3600000 * hours)) / 60000;
                    return formatterTimes.format(hours) + ":" + formatterTimes.format(minutes);
                }
            };
        }
        int bitmapHeight = height;
        int bitmapWidth = width;
        // The bitmap is forced into landscape by swapping sides, so 640 by 800 becomes 800 by 640.
        // As a result, drawGraph's rotated branch is never reached from this method.
        if (bitmapHeight > bitmapWidth) {
            bitmapHeight = width;
            bitmapWidth = height;
        }
        ArrayList<Track.Segment> segments = track.getSegments();
        int nseg = segments.size();
        ArrayList<float[]> seriesX = new ArrayList<>(nseg);
        ArrayList<float[]> seriesY = new ArrayList<>(nseg);
        Bitmap bitmap = null;
        // Screen density scales drawGraph's borders, text size and label offsets, so the chart
        // keeps its proportions across devices.
        float density = Aplicacion.instance.getResources().getDisplayMetrics().density;
        // index of the next graph drawn onto the same bitmap (selects colour and label column)
        int graphIndex = 0;
        if (alt) {
            float min = Float.MAX_VALUE;
            // With max at -Float.MAX_VALUE and min at Float.MAX_VALUE, the first
            // series replaces both. If no segment matches index, both stay as they are and
            // drawGraph draws no value labels.
            float max = -Float.MAX_VALUE;
            for (int j = 0; j < nseg; j++) {
                if (index == -1 || j == index) {
                    Track.Segment segment = segments.get(j);
                    ArrayList<TrackPoint2> tempPoints = segment.copyPoints();
                    ChartSeries series = SeriesBuilder.buildProfileSeries(tempPoints, type);
                    seriesX.add(series.xValues);
                    seriesY.add(series.yValues);
                    if (series.maxValue > max) {
                        max = series.maxValue;
                    }
                    if (series.minValue < min) {
                        min = series.minValue;
                    }
                }
            }
            String unidadAlt = Aplicacion.instance.settings.altitudeUnitLabel;
            // The first graph drawn gets a null bitmap and so creates it with the grid; later
            // graphs overlay bitmap.
            bitmap = drawGraph(null, density, unidadAlt, (float) Aplicacion.instance.settings.altitudeFactor, dim, factor, xFormatter, 0, seriesX, seriesY, bitmapWidth, bitmapHeight, max, min, -1.0f);
            graphIndex = 1;
        }
        if (vel) {
            // The lists are cleared so the speed curve does not also redraw the altitude series
            // added above.
            seriesX.clear();
            seriesY.clear();
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (int j = 0; j < nseg; j++) {
                if (index == -1 || j == index) {
                    Track.Segment segment = segments.get(j);
                    ArrayList<TrackPoint2> tempPoints = segment.copyPoints();
                    ChartSeries series = SeriesBuilder.buildSpeedSeries(tempPoints, type);
                    seriesX.add(series.xValues);
                    seriesY.add(series.yValues);
                    if (series.maxValue > max) {
                        max = series.maxValue;
                    }
                    if (series.minValue < min) {
                        min = series.minValue;
                    }
                }
            }
            String unidadVel = Aplicacion.instance.settings.speedUnitLabel;
            String unitLabel;
            float unitFactor;
            // pace units are plotted as speed
            if (unidadVel.equals("min/km")) {
                unitLabel = " km/h";
                unitFactor = 3.6f;
            } else if (unidadVel.equals("min/mi")) {
                unitLabel = " mph";
                unitFactor = 2.2369363f;
            } else {
                unitLabel = Aplicacion.instance.settings.speedUnitLabel;
                unitFactor = (float) Aplicacion.instance.settings.speedConverter.getFactor();
            }
            // Speed is drawn with 0 as the bottom of its scale instead of the series minimum, so
            // its curve shows absolute speed from zero.
            bitmap = drawGraph(bitmap, density, unitLabel, unitFactor, dim, factor, xFormatter, graphIndex, seriesX, seriesY, bitmapWidth, bitmapHeight, max, 0.0f, -1.0f);
            graphIndex++;
        }
        if (grade) {
            seriesX.clear();
            seriesY.clear();
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (int j = 0; j < nseg; j++) {
                if (index == -1 || j == index) {
                    Track.Segment segment = segments.get(j);
                    ArrayList<TrackPoint2> tempPoints = segment.copyPoints();
                    ChartSeries series = SeriesBuilder.buildPaceSeries(tempPoints, type);
                    seriesX.add(series.xValues);
                    seriesY.add(series.yValues);
                    if (series.maxValue > max) {
                        max = series.maxValue;
                    }
                    if (series.minValue < min) {
                        min = series.minValue;
                    }
                }
            }
            // Grade values are multiplied by 100 for the labels. With DecimalFormat "#.#", a
            // maximum of 0.123 prints as "12.3 %".
            bitmap = drawGraph(bitmap, density, " %", 100.0f, dim, factor, xFormatter, graphIndex, seriesX, seriesY, bitmapWidth, bitmapHeight, max, min, -1.0f);
            graphIndex++;
        }
        Packet packet = track.getObserver();
        // The heart-rate graph is drawn only over time and only when the track's observer packet
        // holds valid data. It is the last graph, so graphIndex is not advanced.
        if (heartrate && types == 1) {
            if (!(packet == null || !packet.heartRate.hasData())) {
                seriesX.clear();
                seriesY.clear();
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                for (int j = 0; j < nseg; j++) {
                    if (index == -1 || j == index) {
                        Track.Segment segment = segments.get(j);
                        ArrayList<TrackPoint2> tempPoints = segment.copyPoints();
                        ChartSeries series = SeriesBuilder.buildGradeSeries(0, tempPoints, type);
                        seriesX.add(series.xValues);
                        seriesY.add(series.yValues);
                        if (series.maxValue > max) {
                            max = series.maxValue;
                        }
                        if (series.minValue < min) {
                            min = series.minValue;
                        }
                    }
                }
                // The heart-rate labels use factor 1 and a single-space unit, so values print as
                // plain numbers.
                bitmap = drawGraph(bitmap, density, " ", 1.0f, dim, factor, xFormatter, graphIndex, seriesX, seriesY, bitmapWidth, bitmapHeight, max, min, -1.0f);
            }
        }
        // Returns null when no flag is set, or when heart rate is the only flag and its data test
        // fails.
        return bitmap;
    }

    /**
     * Draws one series group onto a bitmap, creating the bitmap plus grid and x labels when output
     * is null. drawto picks the colour and the label column. Each time array is treated as running
     * from its own start, and its last entry is its length along the x axis. currPercent above
     * zero draws a vertical marker at that x value.
     */
    public static Bitmap drawGraph(Bitmap output, float density, String vertUnits, float vertFactor, String hUnits, float horizFactor, ValueFormatter xFormatter, int drawto, ArrayList<float[]> timesPerSegment, ArrayList<float[]> valuesPerSegment, int width, int height, float maxY, float minY, float currPercent) {
        NumberFormat formatter = new DecimalFormat("#.#");
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint pencil = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint pencilText = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setARGB(255, 0, 0, 0);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(2.0f);
        pencil.setStyle(Paint.Style.STROKE);
        pencil.setStrokeWidth(2.0f);
        pencilText.setStyle(Paint.Style.FILL);
        pencilText.setStrokeWidth(1.0f);
        // The compact mode applies when the width is under 240 dp; for example, 400 px at density
        // 2 is 200 dp. It uses a 4 dp border, shows only max and min labels at half size, omits
        // the x labels and draws the curve twice instead of three times.
        boolean reducido = width / density < 240.0f;
        int bbordy = reducido ? 4 : 30;
        Bitmap bitmap;
        if (output == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = output;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        int graphWidth;
        int graphHeight;
        // The rotate about the centre plus the translate swaps the drawing axes, so graphWidth and
        // graphHeight take the longer and shorter sides.
        if (width < height) {
            // portrait bitmap: draw rotated so the graph runs along the longer side
            int halfW = width / 2;
            int halfH = height / 2;
            canvas.rotate(90.0f, halfW, halfH);
            canvas.translate(halfW - halfH, halfH - halfW);
            graphWidth = height;
            graphHeight = width;
        } else {
            graphWidth = width;
            graphHeight = height;
        }
        // Segments are laid end to end, so the x range is the sum of each segment's last x value.
        // For example, segments ending at 3 and 5 give x_max 8.
        float x_max = 0.0f;
        for (float[] tps : timesPerSegment) {
            if (tps.length > 0) {
                x_max += tps[tps.length - 1];
            }
        }
        float maxalt = maxY - minY;
        // A flat series would divide by zero, so a range of 0 falls back to 1 and every point
        // lands on the bottom border line.
        float scaleY = maxalt != 0.0f ? maxalt : 1.0f;
        float h = graphHeight;
        // The plot area is the height minus two borders. At 640 px with a 30 dp border and density
        // 2, this gives 640 - 120 = 520.
        float plotHeight = h - bbordy * 2 * density;
        Path pathgrafico = new Path();
        // The grid is drawn only on the first call, so curves overlaid later do not repaint it:
        // two border lines, three verticals at the quarters and three horizontals at quarter steps
        // of the plot area.
        if (output == null) {
            rectPaint.setStrokeWidth(1.0f);
            rectPaint.setARGB(180, 200, 200, 200);
            float border = bbordy * density;
            float bottom = h - border;
            float right = graphWidth - 1;
            canvas.drawLine(0.0f, bottom, right, bottom, rectPaint);
            canvas.drawLine(0.0f, border, right, border, rectPaint);
            // Integer division happens before the conversion to float. For example, width 801
            // gives 200, not 200.25.
            float quarter = graphWidth / 4;
            canvas.drawLine(quarter, 0.0f, quarter, h, rectPaint);
            float half = graphWidth / 2;
            canvas.drawLine(half, 0.0f, half, h, rectPaint);
            float threeQuarters = graphWidth * 3 / 4;
            canvas.drawLine(threeQuarters, 0.0f, threeQuarters, h, rectPaint);
            float middleY = border + plotHeight / 2.0f;
            float fullWidth = graphWidth;
            canvas.drawLine(0.0f, middleY, fullWidth, middleY, rectPaint);
            float upperY = border + plotHeight / 4.0f;
            canvas.drawLine(0.0f, upperY, fullWidth, upperY, rectPaint);
            float lowerY = border + plotHeight * 3.0f / 4.0f;
            canvas.drawLine(0.0f, lowerY, fullWidth, lowerY, rectPaint);
            rectPaint.setARGB(255, 0, 0, 0);
            rectPaint.setStrokeWidth(2.0f);
        }
        float textSize = 10.0f * density;
        pencilText.setTextSize(textSize);
        float textX;
        // drawto 0 is red at the left edge, 1 sits at a quarter of the width, 2 at half, and 3 or
        // more at three quarters. This keeps the labels of stacked curves from overlapping.
        if (drawto != 0) {
            if (drawto != 1) {
                if (drawto != 2) {
                    textX = density * 4.0f + graphWidth * 3 / 4;
                    pencilText.setARGB(255, 186, 92, 217);
                    pencil.setARGB(255, 186, 92, 217);
                } else {
                    textX = density * 4.0f + graphWidth / 2;
                    pencilText.setARGB(255, 92, 213, 213);
                    pencil.setARGB(255, 92, 213, 213);
                }
            } else {
                textX = density * 4.0f + graphWidth / 4;
                pencilText.setARGB(255, 127, 217, 92);
                pencil.setARGB(255, 127, 217, 92);
            }
        } else {
            textX = density * 4.0f;
            pencilText.setARGB(255, 222, 48, 48);
            pencil.setARGB(255, 222, 48, 48);
        }
        if (!reducido) {
            // Value labels are skipped while maxY and minY still hold their start values, which
            // happens when no series was added.
            if (maxY > -Float.MAX_VALUE && minY < Float.MAX_VALUE) {
                float topY = 24.0f * density;
                // Labels mark the max, min, middle and quarter values scaled by vertFactor. For
                // example, minY 100 and maxY 300 with factor 1 give 300, 100, 200, 150 and 250.
                canvas.drawText(formatter.format(maxY * vertFactor) + vertUnits, textX, topY, pencilText);
                canvas.drawText(formatter.format(minY * vertFactor) + vertUnits, textX, h - 36.0f * density, pencilText);
                canvas.drawText(formatter.format((minY + maxalt / 2.0f) * vertFactor) + vertUnits, textX, graphHeight / 2 - 6.0f * density, pencilText);
                canvas.drawText(formatter.format((minY + maxalt / 4.0f) * vertFactor) + vertUnits, textX, plotHeight * 3.0f / 4.0f + topY, pencilText);
                canvas.drawText(formatter.format((minY + maxalt * 3.0f / 4.0f) * vertFactor) + vertUnits, textX, topY + plotHeight / 4.0f, pencilText);
            }
        } else if (maxY > -Float.MAX_VALUE && minY < Float.MAX_VALUE) {
            pencilText.setTextSize(pencilText.getTextSize() / 2.0f);
            canvas.drawText(formatter.format(maxY * vertFactor) + vertUnits, textX, textSize, pencilText);
            canvas.drawText(formatter.format(minY * vertFactor) + vertUnits, textX, h - 6.0f * density, pencilText);
        }
        for (float[] nums : valuesPerSegment) {
            if (nums.length > 0) {
                // y = h - (border + (v - minY) * plotHeight / scaleY). With h 640, density 2 and a
                // 30 dp border, border is 60 px and plotHeight is 520, so minY maps to 580 and
                // maxY to 60. The path starts at x 0 with the first non-empty segment so it does
                // not begin at the canvas origin.
                pathgrafico.moveTo(0.0f, h - (bbordy * density + (nums[0] - minY) * plotHeight / scaleY));
                break;
            }
        }
        // The time and value lists are read in parallel, so both must hold the same number of
        // arrays, with matching lengths per segment.
        int numtracks = timesPerSegment.size();
        float offset = 0.0f;
        for (int i = 0; i < numtracks; i++) {
            float[] tiempos = timesPerSegment.get(i);
            float[] valores = valuesPerSegment.get(i);
            // offset holds the summed lengths of the segments already drawn, so each segment
            // continues where the previous one ended. With segments ending at 3 and 5, the second
            // segment's x of 2 is plotted at 5 of 8.
            for (int j = 0; j < tiempos.length; j++) {
                pathgrafico.lineTo((tiempos[j] + offset) * graphWidth / x_max, h - (bbordy * density + (valores[j] - minY) * plotHeight / scaleY));
            }
            if (tiempos.length > 0) {
                offset += tiempos[tiempos.length - 1];
            }
        }
        // X labels are drawn only with the first curve and outside compact mode, at the quarter
        // marks of x_max times horizFactor. For example, a total of 10,000 with factor 0.001 gives
        // 10, 7.5, 5 and 2.5, each shifted 50 dp left of its grid line.
        if (!reducido && output == null) {
            float total = x_max * horizFactor;
            String tim = xFormatter.format(total) + hUnits;
            float labelShift = 50.0f * density;
            float labelY = h - textSize;
            canvas.drawText(tim, graphWidth - labelShift, labelY, pencilText);
            canvas.drawText(xFormatter.format(3.0f * total / 4.0f) + hUnits, graphWidth * 3 / 4 - labelShift, labelY, pencilText);
            canvas.drawText(xFormatter.format(total / 2.0f) + hUnits, graphWidth / 2 - labelShift, labelY, pencilText);
            canvas.drawText(xFormatter.format(total / 4.0f) + hUnits, graphWidth / 4 - labelShift, labelY, pencilText);
        }
        canvas.drawPath(pathgrafico, pencil);
        // Redrawing the same path shifted by one pixel each time thickens the curve to about 3 or
        // 4 pixels without changing the stroke width.
        pathgrafico.offset(1.0f, 1.0f);
        canvas.drawPath(pathgrafico, pencil);
        if (!reducido) {
            pathgrafico.offset(1.0f, 1.0f);
            canvas.drawPath(pathgrafico, pencil);
        }
        // The marker's x is graphWidth times currPercent divided by x_max, so currPercent is read
        // in x units rather than as a fraction.
        if (currPercent > 0.0f) {
            float xpos = graphWidth * currPercent / x_max;
            canvas.drawLine(xpos, 1.0f, xpos, graphHeight - 1, rectPaint);
        }
        // restore undoes the rotation and translation, so a later call on the same bitmap starts
        // from an unrotated canvas.
        canvas.restore();
        return bitmap;
    }

    /**
     * Returns {minLon, maxLon, minLat, maxLat} over every point of every segment. The start values
     * are the int extremes widened to double, which no latitude or longitude can equal.
     */
    public static double[] getBounds(ArrayList<Track.Segment> segs) {
        double[] ret = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        Iterator<Track.Segment> it = segs.iterator();
        while (it.hasNext()) {
            Track.Segment segment = it.next();
            try {
                Iterator<TrackPoint2> pointIterator = segment.pointList().iterator();
                while (pointIterator.hasNext()) {
                    TrackPoint2 pt = pointIterator.next();
                    double lat = pt.latitude;
                    double lon = pt.longitude;
                    if (lat > ret[3]) {
                        ret[3] = lat;
                    }
                    if (lon > ret[1]) {
                        ret[1] = lon;
                    }
                    if (lat < ret[2]) {
                        ret[2] = lat;
                    }
                    if (lon < ret[0]) {
                        ret[0] = lon;
                    }
                }
            } finally {
                // unlockRead sits in finally, so it runs for each segment even when iterating its
                // points throws.
                segment.unlockRead();
            }
        }
        // no point seen: bounds are still at their start values
        for (double value : ret) {
            // Returns null when any bound kept its start value, for example for an empty segment
            // list or segments with no points.
            if (value == Integer.MAX_VALUE || value == Integer.MIN_VALUE) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Formats axis values with at most one decimal, so 12.34 becomes "12.3" and 5.0 becomes "5".
     * createGraph overrides format for time axes.
     */
    public static class ValueFormatter {
        public final DecimalFormat numberFormat = new DecimalFormat("#.#");

        public String format(float value) {
            return this.numberFormat.format(value);
        }
    }
}
