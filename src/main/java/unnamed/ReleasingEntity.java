/*
 * Wraps an HttpEntity so that using up its content also releases a ConnectionWriter. Writing the
 * content, or any of the consume callbacks this class implements as an EventHandler, ends by
 * either closing the connection's output (when closeOnRelease is set) or flushing it. getContent
 * hands out a stream wrapper that is given this entity as its handler. releaseResources then
 * closes the connection and clears the field, so a second release does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

@Deprecated
public class ReleasingEntity extends BaseEntity implements EventHandler, ReleasableContent {

    public ConnectionWriter connection;
	public final boolean closeOnRelease;
    
    public ReleasingEntity(final HttpEntity wrapped, final ConnectionWriter connection,final boolean closeOnRelease) {
        super(wrapped);
        Args.notNull(connection, "Connection");
        this.connection = connection;
        this.closeOnRelease = closeOnRelease;
    }

	@Override
    public boolean isRepeatable() {
        // The wrapped content is read once and the connection is released afterwards, so it cannot
        // be replayed.
        return false;
    }

    @Override
    public InputStream getContent() throws IOException {
        return new ReleasingInputStream(this.wrapped.getContent(), this);
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(outstream);
        // The connection is released only after the whole body has been written.
        releaseConnection();
    }

    @Override
    public boolean consumeContent(final InputStream inputStream) throws IOException {
        try {
            if (connection != null) {
            	if (closeOnRelease) {
					inputStream.close();
					connection.closeOutput();
            	} else {
            		connection.flush();
                }
            }
            // Every path returns false.
            return false;
        } finally  {
            releaseResources();
        }
    }

    @Override
    public boolean consumeContentClosing(InputStream inputStream) throws IOException {
        try {
            if (connection != null) {
            	if (closeOnRelease) {
            		// Openness is captured before closing, so a SocketException is rethrown only
            		// when the connection had been open beforehand.
            		final boolean open = connection.isOpen();
            		try {
						inputStream.close(); // make sure we ignore leftover bytes
						connection.closeOutput(); // close connection
            		} catch (SocketException ex) {
            			if (open)
							throw ex;
            		}
            	} else {
            		connection.flush();
                }
            }
            return false;
        } finally  {
            releaseResources();
        }
    }

    @Override
    public boolean consumeContentKeepAlive(final InputStream inputStream) throws IOException {
        if (connection != null) {
        	// Keep-alive only marks the connection reusable and does not call releaseResources, so
        	// the connection field stays set.
        	connection.markReusable();
        }
        return false;
    }

    public final void releaseConnection() throws IOException {
        if (connection == null) return;
        try {
            if (closeOnRelease) {
            	// Remaining entity content is consumed before the output is closed.
            	EntityUtils.consumeContent(wrapped);
            	connection.closeOutput();
            } else {
	            connection.flush();
            }
        } finally  {
            releaseResources();
        }
    }

	public void releaseResources() throws IOException {
        if (connection != null) {
            try {
                connection.closeConnection();
            } finally  {
                // The field is cleared even when closeConnection throws.
                connection = null;
            }
        }
	}

}
