package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File operations on the app's storage (internal, external and SD card). Each returns whether it
 * worked instead of throwing.
 */
public final class StorageFiles {

    private StorageFiles() {
    }

    /** Whether the folder exists, or can be made, and a file can be written in it. */
    public static boolean isWritableDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        File probe = new File(dir, ".probe" + System.nanoTime());
        try {
            if (probe.createNewFile()) {
                probe.delete();
                return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean makeDirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.delete());
    }

    /** Deletes the folder's content, and the folder itself when withFolder. */
    public static boolean deleteRecursive(File file, boolean withFolder) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursive(child, true);
            }
        }
        if (withFolder || !file.isDirectory()) {
            ok &= file.delete();
        }
        return ok;
    }

    /** Copies a file, or a folder with its content. */
    public static boolean copyFile(File from, File to) {
        if (from.isDirectory()) {
            if (!makeDirs(to)) {
                return false;
            }
            File[] children = from.listFiles();
            boolean ok = true;
            if (children != null) {
                for (File child : children) {
                    ok &= copyFile(child, new File(to, child.getName()));
                }
            }
            return ok;
        }
        File parent = to.getParentFile();
        if (parent != null && !makeDirs(parent)) {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            to.delete();
            return false;
        }
    }

    /** Moves a file or folder: renamed where possible, else copied and the original deleted. */
    public static boolean moveFile(File from, File to) {
        if (!from.exists()) {
            return false;
        }
        File parent = to.getParentFile();
        if (parent != null) {
            makeDirs(parent);
        }
        if (from.renameTo(to)) {
            return true;
        }
        return copyFile(from, to) && deleteRecursive(from, true);
    }

    /** Opens the file for writing, making its folder first. */
    public static OutputStream openOutputStream2(File file) throws FileNotFoundException {
        File parent = file.getParentFile();
        if (parent != null) {
            makeDirs(parent);
        }
        return new FileOutputStream(file);
    }

    /** Whether the file lies on a removable storage (SD card) rather than the primary one. */
    public static boolean isOnSdCard(File file) {
        String path = file.getAbsolutePath();
        for (String root : getSdCardRoots()) {
            if (path.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /** The roots of the removable storages the app may write to (its own folder on each). */
    public static String[] getSdCardRoots() {
        List<String> roots = new ArrayList<>();
        Context context = Aplicacion.instance;
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                roots.add(dir.getAbsolutePath());
            }
        }
        return roots.toArray(new String[0]);
    }

    /** After the storage grant changed: checks, on the main thread shortly after, that the app folders are writable. */
    public static void scheduleStorageCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Aplicacion app = Aplicacion.instance;
            if (!isWritableDir(new File(app.externalStoragePath + AppPaths.APP_DIR))) {
                app.showResourceMessage(com.obdera.oruxmaps.R.string.err_permission, android.widget.Toast.LENGTH_LONG);
            }
        }, 1000L);
    }
}
