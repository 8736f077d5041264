package unnamed;

import org.apache.http.conn.ssl.AbstractVerifier;

import javax.net.ssl.SSLException;

/**
 * Host name verifier in strict mode.
 */
public class StrictHostnameVerifier extends AbstractVerifier {
    @Override
    public final void verify(final String host, final String[] cns, final String[] subjectAlts) throws SSLException {
        // Delegates to verify with the last flag set to true. toString names this mode STRICT.
        verify(host, cns, subjectAlts, true);
    }

    @Override
    public final String toString() {
        return "STRICT";
    }
}
