/*
 * Handles a ClientOptions request within an HttpContext, may throw protocol or I/O errors.
 */
package unnamed;

import java.io.IOException;

public interface RequestHandler4 {
	void handle(
			final ClientOptions request,
			final HttpContext context) throws ProtocolException, IOException;
}
