package unnamed;

import org.apache.http.conn.ssl.AbstractVerifier;

public class AllowAllHostnameVerifier
        extends AbstractVerifier
{
    /**
     * This hostname verifier will
     * trust any hostname.
     */
    @Override
    public final void verify(String host, String[] cns,
                             String[] subjectAlts)
    { }

    /**
     * Returns ALLOW_ALL
     */
    @Override
    public final String toString()
    {
        return "ALLOW_ALL";
    }

}
