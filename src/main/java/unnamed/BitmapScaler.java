/*
 * Scales Android bitmaps and reads tiled raster map files whose header starts with the text
 * CompeGPSRasterImage, using a random-access file. open() must run first. It parses the header,
 * the palette and each zoom level's base offset, then each level's tile-grid header, then the map
 * name, in that order, because each step reads from where the previous one left the file pointer.
 * ZoomLevel.loadTile then seeks to a tile's stored offset and reads its tag. It either hands the
 * raw bytes to BitmapDecoder or inflates palette-indexed rows into a Bitmap, stretching that with
 * scaleBitmap when the inflated width differs from the declared one. All levels share the reader's
 * file pointer, Inflater and buffers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Inflater;

public class BitmapScaler {

    /**
     * Stretches bitmap to exactly width by height, so the aspect ratio is not kept; note that height comes
     * before width. Example: 200x100 with width=100, height=100 scales by 0.5 and 1.0. Filtering is off, so
     * pixels are sampled, not smoothed.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {
        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        //  Calculamos la escala y la aplicamos usando matrices.
        matrix.postScale((float) width / actualWidth, (float) height / actualHeight);

        //  Se genera el nuevo bitmap a partir del original y la matriz
        // creada anteriormente con las nuevas dimensiones.
        return Bitmap.createBitmap(bitmap, 0, 0, actualWidth, actualHeight, matrix, false);
    }

    /**
     * Same as scaleBitmap, with height passed before width.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int height, int width) {
        return scaleBitmap(bitmap, height, width);
    }

    public static class CompeRasterReader extends RandomAccessFile {

        public String fileName="";
        /**
         * Where the map-name block starts; 0 means it follows directly after the zoom-level
         * headers.
         */
        public long headerOffset;
        /**
         * 256 entries of three channel values, indexed by a pixel byte; stays null unless the
         * header carries a palette.
         */
        public int[][] palette;
        /**
         * Holds one inflated band, so its 65536 bytes bound the pixel count of a tag 2 tile.
         */
        public byte[] rowBuffer;
        public int[] pixelBuffer;
        public int imageWidth;
        public int imageHeight;
        public ZoomLevel[] zoomLevels;
        /**
         * Shared by every ZoomLevel and reset after each tile, so it is only used under the lock
         * on self.
         */
        public final Inflater inflater = new Inflater();
        public int originX, originY;
        public String mapName;
        public boolean loaded;
        /**
         * Lock and file handle that the inner ZoomLevel code uses for its seeks and reads.
         */
        public CompeRasterReader self;


        public CompeRasterReader(File file) throws IOException {
            super(file, "r");
            this.fileName =file.getName();
            self=this;
        }

        @Override
        public void close() throws IOException {
            // The finally releases the Inflater's native memory even when closing the file throws.
            try {
                super.close();
            } finally {
                inflater.end();
            }
        }


        /**
         * Drops parsed state but keeps the file open; open() has to run again before tiles load.
         */
        public void reset() {
            loaded = false;
            zoomLevels = null;
            palette = null;
            rowBuffer = null;
            pixelBuffer = null;
        }

        public void open() throws Exception {
            readHeader();
            readZoomOffsets();
            readMapName();
            loaded = true;
        }

        /**
         * Checks the leading magic text, then reads a version-dependent block: version 5 has level
         * info and a palette, versions 8 and 10 add a data type and a flag, and any other version
         * goes straight to the level count.
         */
        public final void readHeader() throws IOException {
            seek(0);
            byte[] header = new byte["CompeGPSRasterImage".getBytes().length];
            read(header);
            if (!"CompeGPSRasterImage".equals(new String(header)))
                throw new IOException("no compe file");
            int version = readInt32();
            if (version == 5) {
                readLevelInfo();
                int nColors = readInt32();
                readPalette(nColors);
            } else if (version == 10 || version ==8) {
                int dataType = readInt32();
                boolean cont = readInt32()!=0;
                // A nonzero flag means the level info sits at absolute offset 562 rather than
                // straight after the flag.
                if (cont)
                    seek(562);
                readLevelInfo();
                int nColors = readInt32();
                // Only data type 2 carries a palette; for other types the colour entries are not
                // read.
                if (dataType == 2) readPalette(nColors);
            }
            int nlevels = readInt32();
            // Accepts 1 to 25 levels.
            if (nlevels==0 || nlevels>25)
                throw new IOException("wrong zoom levels");
            zoomLevels = new ZoomLevel[nlevels];
            for (int i = 0; i < zoomLevels.length; i++) {
                zoomLevels[i] = new ZoomLevel();
                // Each level's start, as a 64-bit offset; 0 lets ZoomLevel.readHeader take the
                // current position instead.
                zoomLevels[i].baseOffset = readInt64();
            }
        }

        public final void readLevelInfo() throws IOException {
            originX = readInt32();
            // Stored negated, so the sign is flipped on read.
            originY = -readInt32();
            // two values that are skipped
            readInt32();
            readInt32();
            imageWidth = readInt32();
            imageHeight = readInt32();
            headerOffset = readInt64();
        }

        public final void readZoomOffsets() throws IOException {
            for (int i = 0; i < zoomLevels.length; i++) {
                zoomLevels[i].readHeader(this);
            }
        }

        public final void readMapName() throws IOException {
            // With no stored offset, the name follows the zoom headers, which is why open() reads
            // those first.
            if (headerOffset==0)
                headerOffset=getFilePointer();
            else
                seek(headerOffset);
            readInt32();
            int nsize = readInt32();
            // Caps the name at 10 MiB before allocating.
            if (nsize>10485760) throw  new RuntimeException("mapa erroneo");
            byte[] name = new byte[nsize];
            read(name);
            // Decoded with the platform default charset.
            mapName = new String(name);
        }

        public final void readPalette(int nColors) throws IOException {
            rowBuffer = new byte[65536];
            palette = new int[256][3];
            pixelBuffer = new int[65536];
            // Each entry is four bytes. decodeRow puts the first byte in the low (blue) bits and
            // the third in the red bits, and the fourth byte is skipped.
            if (nColors == 256) {
                for (int i = 0; i < nColors; i++) {
                    palette[i][2] = readByte() & 0xFF;
                    palette[i][1] = readByte() & 0xFF;
                    palette[i][0] = readByte() & 0xFF;
                    readByte();
                }
            } else {
                // Fewer colours are spread evenly: with 16 colours diff is 16, so entries 0, 16,
                // ..., 240 are read.
                int diff = 256 / nColors;
                for (int i = 0; i < nColors; i++) {
                    palette[i * diff][2] = readByte() & 0xFF;
                    palette[i * diff][1] = readByte() & 0xFF;
                    palette[i * diff][0] = readByte() & 0xFF;
                    readByte();
                }
                // interpolate the missing entries between the stored colours
                for (int i = 0; i < nColors; i++) {
                    int c1 = i * diff;
                    int r1 = palette[c1][2];
                    int g1 = palette[c1][1];
                    int b1 = palette[c1][0];
                    // The last span blends toward entry 0 through the modulo wrap.
                    int r2 = palette[(c1 + diff) % 256][2];
                    int g2 = palette[(c1 + diff) % 256][1];
                    int b2 = palette[(c1 + diff) % 256][0];
                    for (int j = 0; j < diff; j++) {
                        // Linear blend from entry c1 to the next stored entry; with diff 16 and j
                        // 8, each channel is the average of the two.
                        palette[c1 + j][2] = (j * r2 + (diff - j) * r1) / diff;
                        palette[c1 + j][1] = (j * g2 + (diff - j) * g1) / diff;
                        palette[c1 + j][0] = (j * b2 + (diff - j) * b1) / diff;
                    }
                }
            }
        }

        public final int readInt32() throws IOException {
            int ch1 = read();
            int ch2 = read();
            int ch3 = read();
            int ch4 = read();
            // Little-endian: bytes 01 00 00 00 give 1.
            return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1));
        }

        public final long readInt64() throws IOException {
            // Little-endian 64-bit value assembled byte by byte.
            return (long) (readByte() & 0xFF)
                    + ((long) (readByte() & 0xFF) << 8)
                    + ((long) (readByte() & 0xFF) << 16)
                    + ((long) (readByte() & 0xFF) << 24)
                    + ((long) (readByte() & 0xFF) << 32)
                    + ((long) (readByte() & 0xFF) << 40)
                    + ((long) (readByte() & 0xFF) << 48)
                    + ((long) (readByte()) << 56);
        }

        public class ZoomLevel {

            public int flags;
            public int tileHeight;
            public int tilesX;
            public int tilesY;
            public long[][] offsets;
            public long baseOffset;

            /**
             * Maps palette indices to opaque ARGB ints in the shared pixelBuffer, which each call
             * overwrites.
             */
            public final int[] decodeRow(byte[] line, int width) {
                for (int k = 0; k < width; k++) {
                    int index = line[k] & 0xFF;
                    pixelBuffer[k] = 0xff000000 | (palette[index][0] << 16) | (palette[index][1] << 8) | (palette[index][2]);
                }
                return pixelBuffer;
            }

            public synchronized Bitmap loadTile(int tx, int ty) throws IOException {
                // Locks the reader because seek and read share one file pointer, and all levels
                // share the inflater and buffers.
                synchronized (self) {
                if (baseOffset == 0) throw new IOException("offset == 0");
                if (offsets == null)
                    readOffsets();
                if (tx < 0 || ty < 0 || tx >= offsets.length || ty >= offsets[tx].length)
                    throw new IOException("tile out of range");
                self.seek(offsets[tx][ty]);
                int tagId = readIntFrom(self);
                int len = 0;
                if (tagId == 7) {
                    len = readIntFrom(self);
                    // Tiles over 40 MiB return null instead of allocating.
                    if (len>1024*1024*40) return null;
                    final byte[] data = new byte[len];
                    self.readFully(data);
                    // Tag 7 holds encoded image bytes, passed whole to BitmapDecoder along with
                    // the image size.
                    return BitmapDecoder.decode(data, imageWidth, imageHeight);
                } else if (tagId == 2) {
                    int origBandWidth = readIntFrom(self);
                    // The band height is stored negated.
                    int bandMax = -readIntFrom(self);
                    len = readIntFrom(self);
                    if (len>1024*1024*40) return null;
                    byte[] data = new byte[len];
                    self.readFully(data);
                    inflater.setInput(data);
                    try {
                        int resultLen = inflater.inflate(rowBuffer);
                        // Width comes from the inflated length: 65536 bytes over 256 rows gives
                        // 256 columns; without rows the declared width is used.
                        int newBandWidth = bandMax > 0 ? resultLen / bandMax : origBandWidth;
                        Bitmap bmp = Bitmap.createBitmap(decodeRow(rowBuffer, bandMax * newBandWidth), newBandWidth, bandMax, Bitmap.Config.RGB_565);
                        if (newBandWidth != origBandWidth)
                            bmp = resizeBitmap(bmp, bandMax, origBandWidth);
                        return bmp;
                    } catch (Exception e) {
                    } finally {
                        // Clears the Inflater so the next tile starts a fresh stream.
                        inflater.reset();
                    }
                } else {
                    throw new IOException("TagId != 7|2");
                }
                // Reached when a tag 2 tile fails to inflate or decode.
                return null;
                }
            }

            public synchronized void readOffsets() throws IOException {
                if (offsets == null) {
                    // Rejects negative counts, or a table of 8 bytes per tile that would run past
                    // the end of the file; the long cast keeps the product from overflowing.
                    if (tilesX < 0 || tilesY < 0
                            || (long) tilesX * tilesY * 8 > self.length() - baseOffset - 16)
                        throw new IOException("wrong tile count");
                    // The table follows the 16-byte level header read by readHeader.
                    self.seek(baseOffset + 16);
                    offsets = new long[tilesX][tilesY];
                    // Stored row by row, yet indexed as [x][y].
                    for (int y = 0; y < tilesY; y++) {
                        for (int x = 0; x < tilesX; x++) {
                            offsets[x][y] = readLongFrom(self);
                        }
                    }
                }
            }

            /**
             * Reads four ints (16 bytes) at the level start; a 0 baseOffset adopts the current
             * position, so levels without a stored offset are read back to back.
             */
            public void readHeader(CompeRasterReader reader) throws IOException {
                if (baseOffset == 0)
                    baseOffset = reader.getFilePointer();
                else
                    reader.seek(baseOffset);
                flags = readIntFrom(reader);
                // The tile height is stored negated.
                tileHeight = -readIntFrom(reader);
                tilesX = readIntFrom(reader);
                tilesY = readIntFrom(reader);
            }

        }

        public static int readIntFrom(CompeRasterReader reader) throws IOException {
            return reader.readInt32();
        }

        public static long readLongFrom(CompeRasterReader reader) throws IOException {
            return reader.readInt64();
        }

    }

}
