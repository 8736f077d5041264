package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's file helpers: its folders (made at start), temporary files, settings backups, copies
 * and media-scanner notices. (Not the legacy utilidades/FileUtils.)
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Map folders that hold an .otrk2.xml calibration. */
    public static final FileFilter OTRK_FILTER = f -> f.isFile() && f.getName().toLowerCase().endsWith("otrk2.xml");
    /** DEM header files (.hdr). */
    public static final FileFilter headerFilter = f -> f.isFile() && f.getName().toLowerCase().endsWith(".hdr");
    public static final FileFilter XML_FILTER = f -> f.isFile() && f.getName().toLowerCase().endsWith(".xml");
    public static final FileFilter DIRECTORY_FILTER = File::isDirectory;

    /** Makes the app's folders and the folders of the current settings. */
    public static void ensureFolders() {
        Aplicacion app = Aplicacion.instance;
        for (String dir : AppPaths.FOLDERS) {
            StorageFiles.makeDirs(new File(app.externalStoragePath + dir));
        }
        AppSettings s = app.settings;
        for (String dir : new String[]{s.dirRoutes, s.dirOverlays, s.dirDem, s.dirStyles, s.dirCalibration,
                s.dirPhotos, s.dirCursor, s.dirCustomWpts, s.dirCaches}) {
            if (dir != null) {
                StorageFiles.makeDirs(new File(dir));
            }
        }
    }

    /** Same as ensureFolders; run before the map caches are opened. */
    public static void init() {
        ensureFolders();
    }

    /**
     * Turns the settings backups of older versions (plain omp_NAME.xml) into the current encrypted
     * ones (om2_NAME.xml), once.
     */
    public static void migrateFiles() {
        Aplicacion app = Aplicacion.instance;
        File dir = new File(app.externalStoragePath + AppPaths.configDir + app.getString(R.string.comp_prefs));
        File[] old = dir.listFiles(f -> f.getName().startsWith("omp_") && f.getName().endsWith(".xml"));
        if (old == null) {
            return;
        }
        for (File f : old) {
            File target = new File(dir, "om2_" + f.getName().substring(4));
            try {
                if (!target.exists()) {
                    copyEncrypted(f, target.getAbsolutePath(), "BACKUP_KEY_PLACEHOLDER", true);
                }
                f.delete();
            } catch (IOException ignored) {
                // left for the next start
            }
        }
    }

    /** Deletes the ".temp*" files that interrupted downloads leave in the app's folders. */
    public static void cleanTempFiles() {
        Aplicacion app = Aplicacion.instance;
        AppSettings s = app.settings;
        String[] dirs = {app.getFilesDir().getAbsolutePath(), app.externalStoragePath + AppPaths.APP_DIR,
                s.dirCalibration, s.dirRoutes, s.dirOverlays, s.dirDem};
        for (String dir : dirs) {
            if (dir == null) continue;
            File[] temps = new File(dir).listFiles(f -> f.isFile() && f.getName().startsWith(".temp"));
            if (temps != null) {
                for (File f : temps) f.delete();
            }
        }
    }

    /** Backs up the settings profiles when the last backup is older than the profile's backup interval (days; 0 = never). */
    public static void createBackups() {
        Aplicacion app = Aplicacion.instance;
        int days = app.settings.autoBackup;
        if (days <= 0) {
            return;
        }
        File stamp = new File(app.getFilesDir(), ".last_backup");
        if (stamp.exists() && System.currentTimeMillis() - stamp.lastModified() < days * 86400000L) {
            return;
        }
        if (PreferenceProfiles.backupProfiles()) {
            try {
                new FileOutputStream(stamp).close();
                stamp.setLastModified(System.currentTimeMillis());
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies the bundled map add-ons (assets/addons) into the map folder. */
    public static void installDefaultAddons() {
        Aplicacion app = Aplicacion.instance;
        try {
            String[] names = app.getAssets().list("addons");
            if (names == null) return;
            File dir = new File(app.settings.dirCalibration != null ? app.settings.dirCalibration : app.externalStoragePath + AppPaths.calibrationDir, "addons");
            StorageFiles.makeDirs(dir);
            for (String name : names) {
                try (InputStream in = app.getAssets().open("addons/" + name);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    copy(in, out);
                }
            }
        } catch (IOException ignored) {
            // no add-ons bundled
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    /**
     * Copies the file to the path, encrypting (encrypt true) or decrypting it with AES under the given
     * key.
     */
    public static void copyEncrypted(File from, String to, String key, boolean encrypt) throws IOException {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            System.arraycopy(k, 16, iv, 0, 16);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
            try (InputStream in = new CipherInputStream(new FileInputStream(from), cipher);
                 OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    /** Saves the bitmap as PNG; false if it could not be written. */
    public static boolean saveBitmap(File file, Bitmap bitmap) {
        try (OutputStream out = StorageFiles.openOutputStream2(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies an image scaled down so that its longer side is at most maxSize pixels (JPEG); an
     * image that is not larger, or a file that is no image, is copied as it is.
     */
    public static void copyScaled(String from, String to, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(from, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        Bitmap bitmap = longer > maxSize && maxSize > 0 ? BitmapFactory.decodeFile(from) : null;
        if (bitmap == null) {
            copyFile(from, to);
            return;
        }
        float factor = maxSize / (float) longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)), Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        try (OutputStream out = StorageFiles.openOutputStream2(new File(to))) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Tells the media scanner about a new or changed file, so other apps see it. */
    public static void scanFile(File file, Aplicacion app) {
        MediaScannerConnection.scanFile(app, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** The name with the characters that file systems refuse replaced by "_". */
    public static String toSafeFileName(String name) {
        if (name == null) return "";
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
