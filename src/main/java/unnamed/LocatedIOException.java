package unnamed;

import java.io.IOException;

/**
 * This exception is basically same as {@link IOException}, but also
 * offers optional location information to help diagnostics.
 */
public class LocatedIOException extends IOException {
    /**
     * Location information if available; otherwise null
     */
    public ErrorLocation location;

    /**
     * @param msg Message describing the problem
     */
    public LocatedIOException(String msg) {
        super(msg);
    }

    /**
     * @param msg Message describing the problem
     * @param t   Original failure that caused problem detected
     */
    public LocatedIOException(String msg, Throwable t) {
        this(msg, null, t);
    }

    /**
     * @param msg Message describing the problem
     * @param loc Location information, if available; or null
     */
    public LocatedIOException(String msg, ErrorLocation loc) {
        this(msg, loc, null);
    }

    /**
     * @param msg Message describing the problem
     * @param loc Location information, if available; or null
     * @param t   Original failure that caused problem detected
     */
    public LocatedIOException(String msg, ErrorLocation loc, Throwable t) {
        // initCause is called only for a non-null cause. The cause can be set just once, so
        // skipping null leaves it settable later.
        super(msg);
        if (t != null) {
            initCause(t);
        }
        location = loc;
    }

    /**
     * Accessor for getting reference to location identifier, if one was
     * specified
     *
     * @return Location identifier if available; null if not
     */
    public ErrorLocation getLocation() {
        return location;
    }

    /**
     * Overridable method that may be used to get additional detail,
     * to be inserted between the base message ({@link #getBaseMessage()}) and
     * location information: provided and inserted by {@link #getMessage()}.
     *
     * @return Additional detail message, if available; {@code null} if not
     */
    public String getDetail() {
        return null;
    }

    /**
     * Method that will return base message; default implementation returning value of
     * {@link Throwable#getMessage()}.
     *
     * @return Base message without location information
     */
    public String getBaseMessage() {
        return super.getMessage();
    }

    /**
     * Accessor that may be used to retrieve "extra" information to be included
     * with the exception.
     *
     * @return Extra information, if available; {@code null} if not
     */
    public Object getExtra() {
        return null;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        // A null base message becomes "N/A", so the composed text never starts with "null".
        if (msg == null) {
            msg = "N/A";
        }
        final ErrorLocation loc = getLocation();
        String detail = getDetail();
        // Without a location or detail, the message is returned as it stands.
        if (loc != null || detail != null) {
            StringBuilder sb = new StringBuilder(100);
            sb.append(msg);
            if (detail != null) {
                // Detail is appended straight after the message with no separator.
                sb.append(detail);
            }
            if (loc != null) {
                // The location goes on its own line, e.g. "Bad token\n at " followed by loc's
                // toString.
                sb.append('\n');
                sb.append(" at ");
                sb.append(loc.toString());
            }
            msg = sb.toString();
        }
        return msg;
    }

    @Override
    public String toString() {
        // This uses getMessage, so the class name is followed by the detail and location as well.
        return getClass().getName() + ": " + getMessage();
    }
}
