/*
 * Wraps a response entity so that reading or writing its content ends by giving up the connection.
 * getContent wraps the stream in a WatchedInputStream that reports back to this object. Its close
 * and consume callbacks close the stream and call ensureConsumed, and each then calls
 * releaseConnection in a finally. ensureConsumed releases a reusable connection and, in its own
 * finally, calls releaseConnection, which aborts it. A null connection skips all connection
 * handling.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class ConnectionReleasingEntity extends BaseEntity implements ReleasableContent
{
    public final ConnectionHandle connection;

    public ConnectionReleasingEntity(final HttpResponse2 response,
                                     final ConnectionHandle connection)
    {
        super(response);
        this.connection = connection;
    }

    @Override
    public boolean isStreaming()
    {
        return false;
    }

    @Override
    public InputStream getContent() throws IOException
    {
        return new WatchedInputStream(wrapped.getContent(), this);
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException
    {
        try
        {
            wrapped.writeTo(outstream);
            // ensureConsumed runs only if the write succeeded; the finally aborts the connection
            // either way.
            ensureConsumed();
        }
        finally
        {
            releaseConnection();
        }
    }

    @Override
    public boolean consumeContent(InputStream o) throws IOException
    {
        try
        {
            o.close();
            ensureConsumed();
        }
        finally
        {
            releaseConnection();
        }

        return false;
    }

    public void ensureConsumed() throws IOException
    {

        if (connection == null)
        {
            return;
        }
        try
        {
            if (connection.isReusable())
            {
                connection.release();
            }
        }
        finally
        {
            releaseConnection();
        }
    }

    @Override
    public boolean closeQuietly(InputStream in) throws IOException
    {
        try
        {
            // The connection state is captured before closing, because close and ensureConsumed
            // can release it. A SocketException is rethrown only if the connection was still live
            // when the close began.
            boolean valid = connection != null && !connection.isReleased();
            try
            {
                in.close();
                ensureConsumed();
            }
            catch (final SocketException ex)
            {
                // Rethrow only if the connection had not been released yet.
                if (valid)
                {
                    throw ex;
                }
            }
        }
        finally
        {
            releaseConnection();
        }

        return false;
    }

    public final void releaseConnection()
    {
        if (connection != null)
        {
            connection.abort();
        }
    }

    @Override
    public boolean consumeQuietly(InputStream o) throws IOException
    {
        // Does not close the stream; it only aborts the connection.
        releaseConnection();
        return false;
    }
}
