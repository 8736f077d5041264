/*
 * Reads tiled raster images from a file whose header starts with the little-endian marker 0x7778
 * and turns single tiles into bitmaps. open parses the header, then a table of record positions
 * reached through a pointer in the last four bytes, then each record with its 1024-byte palette.
 * Tile.decodeTile needs that data first. Decoding moves the one shared file pointer and reuses the
 * one shared Inflater, so it locks on the file. closeTiles drops the parsed records but leaves the
 * file open.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Inflater;

public class OzfFile extends RandomAccessFile {
    public Tile[] tiles;
    public int tileSize;
    public int indexOffset;
    public int tileCount;
    public final Inflater inflater = new Inflater();
    public boolean opened;

    public OzfFile(File file) throws IOException {
        super(file, "r");
    }

    /**
     * One record filled by readTiles: its position, x, y, a grid of size by length tiles, a scale
     * and a palette of 256 four-byte entries.
     */
    public class Tile {
        public Bitmap decodeTile(int tileX, int tileY) throws IOException {
         // Locks the outer file because the seeks below move its shared file pointer and the
         // Inflater is shared by all records.
         synchronized (OzfFile.this) {
        	 long startPos = this.offset;
             byte[] data;
             
             // An offset of zero means readTiles has not filled in this record.
             if (startPos == 0L)
                 throw new IOException("offset == 0");
             // size and length act as the column and row counts, so coordinates outside that grid
             // give null rather than an exception.
             if (tileX < 0 || tileY < 0 || tileX >= this.size || tileY >= this.length)
                 return null;

             try {
                 OzfFile.this.seek(startPos);
                 // Skips the 12-byte record header and 1024-byte palette (1036 bytes), then four
                 // bytes per earlier entry of a row-major table. For example, size 10, tileX 3 and
                 // tileY 2 skip (2*10+3)*4+1036 = 1128 bytes.
                 OzfFile.this.skipBytes((tileY * this.size + tileX) * 4 + 1036);
                 // Two consecutive table entries give the start and the end of this tile's
                 // compressed block.
                 startPos = OzfFile.readUnsignedIntOf(OzfFile.this);
                 long endPos = OzfFile.readUnsignedIntOf(OzfFile.this);

                 // Rejects an end before the start, past the end of the file, or a span too large
                 // for a Java array.
                 if (endPos < startPos || endPos > OzfFile.this.length()
                         || endPos - startPos > Integer.MAX_VALUE)
                     return null;

                 data = new byte[(int) (endPos - startPos)];
                 OzfFile.this.seek(startPos);
                 OzfFile.this.read(data);
             } catch (IOException e) {
                 return null;
             }

             getInflater(OzfFile.this).setInput(data);
             try {
                 // The output buffer holds one palette-index byte per pixel of a tileSize by
                 // tileSize tile.
                 data = new byte[OzfFile.this.tileSize * OzfFile.this.tileSize];
                 int length = getInflater(OzfFile.this).inflate(data);
                 getInflater(OzfFile.this).reset();

                 int[] colors = new int[length];
                 int x = 0;
                 for (int i = 0; i < length; i++) {
                     int index = (int) data[i] & 255;
                     // Palette entries are read as blue, green and red bytes, with alpha forced
                     // opaque.
                     int rgb = ((0xFF & (int) OzfFile.Tile.this.data[index * 4]))
                             | (0xFF000000)
                             | ((0xFF & (int) OzfFile.Tile.this.data[index * 4 + 2]) << 16)
                             | ((0xFF & (int) OzfFile.Tile.this.data[index * 4 + 1]) << 8);

                     // rows are stored bottom-up
                     colors[(OzfFile.this.tileSize - 1 - i / OzfFile.this.tileSize)
                             * OzfFile.this.tileSize + x] = rgb;
                     // x is the column and i / tileSize the row. With tileSize 64, pixel 0 lands
                     // at (64-1-0)*64+0 = 4032, the start of the last bitmap row.
                     x++;
                     if (x == OzfFile.this.tileSize) {
                         x = 0;
                     }
                 }
                 return Bitmap.createBitmap(colors, OzfFile.this.tileSize,
                         OzfFile.this.tileSize, Bitmap.Config.RGB_565);
             } catch (Exception e) {
             } finally {
                 // Resetting in finally leaves the shared Inflater ready for the next tile even
                 // when inflating throws.
                 getInflater(OzfFile.this).reset();
             }
             // Any failure while inflating or building the bitmap ends here as null.
             return null;
         }
        }

        public long offset;
        public int x;
        public int y;
        public int size;
        public int length;
        public float scale;
        public byte[] data;
    }

    /**
     * opened is set only after readTiles returns, so a parse failure leaves it unchanged.
     */
    public void open() throws IOException {
        this.readTiles();
        this.opened = true;
    }

    /**
     * Only forgets the parsed records; the file stays open.
     */
    public void closeTiles() {
        this.opened = false;
        this.tiles = null;
    }

    public final void readTiles() throws IOException {
        this.seek(0L);
        // Bytes 0x78 then 0x77 read as 0x7778; any other value aborts.
        if(this.readUnsignedShortLE() != 0x7778)
            throw new IOException("No ozf2 file");
        
        // The reads whose results are dropped skip header fields. Only tileSize (at byte 6),
        // tileCount and indexOffset are kept, and the record count follows at byte 58.
        readIntLE();
        tileSize = this.readUnsignedShortLE();
        readUnsignedShortLE();
        readIntLE();
        readIntLE();
        tileCount = readIntLE();
        indexOffset = readIntLE();
        readUnsignedShortLE();
        readUnsignedShortLE();
        readIntLE(); 
        readIntLE();
        readIntLE();
        readIntLE();
        readIntLE();
        readIntLE();
        readIntLE();
        int count = this.readUnsignedShortLE();
        if (count < 0)
            throw new IOException("No ozf2 file");
        tiles = new Tile[count];

        int i;
        for (i = 0; i < tiles.length; ++i) {
            tiles[i] = new Tile();
            // One float per record, stored in the file as raw int bits.
            tiles[i].scale = Float.intBitsToFloat(this.readIntLE());
        }

        // The last four bytes hold the position of the table of record offsets.
        this.seek(this.length() - 4L);
        this.seek(this.readUnsignedInt());

        for (i = 0; i < tiles.length; ++i) {
            tiles[i].offset = this.readUnsignedInt();
        }

        // Each record starts with x, y, size and length (12 bytes) and then its 1024-byte palette,
        // which matches the 1036 bytes skipped in decodeTile.
        for (i = 0; i < tiles.length; ++i) {
            seek(tiles[i].offset);
            tiles[i].x = this.readIntLE();
            tiles[i].y = this.readIntLE();
            tiles[i].size = this.readUnsignedShortLE();
            tiles[i].length = this.readUnsignedShortLE();
            tiles[i].data = new byte[1024];
            this.read(tiles[i].data);
        }

    }

    /**
     * Assembles four bytes low byte first, so bytes 01 00 00 00 give 1.
     */
    public final int readIntLE() throws IOException {
        int b1 = this.read();
        int b2 = this.read();
        int b3 = this.read();
        int b4 = this.read();
        return (b4 << 24)
                + (b3 << 16)
                + (b2 << 8)
                + b1;
    }

    public final long readUnsignedInt() throws IOException {
        // Masking keeps all 32 bits as a non-negative long, so -1 becomes 4294967295.
        return this.readIntLE() & 0xffffffffL;
    }

    public final int readUnsignedShortLE() throws IOException {
        int low = this.read();
        int high = this.read();
        return (high << 8) + low;
    }
    
    /**
     * These static accessors let Tile reach the outer instance's reader and Inflater.
     */
    public static long readUnsignedIntOf(OzfFile n) throws IOException {
		return n.readUnsignedInt();
	}
	
    public static Inflater getInflater(OzfFile n) {
		return n.inflater;
	}
}
