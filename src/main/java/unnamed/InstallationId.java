/*
 * Provides a per-installation identifier that is stored encrypted in an app-private file and
 * cached in static fields after the first read. getInstallationId creates the file with a random
 * UUID when it is missing, then reads it back. Reading decrypts the stored text, or rewrites a
 * plain UUID found there in encrypted form. The cipher is built lazily from a fixed prefix plus
 * the device ANDROID_ID, and both cipher methods return their input unchanged on any failure.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    public static String installationIdCache=null;
    public static String shortIdCache=null;
    /**
     * Shared by both cipher methods; whichever runs first creates it, using an empty suffix when
     * ANDROID_ID is null.
     */
    public static PbeCipher cipher=null;

    public static String decryptString(String data) {
        if (cipher==null) {
            // password = fixed prefix + the device's ANDROID_ID
            String android_id = Settings.Secure.getString(Aplicacion.instance.getContentResolver(),Settings.Secure.ANDROID_ID);
            cipher = new PbeCipher("SECRET_PREFIX" + (android_id==null?"":android_id));
        }
        String ret;
        try {
            ret = new String(cipher.decrypt(StringCodec.decode(data)));
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the input itself is returned.
            ret=data;
        }
        return ret;
    }

    public static String encryptString(String data) {
        if (cipher==null) {
            String android_id = Settings.Secure.getString(Aplicacion.instance.getContentResolver(),Settings.Secure.ANDROID_ID);
            cipher = new PbeCipher("SECRET_PREFIX" + (android_id==null?"":android_id));
        }
        String ret;
        try {
            ret = StringCodec.encode(cipher.encrypt(data.getBytes()));
        } catch (Exception ex) {
            ex.printStackTrace();
            ret=data;
        }
        return ret;
    }

    /**
     * Synchronized so that concurrent first calls create and read the file only once.
     */
    synchronized public static String getInstallationId(Context context) {
        if (installationIdCache == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) createInstallationFile(installation);
                installationIdCache=readInstallationFile(installation);

            } catch (Exception ignored) {
                // Any create or read failure caches this placeholder, so later calls keep
                // returning it without retrying.
                installationIdCache="????-????-????";
            }
        }
        return installationIdCache;

    }

    // A plain UUID in the file is rewritten encrypted; otherwise the content is decrypted
    public static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        String ret=new String(bytes);
        try{
            UUID.fromString(ret);
            writeInstallationFile(installation,ret);
        } catch (Exception ignore) {
            ret=decryptString(ret);
        }
        return ret;
    }

    public static String getShortInstallationId(Context context){
        if (shortIdCache ==null){
            // Calls getInstallationId, so the full id gets cached too; the short id is the first
            // 14 characters of the digest, or the whole digest when it is shorter.
            String iid=TextHelper.digest(getInstallationId(context));
            if (iid.length()>=14) shortIdCache = iid.substring(0, 14);
            else shortIdCache = iid;
        }
        return shortIdCache;
    }


    public static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            String id = UUID.randomUUID().toString();
            // The new UUID is written encrypted, so on the next read the UUID check fails and the
            // text is decrypted.
            out.write(encryptString(id).getBytes());
        } finally {
            out.close();
        }
    }

    public static void writeInstallationFile(File instFile,String id) throws IOException {
        FileOutputStream out = new FileOutputStream(instFile);
        try {
            // Replaces the whole file content with the encrypted id.
            out.write(encryptString(id).getBytes());
        } finally {
            out.close();
        }
    }
}
