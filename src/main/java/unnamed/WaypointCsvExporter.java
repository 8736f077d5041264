/*
 * Writes a track's waypoints to a pipe-separated UTF-8 text file in the given directory. Seven
 * fixed columns come first. Then, for each distinct cached item that has a form, there is one
 * column per form field, filled from text attachments whose first line equals the item's name. The
 * whole file is built in memory and written with one call, and the track's file path is set only
 * after that call returns. Exceptions raised while building or writing make exportWaypoints return
 * false.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WaypointCsvExporter {


    /**
     * A non-null value is quoted with its inner quotes doubled, so a"b becomes "a""b"|. A null
     * value leaves the field empty. The pipe is always appended, and isLast adds a newline after
     * it.
     */
    public static void appendCsvField(StringBuilder sb, String value, boolean isLast) {
        if (value != null) {
            sb.append("\"").append(value.replace("\"", "\"\"")).append("\"");
        }
        sb.append("|");
        if (isLast)
            sb.append("\n");
    }


    /**
     * Exports Waypoints to a CSV file.
     *
     * @return True on successfully exporting the csv file.
     */
    static public boolean exportWaypoints(Track track, String dir) {
        BufferedWriter out = null;
        final String NAME_FIELD = "\"name\"";
        final String DESC_FIELD = "\"description\"";
        final String LATITUDE_FIELD = "\"latitude\"";
        final String LONGITUDE_FIELD = "\"longitude\"";
        final String ALTITUDE_FIELD = "\"altitude\"";
        final String TIME_FIELD = "\"time\"";
        final String TYPE_FIELD = "\"type\"";
        final String FIELD_SEPARATOR = "|";
        final String ROW_SEPARATOR = "\n";

        List<Waypoint3> wps = track.getWaypoints();
        DateFormat format = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.ENGLISH);
        Date date = new Date();
        StringBuilder fileDescriptor = new StringBuilder();
        try {
            // dir is joined as is, so it has to end with a path separator. The name carries the
            // current time as yyyyMMdd_HHmm.
            String fileName = dir + "Waypoints__" + format.format(date) + ".csv";
            OutputStream os = StorageFiles.openOutputStream2(new File(fileName));
            out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            //Preparing types data
            List<MediaItem> mediaItems = new ArrayList<>();
            for (Waypoint3 wp : wps) {
                // Each waypoint's index is looked up in the cache. Items with a form are collected
                // once each, in first-seen order, using contains.
                MediaItem mi = Waypoint3.getCache().findById(wp.index);
                if (mi.getForm() != null && !mediaItems.contains(mi)) {
                    mediaItems.add(mi);
                }
            }
            //Header
            fileDescriptor.append(NAME_FIELD + FIELD_SEPARATOR);
            fileDescriptor.append(DESC_FIELD + FIELD_SEPARATOR);
            fileDescriptor.append(LATITUDE_FIELD + FIELD_SEPARATOR);
            fileDescriptor.append(LONGITUDE_FIELD + FIELD_SEPARATOR);
            fileDescriptor.append(ALTITUDE_FIELD + FIELD_SEPARATOR);
            fileDescriptor.append(TIME_FIELD + FIELD_SEPARATOR);
            fileDescriptor.append(TYPE_FIELD + FIELD_SEPARATOR);

            //Add fields of type in columns
            SparseIntArray mitype_index = new SparseIntArray();
            SparseArray<List<Item>> mifields = new SparseArray<>();
            // Form columns start after the seven fixed columns, at 7. Two items with 3 and 2
            // fields get start columns 7 and 10, and field_column ends at 12.
            int field_column = 7;
            for (MediaItem mi : mediaItems) {
                mitype_index.put(mi.id, field_column);
                List<Item> items = FormPrinter.fromString(mi.getForm());
                // mifields is keyed by start column, and SparseArray keeps its keys ascending;
                // keyAt later walks the field lists in that order.
                mifields.put(field_column, items);
                field_column += items.size();
                for (Item item : items) {
                    fileDescriptor.append("\"");
                    fileDescriptor.append(item.name);
                    fileDescriptor.append("\"");
                    fileDescriptor.append(FIELD_SEPARATOR);
                }
            }
            fileDescriptor.append("\n");
            // Without any form items, the type column ends the row. Otherwise the row goes on with
            // the form columns.
            boolean exportTypes = mediaItems.size() > 0;
            for (Waypoint3 wp : wps) {
                StringBuilder sb = new StringBuilder();
                appendCsvField(sb, wp.getName(), false);
                appendCsvField(sb, wp.getDescription(), false);
                appendCsvField(sb, String.format(Locale.US, "%.6f", wp.latitude), false);
                appendCsvField(sb, String.format(Locale.US, "%.6f", wp.longitude), false);
                appendCsvField(sb, String.format(Locale.US, "%.2f", wp.elevation), false);
                appendCsvField(sb, wp.date == null ? null : wp.date.toString(), false);
                appendCsvField(sb, String.valueOf(wp.index), !exportTypes);
                if (exportTypes) {
                    // The waypoint's own field list is found through its start column. An index
                    // with no form gives -1, so get returns null and no block matches.
                    List<Item> items = mifields.get(mitype_index.get(wp.index, -1));

                    for (int i = 0; i < mifields.size(); i++) {
                        MediaItem mi = mediaItems.get(i);
                        List<Item> it = mifields.get(mifields.keyAt(i));
                        // The identity check picks the single block that belongs to this
                        // waypoint's item. Every other block gets as many empty fields as it has
                        // columns, so the columns stay aligned.
                        if (it == items) {
                            boolean itemsExported = false;
                            for (Attachment attach : wp.getPoints()) {
                                if (attach.type.equals(Attachment.ImageType.TEXTO)){
                                    String content = attach.getContent();
                                    if (content != null){
                                        String itemsStr = content.trim();
                                        String[] lines = itemsStr.split("\n");
                                        // An attachment counts only if it has one line per field
                                        // after a header line equal to the item name. For a
                                        // 2-field form named Tree, the text "Tree\nheight ->
                                        // 12\nkind -> oak" yields "12"|"oak"|.
                                        if (((lines.length - 1) == it.size()) && lines[0].trim().equals(mi.name)){
                                            //Scrolling items
                                            for(int l = 1; l < lines.length; l++){
                                                String[] values = lines[l].trim().split("->");
                                                // A line without "->" leaves its field empty but
                                                // still adds the separator.
                                                if (values.length > 1)
                                                    sb.append("\"").append(values[1].trim()).append("\"");
                                                sb.append("|");
                                            }
                                            itemsExported = true;
                                            // The first matching attachment wins, and later ones
                                            // are not read.
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!itemsExported){ //Se sale sin exportar nada
                                for (int l = 0; l < it.size(); l++)
                                    sb.append("|");
                            }
                        } else {
                            for (int l = 0; l < it.size(); l++)
                                sb.append("|");
                        }
                    }
                }
                fileDescriptor.append(sb);
                fileDescriptor.append(ROW_SEPARATOR);
            }
            out.write(fileDescriptor.toString());
            // The path is stored only after write has returned without an exception.
            track.setFilePath(fileName);
        } catch (Exception e) {
            return false;
        } finally {
            // out stays null if setup failed before the writer was created, and then close is
            // skipped.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // No op
                }
            }
        }
        return true;
    }
}
