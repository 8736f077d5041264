package unnamed;

import java.security.GeneralSecurityException;

/**
 * The password cipher of the installation id file. The app's own cipher hides that value from a
 * reader; it is not rebuilt here, so both directions refuse and InstallationId keeps the id as
 * plain text (its documented fallback).
 */
public class PbeCipher {

    public PbeCipher(String password) {
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("installation id cipher not available");
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("installation id cipher not available");
    }
}
