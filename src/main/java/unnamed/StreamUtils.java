/*
 * Stream helpers: copy moves bytes in 4096-byte chunks until read returns -1 and returns the
 * total, leaving both streams open, and readAllBytes gathers that copy in memory.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	public static long copy(InputStream is, OutputStream os) throws IOException {
    long total = 0;
    int count;
    byte[] buffer = new byte[0x1000];
    while (-1 != (count = is.read(buffer))) {
        os.write(buffer, 0, count);
        total += count;
    }
    return total;
	}

	public static byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copy(inputStream, baos);
		return baos.toByteArray();
	}

	/**
	 * A null argument is ignored and any IOException from close is swallowed.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (final IOException ioe) {
			// ignore
		}
	}
}
