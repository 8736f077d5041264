/*
 * Reads dbf table files one record at a time. open marks the buffered stream, reads two 16-byte
 * header blocks and the field descriptors into a DbfHeader, and sizes a record buffer from the
 * header. It then resets to the mark and skips to the header length, where records begin. After
 * that, each readRecord call fills the shared buffer and wraps it with a 1-based index, until a
 * short read returns null.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DbfReader implements Closeable {
    public int recordIndex = 0;
    public InputStream stream;

    public DbfHeader header;
    public byte[] recordBuffer;

    /**
     * If opening fails, this constructor closes the file stream before rethrowing, because the
     * caller never receives the reader.
     */
    public DbfReader(final File path) throws IOException {
        final FileInputStream in = new FileInputStream(path);
        try {
            this.stream = new BufferedInputStream(in, 8192);
            this.open();
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * The caller's stream is wrapped here. This constructor does not close it if open fails.
     */
    public DbfReader(InputStream stream) throws IOException {
        this.stream = new BufferedInputStream(stream, 8192);
        this.open();
    }

    public DbfHeader getHeader() {
        return this.header;
    }

    public void skipToData() throws IOException {
        this.seekTo(this.stream, this.header.getHeaderLength());
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
        this.header = null;
        this.recordIndex = 0;
    }

    /**
     * reset returns to the mark set in open, so offset counts from the start of the file.
     */
    public final void seekTo(final InputStream stream, final int offset)
            throws IOException {
        stream.reset();
        stream.skip(offset);
    }

    public DbfRecord readRecord() throws IOException {
        // The buffer is reused across calls and is zeroed first, so no bytes from the previous
        // record remain in it.
        Arrays.fill(this.recordBuffer, (byte) 0);

        // A result of -1 at end of stream, or any count below the record length, ends reading with
        // null.
        int readLength = this.stream.read(this.recordBuffer);
        if (readLength < this.header.getRecordLength()) {
            return null;
        }
        return this.createRecord();
    }

    /**
     * The index is pre-incremented, so the first record gets index 1. The record is built over the
     * shared recordBuffer.
     */
    public final DbfRecord createRecord() {
        DbfRecord record = new DbfRecord(this.recordBuffer, this.header, null,
                ++this.recordIndex);
        return record;
    }

    public final void open() throws IOException {
        // The mark is set at the start of the stream, so seekTo's reset later returns there. The
        // whole header must fit within this 1 MB read limit.
        this.stream.mark(1024 * 1024); // 1 MB
        this.header = new DbfHeader();
        this.readHeaders();
        this.header.readFields(this.stream);
        // The buffer size is fixed here from the header's record length and does not change for
        // the life of the reader.
        this.recordBuffer = new byte[this.header.getRecordLength()];
        this.skipToData();
    }

    public final void readHeaders() throws IOException {
        final byte[] buffer = new byte[16];
        int readCount;
        readCount = this.stream.read(buffer);
        if (readCount != 16) {
            throw new IOException("The file is corrupted or is not a dbf file");
        }
        // The first 16 bytes hold the main header values. The second block is only checked for its
        // length.
        this.header.readMain(buffer);
        // The next 16-byte block is read and discarded
        readCount = this.stream.read(buffer);
        if (readCount != 16) {
            throw new IOException("The file is corrupted or is not a dbf file");
        }
    }
}
