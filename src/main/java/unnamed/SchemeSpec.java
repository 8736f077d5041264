package unnamed;

import java.util.Locale;

@Deprecated
public final class SchemeSpec {

    /** The name of this scheme, in lowercase. (e.g. http) */
    public final String schemeName;

    /** The socketFactory for creating sockets for the scheme */
    public final SchemeSocketFactory socketFactory;

    /** The default port for the scheme */
    public final int port;

    /**
     * Indicates whether this scheme allows for layered connections.
     * The value <code>true</code> indicates a layered scheme,
     * <code>false</code> indicates a non-layered scheme.
     */
    public final boolean layered;

    /**
     * An optional string representation.
     * Unless unspecified, it has the form "schemeName:port".
     * It is initialized by {@link #toString()} for caching.
     */
    public String cachedString;

    /**
     * Creates a new scheme spec.
     *
     * @param name          the name of the scheme. The name will be converted to
     *                      lowercase before it is used, so names that differ only
     *                      in case are regarded as equal. For example, HTTP is
     *                      equal to http.
     * @param port          the default port of this scheme. It is an error if the
     *                      port is not within the range 1 to 65535.
     * @param factory       the factory for creating sockets for this scheme
     */
    public SchemeSpec(final String name,
                      final int port,
                      final SchemeSocketFactory factory) {
        Args.notNull(name, "Scheme name");
        // 0xffff is 65535, so valid ports are 1 to 65535.
        Args.check(port > 0 && port <= 0xffff, "Port is invalid");
        Args.notNull(factory, "Socket factory");

        // Locale.ENGLISH keeps lowercasing independent of the default locale; under Turkish rules,
        // for instance, "I" would not become "i".
        this.schemeName = name.toLowerCase(Locale.ENGLISH);
        this.port = port;
        // A plain SocketFactory is wrapped in an adapter and counts as layered. Only other factory
        // types are non-layered.
        if (factory instanceof LayeredSocketFactory) {
            this.layered = true;
            this.socketFactory = factory;
        } else if (factory instanceof SocketFactory) {
            this.layered = true;
            this.socketFactory = new SocketFactoryAdapter((SocketFactory) factory);
        } else {
            this.layered = false;
            this.socketFactory = factory;
        }
    }

    /**
     * Obtains the default port.
     *
     * @return  the default port for this scheme
     */
    public final int getPort() {
        return port;
    }

    /**
     * Obtains the scheme schemeName.
     *
     * @return  the scheme schemeName, lowercase
     */
    public final String getSchemeName() {
        return schemeName;
    }


    /**
     * Obtains the socket factory.
     *
     * @return the socket factory for this scheme
     */
    public final SchemeSocketFactory getSocketFactory() {
        return socketFactory;
    }


    /**
     * Indicates whether this scheme allows for layered connections.
     *
     * @return <code>true</code> if layered connections are possible,
     *         <code>false</code> otherwise
     */
    public final boolean isLayered() {
        return layered;
    }

    /**
     * Return the give port if valid or the default port otherwise.
     *
     * @param port given port
     * @return the given port or the default port
     */
    public final int resolvePort(final int port) {
        // Zero or negative means no port was given, e.g. resolvePort(-1) returns the default port.
        return port <= 0 ? this.port : port;
    }


    /**
     * Return a string representation of this object.
     *
     * @return  a human-readable string description of this scheme
     */
    @Override
    public final String toString() {
        // Built lazily without locking. Concurrent first calls build equal strings, so the cached
        // value is the same whichever write lands.
        if (cachedString == null) {
            cachedString = schemeName + ":" + Integer.toString(port);
        }
        return cachedString;
    }


    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        // The socket factory is not compared. Specs with the same name, port and layered flag are
        // equal even with different factories.
        if (obj instanceof SchemeSpec) {
            final SchemeSpec that = (SchemeSpec) obj;
            return this.schemeName.equals(that.schemeName)
                    &&  this.port == that.port
                    &&  this.layered == that.layered;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal specs hash alike.
        int hash = 17;
        hash = HashUtils.hashInt(hash, this.port);
        hash = HashUtils.hashObject(hash, this.schemeName);
        hash = HashUtils.hashBoolean(hash, this.layered);
        return hash;
    }
}
