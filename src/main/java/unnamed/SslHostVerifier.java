/*
 * Adds checks of an open SSL socket and of certificate names for a host to the standard hostname
 * verifier.
 */
package unnamed;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public interface SslHostVerifier extends HostnameVerifier {
    void checkSocket(String host, SSLSocket socket) throws IOException;

    void checkCertificates(String host, String[] cns, String[] subjectAlts) throws SSLException;
}
