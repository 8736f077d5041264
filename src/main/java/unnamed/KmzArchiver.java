package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder (KMZ, report archives) and unzips archives (downloaded maps, themes, DEM tiles).
 * An unzip can be cancelled from another thread.
 */
public class KmzArchiver {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Zips every file under sourceDir into zipPath. With includeDirName the entries start with the
     * folder's own name, else they are relative to it (as a KMZ needs doc.kml at its root).
     */
    public boolean archive(String sourceDir, String zipPath, boolean includeDirName) {
        File dir = new File(sourceDir);
        String prefix = includeDirName ? dir.getName() + "/" : "";
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(StorageFiles.openOutputStream2(new File(zipPath))))) {
            addFolder(zip, dir, prefix);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void addFolder(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                addFolder(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** Unzips zipPath into destDir; false on an error, a cancel, or an entry that would leave destDir. */
    public boolean unzip(String zipPath, String destDir) {
        cancelled = false;
        File dest = new File(destDir);
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            String root = dest.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (cancelled) return false;
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) return false;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    copy(zip, os);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
