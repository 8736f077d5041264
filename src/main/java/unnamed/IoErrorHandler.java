/*
 * Callback taking an IOException, an execution count and an HttpContext, returning a boolean.
 */
package unnamed;

import org.apache.http.protocol.HttpContext;

import java.io.IOException;

public interface IoErrorHandler {
    public boolean handleIoError(IOException exception, int execCount, HttpContext context);
}
