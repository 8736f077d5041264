package unnamed;

import com.garmin.fit.csv.CSVTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Converts a FIT file to CSV with the FIT SDK's CSV tool, given the tool's arguments:
 * {"-b", fitPath, csvPath} (binary to CSV).
 */
public class GpsBabelConverter {

    /** False when the arguments are not a "-b in out" conversion or the conversion fails. */
    public boolean convert(String[] args) {
        if (args == null || args.length < 3 || !"-b".equals(args[0])) return false;
        try {
            byte[] fit = Files.readAllBytes(new File(args[1]).toPath());
            ByteArrayOutputStream csv = new CSVTool().convertFitToCsv(new ByteArrayInputStream(fit));
            if (csv == null) return false;
            try (OutputStream out = StorageFiles.openOutputStream2(new File(args[2]))) {
                csv.writeTo(out);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
