/*
 * Wraps a socket delegate chosen once, at construction, by Android version: RemoteUserKey on API
 * 28 (P) and later, LegacySocket on earlier versions. Equality and hashing go entirely through
 * that delegate.
 */
package unnamed;

import android.os.Build;

public final class PlatformSocket {

    public SocketDelegate delegate;

    public PlatformSocket(String host, int port, int timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            delegate = new RemoteUserKey(host, port, timeout);
        } else {
            delegate = new LegacySocket(host, port, timeout);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlatformSocket)) return false;

        PlatformSocket other = (PlatformSocket) obj;
        // The constructor sets delegate on both branches, so this compares delegates unless the
        // public field has been reassigned.
        return delegate.equals(other.delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }
}
