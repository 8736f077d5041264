package unnamed;

import javax.net.ssl.SSLException;

/**
 * Host name verifier in strict mode.
 */
public class StrictHostnameVerifier extends AbstractHostnameVerifier {
    @Override
    public final void b(final String host, final String[] cns, final String[] subjectAlts) throws SSLException {
        // Delegates to j with the last flag set to true. toString names this mode STRICT.
        j(host, cns, subjectAlts, true);
    }

    @Override
    public final String toString() {
        return "STRICT";
    }
}
