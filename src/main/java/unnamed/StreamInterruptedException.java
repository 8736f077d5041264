/*
 * InterruptedIOException with a message and, when a non-null cause is given, that cause attached
 * through initCause, since the superclass offers no cause-taking constructor.
 */
package unnamed;

import java.io.InterruptedIOException;

public class StreamInterruptedException extends InterruptedIOException {
        public StreamInterruptedException(String m) {
                super(m);
        }

        public StreamInterruptedException(String detailMessage, Throwable cause) {
                super(detailMessage);
                if (cause != null)
                        initCause(cause);
        }
}
