/*
 * IOException built from a message, or from a cause that leaves the message null.
 */
package unnamed;

import java.io.IOException;

public class WrappedIOException extends IOException {
	public WrappedIOException(String message) {
		super(message);
	}

	public WrappedIOException(Throwable cause) {
		initCause(cause);
	}
}
