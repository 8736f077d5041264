/*
 * Copies bytes through unchanged in both directions. It reads up to 1024 bytes at a time until
 * read returns -1, writes only the count actually read, and flushes the output. Encoding returns a
 * result built from the parameters passed in.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A dummy filter, which does not change data.
 *
 */
public final class StreamCopyHandler extends PdfFilter
{

	@Override
	public StreamResult2 encodeData(InputStream in, OutputStream out, PdfDict params, int hint)
			throws IOException
	{
		byte[] buffer = new byte[1024];
		int bytesread;
		while((bytesread = in.read(buffer, 0, 1024)) != -1)
		{
			out.write(buffer, 0, bytesread);
		}
		out.flush();
		return new StreamResult2(params);
	}


	@Override
	public void decodeData(InputStream in, OutputStream out, PdfDict params) throws IOException
	{
		byte[] buffer = new byte[1024];
		int bytesread;
		while((bytesread = in.read(buffer, 0, 1024)) != -1)
		{
			out.write(buffer, 0, bytesread);
		}
		out.flush();
	}
}
