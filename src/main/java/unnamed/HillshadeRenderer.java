/*
 * Turns a folder of DEM tiles, each a text header paired with a raw grid of elevation samples,
 * into point elevation lookups and three kinds of rendered map bitmaps. The constructor parses
 * every header into a DemTile and keeps it in a static list shared by all instances; code that
 * scans or rebuilds that list synchronizes on it. elevationAt and elevationsAt first call
 * updateCurrentTile, which picks the tile containing the point and keeps its data file open in the
 * inherited file field, and then call interpolateElevation, which seeks to byte offsets and reads
 * one to four samples. The render methods walk a square bitmap in blocks, find the tile for each
 * block, read samples by offset, and fill a row buffer with a shade, slope colour or palette
 * colour before copying that buffer into the bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class HillshadeRenderer extends ShadedTileBase {
    // DEM tiles whose data file exists; accessed inside synchronized (tiles) blocks
    public static final ArrayList<DemTile> tiles = new ArrayList<DemTile>();

    /**
     * Tile used by the elevation lookups.
     */
    public DemTile currentTile;


    // Header values of one DEM tile and the reader for its samples
    public static class DemTile {
        /**
         * The X bounds are tested against the first coordinate (the longitude parameter) and the Y
         * bounds against the second; rows count down from maxX in cellWidth steps and columns
         * count up from minY in cellHeight steps.
         */
        public double minX, minY, maxX, maxY;
        public double cellWidth;
        /**
         * Taken from XDIM; it is the step between columns, while cellWidth comes from YDIM and is
         * the step between rows.
         */
        public double cellHeight;
        public int columns; // Num columns in this file
        public int rows;
        /**
         * NBITS divided by 8: 16 bits gives 2 and 32 gives 4; any other width selects a reader
         * that returns 0.
         */
        public int bytesPerSample;
        public boolean bigEndian;
        public File dataFile;
        /**
         * Assigned by setSampleReader, which loadTileIndex calls before a tile is added, so every
         * indexed tile has one.
         */
        public SampleReader reader;

        /**
         * Used for unsupported sample widths: consumes no bytes and yields 0 for every sample.
         */
        public static int readZeroSample(RandomAccessFile raf) throws IOException {
            return 0;
        }
        public static int readZeroSampleUnsigned(RandomAccessFile raf) throws IOException {
            return 0;
        }
        /**
         * Builds a signed 16-bit value with the low byte first; for example bytes 0x18 then 0xFC
         * give 0xFC18, which the short cast turns into -1000.
         */
        public static int readLittleEndianShort(RandomAccessFile raf) throws IOException {
            int b1 = raf.read();
            int b2 = raf.read();
            return (short) ((b2 << 8) | b1);
        }
        /**
         * readInt assembles bytes big-endian, so the four masks move each byte to the mirrored
         * position; file bytes 00 00 80 3F become 0x3F800000, the float 1.0, which the cast
         * truncates to 1.
         */
        public static int readLittleEndianFloat(RandomAccessFile raf) throws IOException {
            int anInt = raf.readInt();
            int ch1 = (anInt >> 24) & 0xFF;
            int ch2 = (anInt >> 8) & 0xFF00;
            int ch3 = (anInt << 8) & 0xFF0000;
            int ch4 = (anInt << 24) & 0xFF000000;


            return (int) (Float.intBitsToFloat((ch4 | ch3 | ch2 | ch1)));
        }
        /**
         * Chooses how every sample of this tile is decoded from the header byte order and sample
         * width.
         */
        public void setSampleReader(boolean isBigEndian, int bps) {
            if (isBigEndian) {
                if (bps == 2) {
                    // RandomAccessFile.readShort and readInt read big-endian; the 4-byte
                    // big-endian branch returns the raw int without the float conversion used by
                    // the little-endian branch.
                    reader = RandomAccessFile::readShort;
                } else if (bps == 4) {
                    reader = RandomAccessFile::readInt;
                } else {
                    reader = DemTile::readZeroSample;
                }
            } else {
                if (bps == 2) {
                    reader = DemTile::readLittleEndianShort;
                } else if (bps == 4) {
                    reader = DemTile::readLittleEndianFloat;
                } else {
                    reader = DemTile::readZeroSampleUnsigned;
                }
            }
        }
    }

    /**
     * Reads one sample at the file's current position, so every caller seeks to the sample's
     * offset first.
     */
    public interface SampleReader {
        int readSample(RandomAccessFile raf) throws IOException;
    }

    /**
     * The tile list is static, so building a new instance clears and rebuilds the index seen by
     * every instance.
     */
    public HillshadeRenderer() {
        loadTileIndex();
    }

    // Reads the header files of the DEM folder and indexes the tiles whose data file exists
    public final void loadTileIndex() {
        // The lock is held for the whole rebuild so a render or lookup scanning the list never
        // sees it half filled.
        synchronized (tiles) {
            tiles.clear();
            File folder = new File(Aplicacion.instance.settings.dirDem);
            // listFiles returns null when the folder is missing or cannot be read, which the next
            // check treats like an empty folder.
            File[] files = folder.listFiles(FileUtils.headerFilter);
            if (files != null && files.length > 0) {
                int len = files.length;
                for (int ii = 0; ii < len; ii++) {
                    File file = files[ii];
                    // Declared outside the try so the finally block can close the reader even when
                    // parsing throws.
                    BufferedReader buffReader = null;
                    try {
                        buffReader = new BufferedReader(new FileReader(file));
                        DemTile tile = new DemTile();

                        String readLine;
                        while ((readLine = buffReader.readLine()) != null) {
                            // Skips comment lines and blank lines; an empty line fails the
                            // startsWith test and is then caught by the length test.
                            if (readLine.startsWith("#") || readLine.length() <= 0) {
                                continue;
                            }
                            // The trimmed line is split on runs of spaces, so "NROWS   1201" gives
                            // the key and value; a key with no value and an unrecognised key are
                            // both ignored.
                            String[] split = readLine.trim().split(" +");
                            if (split.length >= 2) {
                                switch (split[0]) {
                                    case "ULXMAP":
                                        // The header's X values land in this class's Y fields and
                                        // its Y values in the X fields, matching how the lookups
                                        // index rows from maxX and columns from minY.
                                        tile.minY = Double.parseDouble(split[1]);
                                        break;
                                    case "ULYMAP":
                                        tile.maxX = Double.parseDouble(split[1]);
                                        break;
                                    case "XDIM":
                                        tile.cellHeight = Double.parseDouble(split[1]);
                                        break;
                                    case "YDIM":
                                        tile.cellWidth = Double.parseDouble(split[1]);
                                        break;
                                    case "NROWS":
                                        tile.rows = Integer.parseInt(split[1]);
                                        break;
                                    case "NCOLS":
                                        tile.columns = Integer.parseInt(split[1]);
                                        break;
                                    case "NBITS":
                                        tile.bytesPerSample = Integer.parseInt(split[1]) / 8;
                                        break;
                                    case "BYTEORDER":
                                        // Only "M", in either case, selects big-endian; any other
                                        // value, or no BYTEORDER line, leaves the tile
                                        // little-endian.
                                        tile.bigEndian = "M".equalsIgnoreCase(split[1].trim());
                                        break;
                                }
                            }
                        }
                        // Derived bounds: maxX 47.0, cellWidth 0.5 and rows 2 give minX 46.0; keys
                        // missing from the header stay 0, so the bounds collapse.
                        tile.minX = tile.maxX - tile.cellWidth * tile.rows;
                        tile.maxY = tile.minY + tile.cellHeight * tile.columns;
                        String dataFileName = file.getName();
                        // The data file sits beside the header and reuses its name with the last
                        // three characters replaced, so "tile.hdr" pairs with "tile.DEM".
                        tile.dataFile = new File(file.getAbsoluteFile().getParentFile(), dataFileName.substring(0, dataFileName.length() - 3) + "DEM");
                        tile.setSampleReader(tile.bigEndian, tile.bytesPerSample);
                        // A tile whose data file is absent is dropped without notice.
                        if (tile.dataFile.exists()) {
                            tiles.add(tile);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        if (buffReader != null) {
                            try {
                                buffReader.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns -9999 when no indexed tile contains the point, its file could not be opened, or the
     * read fails. The method is synchronized because currentTile and file are shared between
     * calls.
     */
    public synchronized float elevationAt(double longitude, double latitude) {
        // This may replace currentTile and reopen or clear file, which is why the method must hold
        // the instance lock.
        updateCurrentTile(longitude, latitude);
        if (file != null) {
            try {
                return interpolateElevation(longitude, latitude);
            } catch (Exception exception) {
                // A failed read, such as an end-of-file error from an offset past the data, is
                // reported with the same -9999 as a missing tile.
                return -9999;
            }
        }
        return -9999;
    }

    /**
     * Pairs points up to the shorter array and rechecks the tile for each point, so a run of
     * points in the same tile reuses the open file. The result is null only when no point could be
     * read; points that failed stay 0 in the array, and each interpolated value is truncated, so
     * 1234.7 becomes 1234.
     */
    public synchronized int[] elevationsAt(double[] longitudes, double[] latitudes) {
        int numEntries = Math.min(longitudes.length, latitudes.length);
        int[] results = new int[numEntries];
        boolean success = false;

        for (int ii = 0; ii < numEntries; ii++) {
            updateCurrentTile(longitudes[ii], latitudes[ii]);
            if (file != null) {
                try {
                    results[ii] = (int) interpolateElevation(longitudes[ii], latitudes[ii]);
                    success = true;
                } catch (Exception e) {
                }
            }
        }
        if (success) {
            return results;
        }
        return null;
    }

    /**
     * Rows of the bitmap step the first coordinate down from maxLon and columns step the second up
     * from minLat. Each block takes one shade computed from the four neighbours of its DEM cell.
     * Returns null when no block could be shaded.
     */
    public Bitmap renderHillshadeBitmap(final int bitmapSize, final double minLon, final double maxLon, final double minLat, final double maxLat) {
        if (ShadedTileBase.palette == null) {
            ShadedTileBase.buildPalette();
        }
        boolean hasAlpha = false;
        // A single row buffer, filled left to right and then copied into bitmapHeight bitmap rows;
        // the extra element absorbs a block that runs past the right edge.
        final int[] pixelColours = new int[bitmapSize + 1];
        // RGB_565 has no alpha channel; hasAlpha only records that at least one block received a
        // computed shade.
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565);
        // Degrees per pixel; for example a 0.5-degree span over 256 pixels gives about 0.00195.
        double stepLon = (maxLon - minLon) / bitmapSize;
        double stepLat = (maxLat - minLat) / bitmapSize;
        // resolutionY is the block width in pixels and bitmapHeight the block height; both start
        // at the setting and are recomputed whenever a new tile is found.
        int resolutionY = Aplicacion.instance.settings.reliefMapResolution;
        int bitmapHeight = resolutionY;
        RandomAccessFile raf = null;

        DemTile tile = null;
        double latitude;
        double longitude;
        int resX;
        int resY;
        long offset;
        float cellHeightOrig = 0.0f;
        float cellWidthOrig = 0.0f;
        // The step uses bitmapHeight as it stands after the row, which changes if a tile switch
        // happened during that row.
        for (int bmpFilledY = 0; bmpFilledY < bitmapSize; bmpFilledY += bitmapHeight) {
            int bmpFilledX = 0;
            while (true) {
                if (bmpFilledX < bitmapSize) {
                    // Each block is sampled at its top-left pixel.
                    longitude = maxLon - bmpFilledY * stepLon;
                    latitude = minLat + bmpFilledX * stepLat;

                    if (tile == null || tile.maxX < longitude || tile.minX > longitude || tile.maxY < latitude || tile.minY > latitude) {
                        // Current tile unsuitable -> find next tile
                        closeFile(raf);
                        // The scan runs under the list lock so a concurrent loadTileIndex cannot
                        // change the list mid-iteration.
                        synchronized (tiles) {
                            tile = null;
                            for (DemTile t : tiles) {
                                if (t.maxX >= longitude && t.minX <= longitude && t.maxY >= latitude && t.minY <= latitude) {
                                    tile = t;
                                    break;
                                }
                            }
                        }
                        if (tile != null) {
                            // New tile found
                            resX = (int) (tile.cellWidth / stepLon);
                            resY = (int) (tile.cellHeight / stepLat);
                            resolutionY = Aplicacion.instance.settings.reliefMapResolution;
                            if (resX < resolutionY) {
                                resX = resolutionY;
                            }
                            bitmapHeight = resX;
                            // Block width becomes the larger of the pixels per cell along columns
                            // and the setting.
                            resolutionY = resY < resolutionY ? resolutionY : resY;
                            try {
                                // If the open fails raf stays null, so the blocks are filled as no
                                // data until a different tile is found.
                                raf = new RandomAccessFile(tile.dataFile.getAbsolutePath(), "r");
                            } catch (Exception e) {
                                raf = null;
                            }

                            // With d the ground distance of one cell along the columns, valueX and
                            // valueY become the neighbour differences times d/2 and the vertical
                            // component becomes -d², which is the normal for central differences
                            // over two cells scaled by d²; the same d is used for both axes.
                            cellHeightOrig = (float) GeoMath.distance(maxLon, minLat, maxLon, minLat + tile.cellHeight);
                            cellWidthOrig = cellHeightOrig / 2;
                            cellHeightOrig = -cellHeightOrig * cellHeightOrig;
                        } else {
                            raf = null;
                        }
                    }
                    if (raf == null) {
                        // -1 is 0xFFFFFFFF, opaque white. Math.min keeps the fill inside the
                        // buffer: with bitmapSize 256, a block width of 5 and bmpFilledX 255, only
                        // indices 255 and 256 are filled.
                        Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), -1); //No elevation data available
                        bmpFilledX += resolutionY;
                    } else {
                        try {
                            // resX counts rows down from maxX and resY counts columns up from
                            // minY; samples are stored row by row, so with 2 bytes per sample,
                            // 1201 columns, resX 3 and resY 10 the offset is 7206 + 20 = 7226.
                            resX = (int) ((tile.maxX - longitude) / tile.cellWidth);
                            resY = (int) ((latitude - tile.minY) / tile.cellHeight);
                            offset = tile.bytesPerSample * tile.columns * resX + tile.bytesPerSample * resY;
                            // The four reads take the column neighbours (resY+1, resY-1) and the
                            // row neighbours (resX+1, resX-1). At resY == 0 or resY >= columns - 1,
                            // and likewise for resX against 0 and rows - 1, the guard falls back to
                            // the centre offset, so that side's difference becomes one-sided.
                            raf.seek(resY < tile.columns - 1 ? tile.bytesPerSample + offset : offset);
                            float nextColumnSample = tile.reader.readSample(raf); // Next column

                            raf.seek(resY > 0 ? offset - tile.bytesPerSample : offset);
                            float previousColumnSample = tile.reader.readSample(raf); // Previous column

                            raf.seek(resX < tile.rows - 1 ? tile.bytesPerSample * ((resX + 1) * tile.columns) + tile.bytesPerSample * resY : offset);
                            int nextRowSample = tile.reader.readSample(raf); // Next row

                            raf.seek(resX > 0 ? tile.bytesPerSample * ((resX - 1) * tile.columns) + tile.bytesPerSample * resY : offset);
                            int previousRowSample = tile.reader.readSample(raf); // Previous row

                            // A no-data neighbour on either side makes that axis's difference
                            // zero, so the shade treats the terrain as flat along that axis.
                            if (nextColumnSample <= -9999.0f || previousColumnSample <= -9999.0f) {
                                nextColumnSample = previousColumnSample;
                            }
                            if (previousRowSample <= -9999 || nextRowSample <= -9999) {
                                previousRowSample = nextRowSample;
                            }
                            float valueX = (nextColumnSample - previousColumnSample) * cellWidthOrig;
                            float valueY = (previousRowSample - nextRowSample) * cellWidthOrig;

                            // Length of the unnormalised surface normal built from the two
                            // differences and the fixed vertical component.
                            float normalLength = (float) Math.sqrt(valueX * valueX + valueY * valueY + cellHeightOrig * cellHeightOrig);
                            // cosine is the dot product of the light vector with the unit normal.
                            float cosine = (valueX * lightX + valueY * lightY + lightZ * cellHeightOrig) / normalLength;

                            // Maps the cosine from -1..1 to 0..1; squaring and scaling gives greys
                            // from 64 to 255, for example a cosine of 0 gives 0.5, then 0.25 × 191
                            // = 47.75, truncated to 47, plus 64 = 111.
                            cosine = (cosine + 1.0f) / 2.0f;
                            int val = (int) (cosine * cosine * 191.0f) + 64;

                            Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), Color.rgb(val, val, val));

                            hasAlpha = true;
                            bmpFilledX += resolutionY;
                        } catch (Exception e) {
                            // A seek or read failure, such as an offset beyond the file, fills the
                            // block as no data.
                            Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), -1); //Elevation calculations failed
                            bmpFilledX += resolutionY;
                        }
                    }
                } else {
                    // The row is complete: the buffer is copied into as many bitmap rows as the
                    // block height, clipped at the bottom edge, and the walk moves to the next
                    // band.
                    for (int bmPos = 0; bmPos < bitmapHeight; bmPos++) {
                        if (bmpFilledY + bmPos < bitmapSize) {
                            bitmap.setPixels(pixelColours, 0, bitmapSize, 0, bmpFilledY + bmPos, bitmapSize, 1);
                        }
                    }
                    break;
                }
            }
        }
        closeFile(raf);
        // When blocks are wider than one pixel, the bitmap is shrunk with nearest-neighbour
        // sampling to bitmapSize / resolutionY and enlarged again with filtering, softening block
        // edges; 256 / 4 gives a 64-pixel step. resolutionY holds the value from the last tile
        // found.
        if (resolutionY > 1) {
            int adjustedResX = bitmapSize / resolutionY;
            if (adjustedResX < 1) adjustedResX = 1;
            Bitmap reduced = Bitmap.createScaledBitmap(bitmap, adjustedResX, adjustedResX, false);
            bitmap = Bitmap.createScaledBitmap(reduced, bitmapSize, bitmapSize, true);
        }
        if (hasAlpha) {
            // All steps done and succeeded
            return bitmap;
        }
        return null;
    }

    /**
     * Walks the bitmap in the same blocks as renderHillshadeBitmap, but colours each block by the
     * squared steepness measured from the four neighbours of its DEM cell.
     */
    public Bitmap renderSlopeBitmap(final int bitmapSize, final double minLon,
                                             final double maxLon, final double minLat, final double maxLat) {
        boolean hasAlpha = false;
        final int[] pixelColours = new int[bitmapSize + 1];
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565);
        double stepLon = (maxLon - minLon) / bitmapSize;
        double stepLat = (maxLat - minLat) / bitmapSize;
        int resolutionY = Aplicacion.instance.settings.reliefMapResolution;
        int bitmapHeight = resolutionY;
        RandomAccessFile raf = null;

        DemTile tile = null;
        double latitude;
        double longitude;
        int resX;
        int resY;
        long offset;
        float cellHeightOrig = 0.0f;
        float cellWidthOrig = 0.0f;
        for (int bmpFilledY = 0; bmpFilledY < bitmapSize; bmpFilledY += bitmapHeight) {
            int bmpFilledX = 0;
            while (true) {
                if (bmpFilledX < bitmapSize) {
                    longitude = maxLon - bmpFilledY * stepLon;
                    latitude = minLat + bmpFilledX * stepLat;

                    if (tile == null || tile.maxX < longitude || tile.minX > longitude || tile.maxY < latitude || tile.minY > latitude) {
                        // Current tile unsuitable -> find next tile
                        closeFile(raf);
                        synchronized (tiles) {
                            tile = null;
                            for (DemTile t : tiles) {
                                if (t.maxX >= longitude && t.minX <= longitude && t.maxY >= latitude && t.minY <= latitude) {
                                    tile = t;
                                    break;
                                }
                            }
                        }
                        if (tile != null) {
                            // New tile found
                            resX = (int) (tile.cellWidth / stepLon);
                            resY = (int) (tile.cellHeight / stepLat);
                            resolutionY = Aplicacion.instance.settings.reliefMapResolution;
                            if (resX < resolutionY) {
                                resX = resolutionY;
                            }
                            bitmapHeight = resX;
                            resolutionY = resY < resolutionY ? resolutionY : resY;
                            try {
                                raf = new RandomAccessFile(tile.dataFile.getAbsolutePath(), "r");
                            } catch (Exception e) {
                                raf = null;
                            }
                            // Each factor is twice the ground distance of one cell step along its
                            // axis, the span covered by a central difference.
                            cellHeightOrig = (float) GeoMath.distance(maxLon, minLat, maxLon, minLat + tile.cellHeight) * 2;
                            cellWidthOrig = (float) GeoMath.distance(maxLon, minLat, maxLon + tile.cellWidth, minLat) * 2;
                        } else {
                            raf = null;
                        }
                    }
                    if (raf == null) {
                        Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), -1); //No elevation data available
                        bmpFilledX += resolutionY;
                    } else {
                        try {
                            resX = (int) ((tile.maxX - longitude) / tile.cellWidth);
                            resY = (int) ((latitude - tile.minY) / tile.cellHeight);
                            offset = tile.bytesPerSample * tile.columns * resX + tile.bytesPerSample * resY;
                            raf.seek(resY < tile.columns - 1 ? tile.bytesPerSample + offset : offset);
                            float nextColumnSample = tile.reader.readSample(raf); // Next column

                            raf.seek(resY > 0 ? offset - tile.bytesPerSample : offset);
                            float previousColumnSample = tile.reader.readSample(raf); // Previous column

                            raf.seek(resX < tile.rows - 1 ? tile.bytesPerSample * ((resX + 1) * tile.columns) + tile.bytesPerSample * resY : offset);
                            int nextRowSample = tile.reader.readSample(raf); // Next row

                            raf.seek(resX > 0 ? tile.bytesPerSample * ((resX - 1) * tile.columns) + tile.bytesPerSample * resY : offset);
                            int previousRowSample = tile.reader.readSample(raf); // Previous row

                            if (nextColumnSample <= -9999.0f || previousColumnSample <= -9999.0f) {
                                nextColumnSample = previousColumnSample;
                            }
                            if (previousRowSample <= -9999 || nextRowSample <= -9999) {
                                previousRowSample = nextRowSample;
                            }
                            // Rise over run along each axis: the column difference is divided by
                            // the span along the columns and the row difference by the span along
                            // the rows.
                            float valueX = (nextColumnSample - previousColumnSample) / cellHeightOrig;
                            float valueY = (previousRowSample - nextRowSample) / cellWidthOrig;

                            // The squared gradient magnitude, so the thresholds below are squared
                            // values; valueX 0.3 and valueY 0.4 give 0.25, which lands in the
                            // 0xff00ff00 band.
                            float slope = valueX * valueX + valueY * valueY;
                            int colour;
                            if (slope < 0.0310912f) {
                                colour = 0xffffffff;
                            } else if (slope < 1.0f / 3.0f) {
                                colour=0xff00ff00;
                            } else if (slope < 0.4902906f) {
                                colour = 0xfff0e100;
                            } else if (slope < 0.7040882f) {
                                colour = 0xffff9b00;
                            } else if (slope < 0.8695844f || slope < 1.0f) {
                                colour = 0xffff26ff;
                            } else if (slope < 1.4202766) {
                                colour = 0xffa719ff;
                            } else if (slope < 2.0396067) {
                                colour= 0xff6e00ff;
                            } else {
                                colour = 0xff0000ff;
                            }
                            Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), colour);

                            hasAlpha = true;
                            bmpFilledX += resolutionY;
                        } catch (Exception e) {
                            Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), -1); //Elevation calculations failed
                            bmpFilledX += resolutionY;
                        }
                    }
                } else {
                    for (int bmPos = 0; bmPos < bitmapHeight; bmPos++) {
                        if (bmpFilledY + bmPos < bitmapSize) {
                            bitmap.setPixels(pixelColours, 0, bitmapSize, 0, bmpFilledY + bmPos, bitmapSize, 1);
                        }
                    }
                    break;
                }
            }
        }
        closeFile(raf);
        if (resolutionY > 1) {
            int adjustedResX = bitmapSize / resolutionY;
            if (adjustedResX < 1) adjustedResX = 1;
            Bitmap reduced = Bitmap.createScaledBitmap(bitmap, adjustedResX, adjustedResX, false);
            bitmap = Bitmap.createScaledBitmap(reduced, bitmapSize, bitmapSize, true);
        }
        if (hasAlpha) {
            // All steps done and succeeded
            return bitmap;
        }
        return null;
    }

    /**
     * Walks the bitmap in the same blocks as the other renderers but reads only the block's own
     * cell and colours it from the inherited palette by elevation.
     */
    public Bitmap renderPaletteBitmap(final int bitmapSize, final double minLon,
                                             final double maxLon, final double minLat, final double maxLat) {
        if (ShadedTileBase.palette == null) {
            ShadedTileBase.buildPalette();
        }
        boolean hasAlpha = false;
        final int[] pixelColours = new int[bitmapSize + 1];
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565);
        double stepLon = (maxLon - minLon) / bitmapSize;
        double stepLat = (maxLat - minLat) / bitmapSize;
        int resolutionY = Aplicacion.instance.settings.reliefMapResolution;
        int bitmapHeight = resolutionY;
        RandomAccessFile raf = null;

        DemTile tile = null;
        double latitude;
        double longitude;
        int resX;
        int resY;
        long offset;
        for (int bmpFilledY = 0; bmpFilledY < bitmapSize; bmpFilledY += bitmapHeight) {
            int bmpFilledX = 0;
            while (true) {
                if (bmpFilledX < bitmapSize) {
                    longitude = maxLon - bmpFilledY * stepLon;
                    latitude = minLat + bmpFilledX * stepLat;

                    if (tile == null || tile.maxX < longitude || tile.minX > longitude || tile.maxY < latitude || tile.minY > latitude) {
                        // Current tile unsuitable -> find next tile
                        closeFile(raf);
                        synchronized (tiles) {
                            tile = null;
                            for (DemTile t : tiles) {
                                if (t.maxX >= longitude && t.minX <= longitude && t.maxY >= latitude && t.minY <= latitude) {
                                    tile = t;
                                    break;
                                }
                            }
                        }
                        if (tile != null) {
                            // New tile found
                            resX = (int) (tile.cellWidth / stepLon);
                            resY = (int) (tile.cellHeight / stepLat);
                            resolutionY = Aplicacion.instance.settings.reliefMapResolution;
                            if (resX < resolutionY) {
                                resX = resolutionY;
                            }
                            bitmapHeight = resX;
                            resolutionY = resY < resolutionY ? resolutionY : resY;
                            try {
                                raf = new RandomAccessFile(tile.dataFile, "r");
                            } catch (Exception e) {
                                raf = null;
                            }
                        } else {
                            raf = null;
                        }
                    }
                    if (raf == null) {
                        Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), -1); //No elevation data available
                        bmpFilledX += resolutionY;
                    } else {
                        int val = 0;
                        try {
                            resX = (int) ((tile.maxX - longitude) / tile.cellWidth);
                            resY = (int) ((latitude - tile.minY) / tile.cellHeight);
                            offset = tile.bytesPerSample * tile.columns * resX + tile.bytesPerSample * resY;
                            // Only the centre sample is needed here, so no neighbour reads follow.
                            raf.seek(offset);
                            int sample = tile.reader.readSample(raf);
                            // Integer scaling into the palette: with 256 entries,
                            // maxReliefAltitude 4000 and a sample of 1000 the index is 64.
                            // Negative and no-data samples clamp to 0, samples above the maximum
                            // clamp to the last entry, and a maximum of 0 throws
                            // ArithmeticException, which fills the block as no data.
                            val = sample * ShadedTileBase.palette.length / Aplicacion.instance.settings.maxReliefAltitude;
                            if (val < 0) val = 0;
                            if (val >= ShadedTileBase.palette.length)
                                val = ShadedTileBase.palette.length - 1;

                            Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), ShadedTileBase.palette[val]);

                            hasAlpha = true;
                            bmpFilledX += resolutionY;
                        } catch (Exception e) {
                            Arrays.fill(pixelColours, bmpFilledX, Math.min(bmpFilledX + resolutionY, pixelColours.length), -1); //Elevation calculations failed
                            bmpFilledX += resolutionY;
                        }
                    }
                } else {
                    for (int bmPos = 0; bmPos < bitmapHeight; bmPos++) {
                        if (bmpFilledY + bmPos < bitmapSize) {
                            bitmap.setPixels(pixelColours, 0, bitmapSize, 0, bmpFilledY + bmPos, bitmapSize, 1);
                        }
                    }
                    break;
                }
            }
        }
        if (resolutionY > 1) {
            int adjustedResX = bitmapSize / resolutionY;
            if (adjustedResX < 1) adjustedResX = 1;
            Bitmap reduced = Bitmap.createScaledBitmap(bitmap, adjustedResX, adjustedResX, false);
            bitmap = Bitmap.createScaledBitmap(reduced, bitmapSize, bitmapSize, true);
        }
        closeFile(raf);
        if (hasAlpha) {
            // All steps done and succeeded
            return bitmap;
        }
        return null;
    }

    /**
     * Keeps the open file while the point stays inside currentTile; otherwise it closes the file
     * and searches again. If opening fails, currentTile is set but file stays null, which is
     * why callers check file.
     */
    public final void updateCurrentTile(double longitude, double latitude) {
        // Bounds are inclusive on every side, so a point on an edge shared with the next tile
        // stays with the current one.
        if (currentTile == null || currentTile.maxX < longitude || currentTile.minX > longitude || currentTile.maxY < latitude || currentTile.minY > latitude) {
            // Current tile unsuitable: close it and find the tile containing the point
            closeFile(file);
            // Cleared before the search so that a failed open below leaves it null, which callers
            // test.
            file = null;
            synchronized (tiles) {
                currentTile = null;
                for (DemTile t : tiles) {
                    if (t.maxX >= longitude && t.minX <= longitude && t.maxY >= latitude && t.minY <= latitude) {
                        currentTile = t;
                        break;
                    }
                }
            }
            if (currentTile != null) {
                // New tile found
                try {
                    file = new RandomAccessFile(currentTile.dataFile, "r");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Requires currentTile and file to be non-null.
     */
    public final float interpolateElevation(double longitude, double latitude) throws IOException {
        // Same row and column indexing as the renderers, giving the cell whose corner lies toward
        // maxX and minY.
        int resX = (int) ((currentTile.maxX - longitude) / currentTile.cellWidth);
        int resY = (int) ((latitude - currentTile.minY) / currentTile.cellHeight);
        long current = currentTile.bytesPerSample * currentTile.columns * resX + currentTile.bytesPerSample * resY;
        file.seek(current);
        float topLeft = currentTile.reader.readSample(file);

        // With interpolation turned off, or when the corner holds no data, the nearest-cell sample
        // is returned as is.
        if (!ShadedTileBase.app.settings.reliefInterpolation || topLeft <= -9999.0f) // Bilinear interpolation disabled or no data
            return topLeft;
        // Fractions of the way across the cell: minY 7.0, cellHeight 0.5 and latitude 7.25 give
        // resY 0 and fractionY 0.5.
        double fractionY = latitude - currentTile.minY;
        fractionY = (fractionY - resY * currentTile.cellHeight) / currentTile.cellHeight;
        double fractionX = currentTile.maxX - longitude;
        fractionX = (fractionX - resX * currentTile.cellWidth) / currentTile.cellWidth;
        // The next sample along the row, falling back to the current cell at the last column.
        long bottomLeftOffset = (resY < currentTile.columns - 1) ? current + currentTile.bytesPerSample : current;
        file.seek(bottomLeftOffset);
        int bottomLeft = currentTile.reader.readSample(file);
        // Any no-data neighbour stops interpolation and returns the corner sample unchanged.
        if (bottomLeft <= -9999.0f)
            return topLeft;
        // The same column in the next row, falling back to the current cell at the last row.
        long bottomRightOffset = (resX < currentTile.rows - 1) ? currentTile.bytesPerSample * ((resX + 1) * currentTile.columns) + currentTile.bytesPerSample * resY : current;
        file.seek(bottomRightOffset);
        int bottomRight = currentTile.reader.readSample(file);
        if (bottomRight <= -9999.0f)
            return topLeft;
        // The diagonal neighbour, one sample after the next-row sample unless at the last column.
        long topRightOffset = (resY < currentTile.columns - 1) ? bottomRightOffset + currentTile.bytesPerSample : bottomRightOffset;
        file.seek(topRightOffset);
        int topRight = currentTile.reader.readSample(file);
        if (topRight <= -9999.0)
            return topLeft;

        // Blends along the columns in both rows, then between the rows, truncating each stage to a
        // whole number: 100 and 200 at fractionY 0.5 give 150, 300 and 400 give 350, and fractionX
        // 0.25 gives 150 × 0.75 + 350 × 0.25 = 200.
        double topMid = (int) (topLeft * (1.0d - fractionY) + bottomLeft * fractionY);
        double bottomMid = (int) (bottomRight * (1.0d - fractionY) + topRight * fractionY);
        double mid = (int) (topMid * (1.0d - fractionX) + bottomMid * fractionX);
        return (float) mid;
    }
}
