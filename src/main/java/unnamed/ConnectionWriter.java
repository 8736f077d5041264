/*
 * Declares a deprecated connection contract that joins four parent interfaces and adds calls for
 * sending headers, data and stream resets, flushing, closing output, sending an object and setting
 * a timeout.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@Deprecated
public interface ConnectionWriter extends ClientConnection, RoutedConnection, ManagedConnection, ReleaseTrigger{
	void sendHeaders(final boolean endStream, HttpParams params) throws IOException;
	void writeHeaders(final HttpRoute channel, final HttpContext context, HttpParams params) throws IOException;
	void writeData(final ServerAddress block, final boolean endStream, HttpParams params) throws IOException;
	void writeRstStream(final HttpContext cause, HttpParams params) throws IOException;
	void closeOutput();
	void send(final Object data);
	/**
	 * Redeclares a parent's getSession so that it returns HttpRoute.
	 */
	@Override
	HttpRoute getSession();
	void flush();
	void setTimeout(final long timeout, final TimeUnit unit);

}
