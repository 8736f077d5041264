/*
 * Supplies a file's bytes as streamed content, together with a filename, a size and a fixed
 * "binary" string.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class j51 extends d2 {

    public final File b;
    public final String c;

    public j51(File file, fp0 contentType, String filename) {
        super(contentType);
        b60.h(file, "File");
        this.b = file;
        this.c = filename;
    }

    @Override
    public void a(OutputStream outputStream) throws IOException {
        b60.h(outputStream, "Output stream");
        // Copies the file in 4096-byte chunks and flushes. The input is closed even if writing
        // fails, but the caller's output stream is left open.
        InputStream in = new FileInputStream(this.b);
        try {
            byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                outputStream.write(tmp, 0, l);
            }
            outputStream.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public long b() {
        // Read from disk at each call, so it follows later changes to the file; `File.length`
        // returns 0 for a missing file.
        return this.b.length();
    }

    @Override
    public String c() {
        return "binary";
    }

    @Override
    public String f() {
        return this.c;
    }

}
