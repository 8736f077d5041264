/*
 * Describes a named source of data with a known size, which can be read as a stream or loaded
 * whole into a ByteBuffer.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface Resource
{
	InputStream openStream() throws FileNotFoundException;

	ByteBuffer toByteBuffer() throws IOException;

	long getSize();

	String getName();
}
