package unnamed;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The tile database of a map pack installed in plain form, and the password cipher of the
 * messages exchanged with the map installer.
 */
public class EncryptedPrefs extends ImageDatabase {

    public EncryptedPrefs(String dbPath) {
        super(dbPath);
    }

    /** PBE (MD5 and DES) with a salt taken from the password's digest. */
    public static class PbeCipher {
        public final SecretKey key;
        public final PBEParameterSpec spec;

        public PbeCipher(String password) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
                byte[] salt = new byte[8];
                System.arraycopy(digest, 0, salt, 0, 8);
                spec = new PBEParameterSpec(salt, 20);
                key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password.toCharArray()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public byte[] encrypt(byte[] data) {
            return run(Cipher.ENCRYPT_MODE, data);
        }

        public byte[] decrypt(byte[] data) {
            return run(Cipher.DECRYPT_MODE, data);
        }

        public byte[] run(int mode, byte[] data) {
            try {
                Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
                c.init(mode, key, spec);
                return c.doFinal(data);
            } catch (Exception e) {
                return new byte[0];
            }
        }
    }
}
