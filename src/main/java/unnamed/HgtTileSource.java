/*
 * Turns one-degree HGT elevation grids into square map tiles and point elevations. Every renderer
 * walks the tile from its north-west corner in pixel steps and works out which degree cell the
 * current latitude and longitude fall in. It reopens that cell's file only when the cell changes,
 * and refills a small reusable byte window around the samples it needs before computing a grey
 * shade, a squared slope or a palette color. renderHillshade and renderSlope use the
 * reliefInterpolation setting to choose between the interpolated and block renderers. Point
 * queries go through openTile, which caches one open file in shared fields, while the public query
 * methods hold the instance lock. Renderers return null when not a single read succeeded, so a
 * tile with no elevation data yields no bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Renders hillshade, slope and elevation-palette bitmaps, and answers point elevation queries,
 * from HGT files read from settings.dirDem. Each file covers one whole-degree cell and is named
 * after its south-west corner. Samples are big-endian signed 16-bit values, stored row by row from
 * the north edge, on a square grid of gridSize + 1 samples per side.
 */
public class HgtTileSource extends ShadedTileBase {

    /**
     * Bytes per sample. A file holding N by N samples is N * N * 2 bytes long, which is how every
     * method works out the grid size from the file length.
     */
    static final int SAMPLE_SIZE = 2;
    /**
     * Samples at or below this value count as voids, such as the -32768 that bytes 0x80 0x00
     * decode to. getElevation also returns this value when it could not read one.
     */
    static final float NODATA = -9999.0F;

    public int tileLon;
    /**
     * Arc seconds between neighbouring samples, 3600 / gridSize; for a file 1201 samples wide this
     * is 3.
     */
    public int arcSecPerSample;
    /**
     * Sample intervals per row of the open file, one less than the samples per row; openTile sets
     * it together with arcSecPerSample.
     */
    public int gridSize;
    /**
     * Cell latitude of the cached file. Starting at Integer.MAX_VALUE makes the first openTile
     * call see a different cell and open a file.
     */
    public int tileLat = Integer.MAX_VALUE;

    /**
     * Makes the inherited file field hold the HGT file of cell (fileLat, fileLon), or null when
     * that file is absent, and keeps whatever is open when the cell has not changed. The
     * hemisphere letters come from the signs of lat and lon, and the digits from the absolute cell
     * numbers, so lat -0.5 and lon 7.8 with cell (-1, 7) give S01E007.HGT.
     */
    public final void openTile(double lat, double lon, int fileLat, int fileLon) {
        if (fileLat != tileLat || fileLon != tileLon) {
            // to make sure the last file handle gets closed if needed
            closeFile(file);
            file = null;
            String hgtFileName = String.format("%c%02d%c%03d.HGT", lat >= 0 ? 'N' : 'S', Math.abs(fileLat),
                    lon >= 0 ? 'E' : 'W', Math.abs(fileLon));
            File hgtFile = new File(Aplicacion.instance.settings.dirDem, hgtFileName);
            // The cell is recorded before the existence check. A cell with no file is therefore
            // remembered as well, and later queries in it return at once without another lookup.
            tileLat = fileLat;
            tileLon = fileLon;
            if (hgtFile.exists()) {
                try {
                    file = new RandomAccessFile(hgtFile, "r");
                    // Samples per side is the square root of length / 2. A 2,884,802-byte file
                    // gives sqrt(1,442,401) = 1201 samples, so gridSize is 1200 and
                    // arcSecPerSample becomes 3.
                    gridSize = (int) Math.sqrt(hgtFile.length() / SAMPLE_SIZE) - 1;
                    arcSecPerSample = 3600 / gridSize;
                } catch (FileNotFoundException e) {
                }
            }
        }
    }

    /**
     * Draws a width-by-width grey hillshade. It computes a shade at grid points spaced stepX by
     * stepY pixels, interpolating elevation bilinearly inside each sample cell, and fills the
     * rectangles between neighbouring grid points with fillGradient. lat and latMax are the south
     * and north edges, and lng and lngMax the west and east edges, in degrees.
     */
    public final Bitmap renderHillshadeInterp(int width, double lat, double latMax, double lng, double lngMax) {
        if (palette == null) buildPalette();
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
        // The walk starts at the north-west corner, so the first cell comes from latMax and lng.
        // The minus one turns truncation into rounding down for negative values, so -0.5 becomes
        // cell -1.
        int fileLat = (int) latMax - (latMax >= 0 ? 0 : 1);
        int fileLon = (int) lng - (lng >= 0 ? 0 : 1);
        byte[] fileBuffer = new byte[0];
        // Degrees per pixel in each direction; multiplying it by a step count moves the cursors
        // curLat and curLng.
        double latStepPx = (latMax - lat) / width;
        double lonStepPx = (lngMax - lng) / width;

        // buffc keeps one shade per sampled column of the previous grid row. width / stepX + 2
        // leaves room for the shortened last column.
        int stepX = Aplicacion.instance.settings.reliefMapResolution;
        int[] buffc = new int[width / stepX + 2];
        int stepY = stepX;
        // Byte range of the file currently held in fileBuffer, as absolute file offsets.
        long sampleBufferStart = 0, sampleBufferEnd = 0;
        double curLat = latMax;
        double iFileWellsPerD = 0;
        RandomAccessFile sampleFile = null;
        boolean dataRead = false;
        int rowStep = stepY;
        int wellsX0 = 0;
        int y = 0;
        float d_EW = 0, d_NS = 0;
        int prevColor = 0;
        // Cell of the currently open file; MAX_VALUE forces the first point to open one.
        int fileLatIndex = Integer.MAX_VALUE, fileLonIndex = Integer.MAX_VALUE;

        while (y < width) {
            int colStep = stepX;
            double curLng = lng;
            int col = 0;
            int x = 0;
            while (x < width) {
                // A file is reopened only when the cell under the cursor differs from the open
                // one; within one cell every point reuses the open file and the buffered window.
                if (fileLat != fileLatIndex || fileLon != fileLonIndex) {
                    closeFile(sampleFile);
                    String hgtFileName = String.format("%c%02d%c%03d.HGT", curLat >= 0 ? 'N' : 'S', Math.abs(fileLat),
                            curLng >= 0 ? 'E' : 'W', Math.abs(fileLon));
                    File hgtFile = new File(Aplicacion.instance.settings.dirDem, hgtFileName);
                    long fileLength;
                    // Files of 15 bytes or fewer are ignored, which leaves sampleFile null so that
                    // points in that cell are skipped.
                    if (hgtFile.exists() && (fileLength = hgtFile.length()) > 15L) {
                        sampleFile = null;
                        try {
                            sampleFile = new RandomAccessFile(hgtFile, "r");
                        } catch (FileNotFoundException e) {}
                        if (sampleFile != null) {
                            // Sample intervals per degree, for example 1200 for a 2,884,802-byte
                            // file; it turns degree offsets into fractional sample positions.
                            iFileWellsPerD = Math.sqrt(fileLength / SAMPLE_SIZE) - 1.0;
                            wellsX0 = (int) iFileWellsPerD;
                            // The window is wellsX0 * 8 bytes, just under four rows of (wellsX0 +
                            // 1) * 2 bytes, which leaves room for the two rows each point reads.
                            // It is reallocated only when the grid size changes.
                            if (fileBuffer.length != wellsX0 * 8) fileBuffer = new byte[wellsX0 * 8];
                            // Steps are tuned only once, when the top-left point opens its file.
                            // If that cell has no file, the step from the setting is kept for the
                            // whole tile.
                            if (x + y == 0) {
                                // select the sampling steps for this hgt
                                int wanted = (int) (1.0 / (lonStepPx * iFileWellsPerD));
                                if (wanted > stepX) stepX = wanted;
                                if (stepX >= 16) stepX = 16;
                                else if (stepX >= 8) stepX = 8;
                                else if (stepX > 4) stepX = 4;
                                wanted = (int) (1.0 / (latStepPx * iFileWellsPerD));
                                if (wanted > stepY) stepY = wanted;
                                if (stepY >= 16) stepY = 16;
                                else if (stepY >= 8) stepY = 8;
                                else if (stepY > 4) stepY = 4;
                                // buffc is resized for the new column count, and rowStep and
                                // colStep follow the new steps so the first row and column advance
                                // by them.
                                buffc = new int[width / stepX + 2];
                                rowStep = stepY;
                                colStep = stepX;
                            }
                            // compute X and Y scale
                            double wellSize = 1.0 / wellsX0;
                            // Ground distance of one sample interval east-west and north-south,
                            // both measured at the tile's north-west corner rather than at each
                            // point; computeShade uses them as its x and y scales.
                            d_EW = (float) GeoMath.distance(latMax, lng, latMax, lng + wellSize);
                            d_NS = (float) GeoMath.distance(latMax, lng, latMax + wellSize, lng);
                        }
                    } else {
                        sampleFile = null;
                    }
                    fileLonIndex = fileLon;
                    fileLatIndex = fileLat;
                    sampleBufferEnd = -1L; // reset buffer
                }
                sample:
                if (sampleFile != null) {
                    // location inside the file
                    float fileRy1 = (float) ((fileLat + 1 - curLat) * iFileWellsPerD);
                    // Fractional sample position inside the cell: rows count southward from
                    // fileLat + 1 and columns eastward from fileLon. At 46.25 N in cell 46 with
                    // 1200 intervals, fileRy1 = 0.75 * 1200 = 900.
                    float fileRx1 = (float) ((curLng - fileLon) * iFileWellsPerD);
                    int y1 = (int) fileRy1;
                    int x1 = (int) fileRx1;

                    int fc = wellsX0 + 1; // wells per line
                    int colOffset = x1 * 2;

                    // Byte offsets of the four samples: fileLoc1 at (y1, x1), fileLoc2 one sample
                    // east, fileLoc3 one row north and fileLoc4 to the north-east. On the east
                    // column or the top row the neighbour falls back to the same sample. With 1201
                    // samples per row, y1 = 10 and x1 = 5 give 24030, 24032, 21628 and 21630.
                    long fileLoc1 = y1 * 2 * fc + colOffset;
                    long fileLoc2 = x1 < wellsX0 ? fileLoc1 + 2L : fileLoc1;
                    long fileLoc3 = y1 > 0 ? (y1 - 1) * 2 * fc + colOffset : fileLoc1;
                    long fileLoc4 = x1 < wellsX0 ? fileLoc3 + 2L : fileLoc3;
                    // The window is refilled when the northern row starts before it, or when the
                    // second byte of the southern row's east sample lies at or past its end. The
                    // new start is fileLoc3 rounded down to a multiple of wellsX0 bytes, and the
                    // end becomes that start plus the number of bytes actually read.
                    if (fileLoc3 < sampleBufferStart || fileLoc2 + 1L >= sampleBufferEnd) {
                        long chunk = wellsX0;
                        try {
                            sampleBufferStart = fileLoc3 / chunk * chunk;
                            sampleBufferEnd = chunk * 4L + sampleBufferStart;
                            sampleFile.seek(sampleBufferStart);
                            sampleBufferEnd = sampleFile.read(fileBuffer) + sampleBufferStart;
                            // Records that at least one read succeeded; without it the method
                            // returns null.
                            dataRead = true;
                        } catch (Exception e) {
                            // A failed seek or read skips this point, so nothing is drawn for it.
                            break sample;
                        }
                    }
                    // The absolute offsets become indices into fileBuffer.
                    fileLoc1 = fileLoc1 - sampleBufferStart;
                    fileLoc2 = fileLoc2 - sampleBufferStart;
                    fileLoc3 = fileLoc3 - sampleBufferStart;
                    fileLoc4 = fileLoc4 - sampleBufferStart;
                    try {
                        // Big-endian signed 16-bit decode: the signed high byte shifted left, ORed
                        // with the unsigned low byte, so bytes 0x01 0x2C give 300.
                        float Q11 = fileBuffer[(int) fileLoc1] << 8 | fileBuffer[(int) (fileLoc1 + 1L)] & 0xff;
                        float Q21 = fileBuffer[(int) fileLoc2] << 8 | fileBuffer[(int) (fileLoc2 + 1L)] & 0xff;
                        float Q22 = fileBuffer[(int) fileLoc4] << 8 | fileBuffer[(int) (fileLoc4 + 1L)] & 0xff;
                        float Q12 = fileBuffer[(int) fileLoc3] << 8 | fileBuffer[(int) (fileLoc3 + 1L)] & 0xff;
                        // check for nodata
                        if (Q11 <= NODATA || Q21 <= NODATA || Q22 <= NODATA || Q12 <= NODATA) Q21 = Q12 = Q22 = Q11;

                        // By this point a void in any corner has made all four values equal Q11,
                        // so a void cell shades as flat ground. Q12 is the northern sample and Q21
                        // the eastern, which matches computeShade's parameter order, and the two
                        // fractions are the point's offset inside the sample cell.
                        int color = computeShade(Q11, Q12, Q21, Q22, fileRx1 - x1, fileRy1 - y1, d_EW, d_NS);

                        // With both steps at 1, every point is its own pixel. Otherwise the first
                        // grid row only fills buffc. Each later point closes the rectangle whose
                        // corners are buffc[col - 1] (north-west), prevColor (south-west),
                        // buffc[col] (north-east) and color (south-east).
                        if (stepX + stepY == 2) {
                            bitmap.setPixel(x, y, Color.rgb(color, color, color));
                        } else if (y == 0) {
                            buffc[col] = color;
                        } else {
                            if (x > 0) {
                                fillGradient(bitmap, x - colStep, y - rowStep, x, y, buffc[col - 1], prevColor, buffc[col], color);
                                // buffc[col - 1] is no longer needed as a northern corner, so it
                                // takes this row's value for the next row. buffc[col] stays,
                                // because the next rectangle still uses it.
                                buffc[col - 1] = prevColor;
                            }
                            prevColor = color;
                        }
                    } catch (Exception e) {
                    }
                }

                // At the last column the row's final value is stored here, since the shift into
                // buffc only ever covers the column before the current one.
                if (x == width - 1) {
                    if (y > 0 && buffc.length > col) buffc[col] = prevColor;
                    break;
                }
                // With width 256 and stepX 16, x runs 0, 16, ..., 240 and then takes a 15-pixel
                // step to 255. The right edge is therefore always sampled, and colStep gives
                // fillGradient the real rectangle width.
                int nextX = x + stepX;
                if (nextX >= width) {
                    // shorten the last step so it ends on the last pixel
                    colStep = stepX - nextX + width - 1;
                    nextX = width - 1;
                }
                // The longitude cursor advances by the step actually taken, and the cell is
                // recomputed from it, so crossing a degree line switches files on the next point.
                curLng = curLng + colStep * lonStepPx;
                fileLon = (int) curLng - (curLng >= 0 ? 0 : 1);
                col++;
                x = nextX;
            }

            // Rows advance the same way: after the last full step, a shortened rowStep lands on
            // width - 1, and the loop ends once that row is done.
            if (y == width - 1) break;
            y += stepY;
            if (y >= width) {
                rowStep = stepY - y + width - 1;
                y = width - 1;
            }
            // Each new row starts again at the west edge, in the cell that contains lng.
            fileLon = (int) lng - (lng >= 0 ? 0 : 1);
            curLat = curLat - rowStep * latStepPx;
            fileLat = (int) curLat - (curLat >= 0 ? 0 : 1);
        }
        // The last open file is released before returning. The bitmap is returned only if some
        // read succeeded, otherwise null.
        closeFile(sampleFile);
        if (dataRead) return bitmap;
        return null;
    }

    /**
     * Uses the same walk, file handling, buffered window and step tuning as renderHillshadeInterp,
     * but each grid point yields a squared slope value. Values, not colors, are kept in buffc and
     * interpolated by fillFloatGradient, and each pixel is then mapped through colorForValue, so
     * the output keeps the discrete slope colors instead of blending them.
     */
    public final Bitmap renderSlopeInterp(int width, double lat, double latMax, double lng, double lngMax) {
        if (palette == null) buildPalette();
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
        int fileLat = (int) latMax - (latMax >= 0 ? 0 : 1);
        int fileLon = (int) lng - (lng >= 0 ? 0 : 1);
        byte[] fileBuffer = new byte[0];
        double latStepPx = (latMax - lat) / width;
        double lonStepPx = (lngMax - lng) / width;

        int stepX = Aplicacion.instance.settings.reliefMapResolution;
        float[] buffc = new float[width / stepX + 2];
        int stepY = stepX;
        long sampleBufferStart = 0, sampleBufferEnd = 0;
        double curLat = latMax;
        double iFileWellsPerD = 0;
        RandomAccessFile sampleFile = null;
        boolean dataRead = false;
        int rowStep = stepY;
        int fileLatIndex = Integer.MAX_VALUE;
        int y = 0;
        int fileLonIndex = Integer.MAX_VALUE;
        int wellsX0 = 0;
        float d_EW = 0, d_NS = 0;
        float prevValue = 0;

        while (y < width) {
            int colStep = stepX;
            double curLng = lng;
            int col = 0;
            int x = 0;
            while (x < width) {
                if (fileLat != fileLatIndex || fileLon != fileLonIndex) {
                    closeFile(sampleFile);
                    String hgtFileName = String.format("%c%02d%c%03d.HGT", curLat >= 0 ? 'N' : 'S', Math.abs(fileLat),
                            curLng >= 0 ? 'E' : 'W', Math.abs(fileLon));
                    File hgtFile = new File(Aplicacion.instance.settings.dirDem, hgtFileName);
                    long fileLength;
                    if (hgtFile.exists() && (fileLength = hgtFile.length()) > 15L) {
                        sampleFile = null;
                        try {
                            sampleFile = new RandomAccessFile(hgtFile, "r");
                        } catch (FileNotFoundException e) {}
                        if (sampleFile != null) {
                            iFileWellsPerD = Math.sqrt(fileLength / SAMPLE_SIZE) - 1.0;
                            wellsX0 = (int) iFileWellsPerD;
                            if (fileBuffer.length != wellsX0 * 8) fileBuffer = new byte[wellsX0 * 8];
                            if (x + y == 0) {
                                // select the sampling steps for this hgt
                                int wanted = (int) (1.0 / (lonStepPx * iFileWellsPerD));
                                if (wanted > stepX) stepX = wanted;
                                if (stepX >= 16) stepX = 16;
                                else if (stepX >= 8) stepX = 8;
                                else if (stepX > 4) stepX = 4;
                                wanted = (int) (1.0 / (latStepPx * iFileWellsPerD));
                                if (wanted > stepY) stepY = wanted;
                                if (stepY >= 16) stepY = 16;
                                else if (stepY >= 8) stepY = 8;
                                else if (stepY > 4) stepY = 4;
                                buffc = new float[width / stepX + 2];
                                rowStep = stepY;
                                colStep = stepX;
                            }
                            // compute X and Y scale
                            double wellSize = 1.0 / wellsX0;
                            // These distances divide the elevation differences in squaredSlope, so
                            // the result is the squared rise per unit of the distance that
                            // GeoMath.distance returns.
                            d_EW = (float) GeoMath.distance(latMax, lng, latMax, lng + wellSize);
                            d_NS = (float) GeoMath.distance(latMax, lng, latMax + wellSize, lng);
                        }
                    } else {
                        sampleFile = null;
                    }
                    sampleBufferEnd = -1L; // reset buffer
                    fileLonIndex = fileLon;
                    fileLatIndex = fileLat;
                }
                sample:
                if (sampleFile != null) {
                    // location inside the file
                    float fileRy1 = (float) ((fileLat + 1 - curLat) * iFileWellsPerD);
                    float fileRx1 = (float) ((curLng - fileLon) * iFileWellsPerD);
                    int y1 = (int) fileRy1;
                    int x1 = (int) fileRx1;

                    int fc = wellsX0 + 1; // wells per line
                    int colOffset = x1 * 2;

                    long fileLoc1 = y1 * 2 * fc + colOffset;
                    long fileLoc2 = x1 < wellsX0 ? fileLoc1 + 2L : fileLoc1;
                    long fileLoc3 = y1 > 0 ? (y1 - 1) * 2 * fc + colOffset : fileLoc1;
                    long fileLoc4 = x1 < wellsX0 ? fileLoc3 + 2L : fileLoc3;
                    if (fileLoc3 < sampleBufferStart || fileLoc2 + 1L >= sampleBufferEnd) {
                        long chunk = wellsX0;
                        try {
                            sampleBufferStart = fileLoc3 / chunk * chunk;
                            sampleBufferEnd = chunk * 4L + sampleBufferStart;
                            sampleFile.seek(sampleBufferStart);
                            sampleBufferEnd = sampleFile.read(fileBuffer) + sampleBufferStart;
                            dataRead = true;
                        } catch (Exception e) {
                            break sample;
                        }
                    }
                    fileLoc1 = fileLoc1 - sampleBufferStart;
                    fileLoc2 = fileLoc2 - sampleBufferStart;
                    fileLoc3 = fileLoc3 - sampleBufferStart;
                    fileLoc4 = fileLoc4 - sampleBufferStart;
                    try {
                        float Q11 = fileBuffer[(int) fileLoc1] << 8 | fileBuffer[(int) (fileLoc1 + 1L)] & 0xff;
                        float Q21 = fileBuffer[(int) fileLoc2] << 8 | fileBuffer[(int) (fileLoc2 + 1L)] & 0xff;
                        float Q22 = fileBuffer[(int) fileLoc4] << 8 | fileBuffer[(int) (fileLoc4 + 1L)] & 0xff;
                        float Q12 = fileBuffer[(int) fileLoc3] << 8 | fileBuffer[(int) (fileLoc3 + 1L)] & 0xff;
                        // check for nodata
                        if (Q11 <= NODATA || Q21 <= NODATA || Q22 <= NODATA || Q12 <= NODATA) Q21 = Q12 = Q22 = Q11;

                        // Corner order is the same as for computeShade. For example, Q11 100, Q12
                        // 100, Q21 130, Q22 130 with d_EW 90 give a = 30 / 90 and a result near
                        // 0.111, which colorForValue shows as green.
                        float value = squaredSlope(Q11, Q12, Q21, Q22, fileRx1 - x1, fileRy1 - y1, d_EW, d_NS);
                        int color = colorForValue(value);

                        if (stepX + stepY == 2) {
                            bitmap.setPixel(x, y, color);
                        } else if (y == 0) {
                            buffc[col] = value;
                        } else {
                            if (x > 0) {
                                // Corners are north-west, south-west, north-east and south-east,
                                // as in the hillshade renderer, but here they are slope values
                                // rather than grey levels.
                                fillFloatGradient(bitmap, x - colStep, y - rowStep, x, y, buffc[col - 1], prevValue, buffc[col], value);
                                buffc[col - 1] = prevValue;
                            }
                            prevValue = value;
                        }
                    } catch (Exception e) {
                    }
                }

                if (x == width - 1) {
                    if (y > 0 && buffc.length > col) buffc[col] = prevValue;
                    break;
                }
                int nextX = x + stepX;
                if (nextX >= width) {
                    // shorten the last step so it ends on the last pixel
                    colStep = stepX - nextX + width - 1;
                    nextX = width - 1;
                }
                curLng = curLng + colStep * lonStepPx;
                fileLon = (int) curLng - (curLng >= 0 ? 0 : 1);
                col++;
                x = nextX;
            }

            if (y == width - 1) break;
            y += stepY;
            if (y >= width) {
                rowStep = stepY - y + width - 1;
                y = width - 1;
            }
            fileLon = (int) lng - (lng >= 0 ? 0 : 1);
            curLat = curLat - rowStep * latStepPx;
            fileLat = (int) curLat - (curLat >= 0 ? 0 : 1);
        }
        closeFile(sampleFile);
        if (dataRead) return bitmap;
        return null;
    }


    /**
     * Paints every pixel of the inclusive rectangle from (x, y) to (x2, y2) with a grey blended
     * bilinearly from its corners: c11 north-west, c21 south-west, c12 north-east, c22 south-east.
     * Each row first blends the left edge (r21) and right edge (r22) vertically, then each pixel
     * blends those two horizontally, all in integer arithmetic that truncates. In a block 4 pixels
     * high, the row one below the top gets (3 * c11 + c21) / 4 on its left edge. Neighbouring
     * rectangles repaint their shared edge from the same corners.
     */
    public final void fillGradient(Bitmap bitmap, int x, int y, int x2, int y2, int c11, int c21, int c12, int c22) {
        int z = x2 - x;
        int n = y2 - y;
        for (int t = y; t <= y2; t++) {
            int below = y2 - t;
            int above = t - y;
            int r21 = (c11 * below + c21 * above) / n;
            int r22 = (below * c12 + above * c22) / n;
            for (int k = x; k <= x2; k++) {
                int c = ((x2 - k) * r21 + (k - x) * r22) / z;
                bitmap.setPixel(k, t, Color.rgb(c, c, c));
            }
        }
    }

    /**
     * Performs the same bilinear blend as fillGradient, in floats on squared slope values, and
     * colors each pixel with colorForValue. A pixel halfway between corner values 0.2 and 0.4 gets
     * 0.3 and turns green.
     */
    public final void fillFloatGradient(Bitmap bitmap, int x, int y, int x2, int y2, float c11, float c21, float c12, float c22) {
        float z = x2 - x;
        float n = y2 - y;
        for (int t = y; t <= y2; t++) {
            float below = y2 - t;
            float above = t - y;
            float r21 = (c11 * below + c21 * above) / n;
            float r22 = (below * c12 + above * c22) / n;
            for (int k = x; k <= x2; k++) {
                bitmap.setPixel(k, t, colorForValue(((x2 - k) * r21 + (k - x) * r22) / z));
            }
        }
    }

    /**
     * Returns the elevation at a point, or NODATA when the cell has no file or a read throws.
     * Holding the lock keeps the shared file handle, its seek position and the grid fields
     * consistent between openTile and the reads.
     */
    public synchronized float getElevation(double lat, double lon) {
        // The cell is the south-west corner of the whole degree, with truncation turned into
        // rounding down for negative coordinates.
        int fileLat = (int) lat - (lat >= 0 ? 0 : 1);
        int fileLon = (int) lon - (lon >= 0 ? 0 : 1);
        openTile(lat, lon, fileLat, fileLon);

        if (this.file != null) {
            try {
                return interpolateElevation(lat, lon, fileLat, fileLon);
            } catch (Exception e) {}
        }
        return NODATA;
    }

    /**
     * Reads the sample at or north-west of the point. When the reliefInterpolation setting is on,
     * it blends that sample bilinearly with its east, south and south-east neighbours. It relies
     * on openTile having opened the file of cell (fileLat, fileLon), so that gridSize and
     * arcSecPerSample describe that file.
     */
    public final float interpolateElevation(double lat, double lon, int fileLat, int fileLon) throws IOException {
        int nextLat = fileLat + 1;
        // The row counts from the north edge and the column from the west edge, both in whole arc
        // seconds divided by the sample spacing. At 46.5 N, 7.25 E in cell (46, 7) with 3 arc
        // seconds per sample, the row is 1800 / 3 = 600 and the column is 900 / 3 = 300.
        int sampleY = (int) ((nextLat - lat) * 3600.0) / arcSecPerSample;
        int sampleX = (int) ((lon - fileLon) * 3600.0) / arcSecPerSample;

        // Each row holds gridSize + 1 samples of 2 bytes, so the example's offset is 600 * 2402 +
        // 600 = 1,441,800. readShort reads the big-endian signed value stored there.
        int rowOffset = sampleY * 2 * (gridSize + 1);
        int colOffset = sampleX * 2;
        long offset = rowOffset + colOffset;

        file.seek(offset);
        float sample = file.readShort();

        if (app.settings.reliefInterpolation) {
            // position of the point inside its sample cell, 0..1
            float fracX = (float) ((lon * 3600.0 - fileLon * 3600 - sampleX * arcSecPerSample) / arcSecPerSample);
            // fracY grows southward, matching the weight on the southern neighbours. In the
            // example both fractions are 0, so the blend gives back the base sample.
            float fracY = (float) ((nextLat * 3600 - sampleY * arcSecPerSample - 3600.0 * lat) / arcSecPerSample);

            // Neighbour offsets fall back to the base offset on the east column and on the bottom
            // row, so points on the edges blend with copies of samples that exist.
            long offsetEast = sampleX < gridSize ? offset + 2L : offset;
            long offsetSouth;
            if (sampleY < gridSize) {
                sampleY++;
                offsetSouth = sampleY * 2 * (gridSize + 1) + colOffset;
            } else {
                offsetSouth = offset;
            }
            long offsetSouthEast = sampleX < gridSize ? offsetSouth + 2L : offset;

            file.seek(offsetEast);
            float sampleEast = file.readShort();
            file.seek(offsetSouth);
            float sampleSouth = file.readShort();
            file.seek(offsetSouthEast);
            float sampleSouthEast = file.readShort();
            // The blend is applied only when all three neighbours are above NODATA; otherwise the
            // base sample is returned as read. For example, fracX 0.5 and fracY 0.25 with base
            // 100, east 120, south 200 and south-east 220 give 110 * 0.75 + 210 * 0.25 = 135.
            if (sampleEast > NODATA && sampleSouth > NODATA && sampleSouthEast > NODATA) {
                float invX = 1.0F - fracX;
                sample = (sample * invX + sampleEast * fracX) * (1.0F - fracY) + (sampleSouth * invX + sampleSouthEast * fracX) * fracY;
            }
        }
        return sample;
    }

    /**
     * Looks up many points in one locked pass, pairing lats[i] with lons[i] up to the length of
     * the shorter array. openTile keeps the open file while consecutive points stay in one cell,
     * so points grouped by cell cost one open per group. Entries with no file or a failed read
     * stay 0, results are truncated to int, and the method returns null when not a single point
     * was read.
     */
    public synchronized int[] getElevations(double[] lats, double[] lons) {
        boolean found = false;
        int[] elevations = new int[Math.min(lats.length, lons.length)];
        for (int row = 0; row < elevations.length; row++) {
            int fileLat = (int) lats[row] - (lats[row] >= 0 ? 0 : 1);
            int fileLon = (int) lons[row] - (lons[row] >= 0 ? 0 : 1);
            openTile(lats[row], lons[row], fileLat, fileLon);

            if (this.file != null) {
                try {
                    elevations[row] = (int) interpolateElevation(lats[row], lons[row], fileLat, fileLon);
                    found = true;
                } catch (Exception e) {}
            }
        }
        if (found) {
            return elevations;
        }
        return null;
    }


    /**
     * Colors each block of xStep by yStep pixels with the palette entry for the sample under the
     * block's north-west corner, then softens the blocks by shrinking and rescaling the bitmap.
     * Pixels with no file or a failed read are white. latMax is reused as the row cursor and moves
     * south by yStep * latStep on each row.
     */
    public Bitmap renderPaletteTile(int width, double lat, double latMax, double lng, double lngMax) {
        if (palette == null) buildPalette();
        // Holds one row of colors, filled block by block and then copied to yStep bitmap rows; the
        // extra entry absorbs a block that ends past width.
        int[] RGBArray = new int[width + 1];
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
        int fileLat = (int) latMax - (latMax >= 0 ? 0 : 1);
        int fileLon = (int) lng - (lng >= 0 ? 0 : 1);
        byte[] fileBuffer = new byte[0];
        double latStep = (latMax - lat) / width;
        double lonStep = (lngMax - lng) / width;

        int xStep = Aplicacion.instance.settings.reliefMapResolution;
        int yStep = xStep;
        double lngTemp;
        int sx;

        double iFileWellsPerD = 0;
        RandomAccessFile sampleFile = null;
        long sampleBufferStart = 0, sampleBufferEnd = 0;
        int fileLatIndex = Integer.MAX_VALUE, fileLonIndex = Integer.MAX_VALUE;
        boolean dataRead = false;
        int wellsX0 = 0;
        for (int y = 0; y < width; y += yStep) {
            lngTemp = lng;
            for (int x = 0; x < width; x += xStep) {
                if (fileLat != fileLatIndex || fileLon != fileLonIndex) {
                    closeFile(sampleFile);
                    String hgtFileName = String.format("%c%02d%c%03d.HGT", latMax >= 0 ? 'N' : 'S', Math.abs(fileLat),
                            lngTemp >= 0 ? 'E' : 'W', Math.abs(fileLon));
                    File hgtFile = new File(Aplicacion.instance.settings.dirDem, hgtFileName);
                    boolean exists = hgtFile.exists();
                    sampleBufferEnd = -1L; // reset buffer
                    if (exists && hgtFile.length() > 0L) {
                        sampleFile = null;
                        try {
                            sampleFile = new RandomAccessFile(hgtFile, "r");
                        } catch (FileNotFoundException e) {
                        }
                        iFileWellsPerD = Math.sqrt(hgtFile.length() / SAMPLE_SIZE) - 1.0;
                        wellsX0 = (int) iFileWellsPerD;
                        if (fileBuffer.length != wellsX0 * 8) fileBuffer = new byte[wellsX0 * 8];

                        int minStep = Aplicacion.instance.settings.reliefMapResolution;

                        // Steps are recomputed at every file switch as pixels per sample interval,
                        // with the resolution setting as the minimum and no snapping, so 21 pixels
                        // per interval gives an xStep of 21.
                        xStep = (int) (1.0 / (lonStep * iFileWellsPerD));
                        if (xStep <= minStep) xStep = minStep;
                        yStep = (int) (1.0 / (latStep * iFileWellsPerD));
                        if (yStep <= minStep) yStep = minStep;
                    } else {
                        sampleFile = null;
                    }
                    fileLonIndex = fileLon;
                    fileLatIndex = fileLat;
                }
                if (sampleFile != null) {
                    // Byte offset of the sample whose truncated row and column contain the block's
                    // north-west corner: the row times (wellsX0 + 1) * 2, plus the column times 2.
                    long fileLoc1 = (int) ((fileLat + 1 - latMax) * iFileWellsPerD) * 2 * (wellsX0 + 1) + (int) ((lngTemp - fileLon) * iFileWellsPerD) * 2;
                    try {
                        // Only this one sample has to lie in the window, and a refill rounds its
                        // offset down to a multiple of wellsX0 bytes.
                        if (fileLoc1 < sampleBufferStart || fileLoc1 + 1L >= sampleBufferEnd) {
                            long chunk = wellsX0;
                            sampleBufferStart = fileLoc1 / chunk * chunk;
                            sampleBufferEnd = sampleBufferStart + chunk * 4L;
                            sampleFile.seek(sampleBufferStart);
                            sampleBufferEnd = sampleBufferStart + sampleFile.read(fileBuffer);
                            dataRead = true;
                        }
                        fileLoc1 = fileLoc1 - sampleBufferStart;
                        // Elevation scales linearly into the palette. With 256 entries and a
                        // maxReliefAltitude of 4000, an elevation of 1000 gives 1000 * 256 / 4000
                        // = 64. Integer division truncates, values below 0, including voids, clamp
                        // to the first entry, and values past the maximum clamp to the last.
                        int r = (fileBuffer[(int) fileLoc1] << 8 | fileBuffer[(int) (fileLoc1 + 1L)] & 0xff) * palette.length / Aplicacion.instance.settings.maxReliefAltitude;
                        if (r < 0) r = 0;
                        if (r >= palette.length) r = palette.length - 1;

                        // The fill stops at the end of the array, so a block that reaches past the
                        // right edge is cut off.
                        sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                        Arrays.fill(RGBArray, x, sx, palette[r]);
                    } catch (Exception e) {
                        sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                        Arrays.fill(RGBArray, x, sx, Color.WHITE);
                    }
                } else {
                    sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                    Arrays.fill(RGBArray, x, sx, Color.WHITE);
                }
                // The cursor advances by the full xStep, since this renderer never shortens a
                // final block.
                lngTemp = lngTemp + xStep * lonStep;
                fileLon = (int) lngTemp - (lngTemp >= 0 ? 0 : 1);
            }
            // paint line to bitmap
            for (int k = 0; k < yStep; k++) {
                // The row is copied to yStep bitmap rows, skipping any row past the bottom edge.
                if ((y + k) < width) bitmap.setPixels(RGBArray, 0, width, 0, y + k, width, 1);
            }

            fileLon = (int) lng - (lng >= 0 ? 0 : 1);
            latMax = latMax - yStep * latStep;
            fileLat = (int) latMax - (latMax >= 0 ? 0 : 1);
        }
        // Shrinks the bitmap to width / xStep pixels per side without filtering, which picks
        // roughly one pixel per block, then scales it back with filtering so that block edges
        // blend. xStep sets both axes, and w stays at least 1 when a step is wider than the tile.
        if (xStep > 1) {
            int w = width / xStep;
            if (w < 1) w = 1;
            Bitmap small = Bitmap.createScaledBitmap(bitmap, w, w, false);
            bitmap = Bitmap.createScaledBitmap(small, width, width, true);
        }
        closeFile(sampleFile);
        if (dataRead) return bitmap;
        return null;
    }

    /**
     * Uses the interpolated renderer when the reliefInterpolation setting is on and the block
     * renderer otherwise. Both take width, then the south, north, west and east edges.
     */
    public Bitmap renderHillshade(int width, double lat, double latMax, double lng, double lngMax) {
        if (Aplicacion.instance.settings.reliefInterpolation) return renderHillshadeInterp(width, lat, latMax, lng, lngMax);
        return renderHillshadeSmooth(width, lat, latMax, lng, lngMax);
    }

    /**
     * The same setting chooses between renderSlopeInterp and renderSlopeSmooth.
     */
    public Bitmap renderSlope(int width, double lat, double latMax, double lng, double lngMax) {
        if (Aplicacion.instance.settings.reliefInterpolation) return renderSlopeInterp(width, lat, latMax, lng, lngMax);
        return renderSlopeSmooth(width, lat, latMax, lng, lngMax);
    }

    // Q11 is the current sample, Q12 the one to the north, Q21 to the east, Q22 to the north-east
    public final int computeShade(float Q11, float Q12, float Q21, float Q22, float radX, float radY, float xScale, float yScale) {
        // radX and radY are the point's fractions within the sample cell. slopeX is the eastern
        // minus the western elevation, each blended along the north-south axis, times xScale.
        // slopeY is the northern minus the southern elevation, each blended along the east-west
        // axis, times yScale.
        float ix = 1.0F - radX;
        float iy = 1.0F - radY;
        float slopeX = (Q21 * iy + Q22 * radY - (Q11 * iy + Q12 * radY)) * xScale;
        float slopeY = (ix * Q12 + radX * Q22 - (Q11 * ix + Q21 * radX)) * yScale;
        // The vector (slopeX, slopeY, slopeZ), with its negative vertical part, is normalised and
        // dotted with the light direction given by lightX, lightY and lightZ.
        float slopeZ = -xScale * yScale;
        float slopeLength = (float) Math.sqrt(slopeX * slopeX + slopeY * slopeY + slopeZ * slopeZ);
        // The cosine in -1..1 is mapped to 0..1, squared, which darkens mid tones, and spread over
        // 64..255. A cosine of 1 gives 255, 0 gives 0.25 * 191 + 64 = 111 after truncation, and -1
        // gives 64.
        float shade = ((slopeX * lightX + slopeY * lightY + slopeZ * lightZ) / slopeLength + 1.0F) / 2.0F;
        return (int) (shade * shade * 191.0F) + 64;
    }

    /**
     * Uses the same interpolated differences as computeShade, but divides them by the cell's
     * ground distances instead of multiplying. The result is the squared gradient magnitude that
     * colorForValue bins, and it is never negative for finite input.
     */
    public final float squaredSlope(float Q11, float Q12, float Q21, float Q22, float radX, float radY, float valueX, float valueY) {
        float ix = 1.0F - radX;
        float iy = 1.0F - radY;
        float a = (Q21 * iy + Q22 * radY - (Q11 * iy + Q12 * radY)) / valueX;
        float b2 = (ix * Q12 + radX * Q22 - (Q11 * ix + Q21 * radX)) / valueY;
        return a * a + b2 * b2;
    }

    /**
     * Block renderer for slope colors. For each xStep by yStep block it takes the sample under the
     * block's north-west corner and estimates the gradient from the samples on either side of it.
     * It then colors the whole block with colorForValue and blurs the block edges with the
     * shrink-and-rescale step. Missing files and failed reads show white.
     */
    public final Bitmap renderSlopeSmooth(int width, double lat, double latMax, double lng, double lngMax) {
        int[] RGBArray = new int[width + 1];
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
        int fileLat = (int) latMax - (latMax >= 0 ? 0 : 1);
        int fileLon = (int) lng - (lng >= 0 ? 0 : 1);
        byte[] fileBuffer = new byte[0];
        double latStep = (latMax - lat) / width;
        double lonStep = (lngMax - lng) / width;

        int xStep = Aplicacion.instance.settings.reliefMapResolution;
        int yStep = xStep;
        double latTemp = latMax;
        double lngTemp;
        int sx;

        double iFileWellsPerD = 0;
        long sampleBufferStart = 0, sampleBufferEnd = 0;
        RandomAccessFile sampleFile = null;
        float d_EW = 0, d_NS = 0;
        int fileLatIndex = Integer.MAX_VALUE, fileLonIndex = Integer.MAX_VALUE;
        boolean dataRead = false;
        int wellsX0 = 0;

        for (int y = 0; y < width; y += yStep) {
            lngTemp = lng;

            for (int x = 0; x < width; x += xStep) {
                if (fileLat != fileLatIndex || fileLon != fileLonIndex) {
                    closeFile(sampleFile);
                    String hgtFileName = String.format("%c%02d%c%03d.HGT", latTemp >= 0 ? 'N' : 'S', Math.abs(fileLat),
                            lngTemp >= 0 ? 'E' : 'W', Math.abs(fileLon));
                    File hgtFile = new File(Aplicacion.instance.settings.dirDem, hgtFileName);
                    long fileLength;
                    if (hgtFile.exists() && (fileLength = hgtFile.length()) > 15L) {
                        sampleFile = null;
                        try {
                            sampleFile = new RandomAccessFile(hgtFile, "r");
                        } catch (FileNotFoundException e) {
                        }
                        if (sampleFile != null) {
                            iFileWellsPerD = Math.sqrt(fileLength / SAMPLE_SIZE) - 1.0;
                            wellsX0 = (int) iFileWellsPerD;
                            if (fileBuffer.length != wellsX0 * 8) fileBuffer = new byte[wellsX0 * 8];

                            int minStep = Aplicacion.instance.settings.reliefMapResolution;

                            // Steps follow the data: pixels per sample interval, at least the
                            // resolution setting, recomputed at every file switch and never
                            // snapped.
                            int wanted = (int) (1.0 / (lonStep * iFileWellsPerD));
                            xStep = wanted > minStep ? wanted : minStep;
                            wanted = (int) (1.0 / (latStep * iFileWellsPerD));
                            yStep = wanted > minStep ? wanted : minStep;

                            double wellSize = 1.0 / wellsX0;
                            // The distances are doubled because the differences below span two
                            // sample intervals, from the west to the east neighbour and from the
                            // north to the south neighbour.
                            d_EW = (float) GeoMath.distance(latMax, lng, latMax, lng + wellSize) * 2.0F;
                            d_NS = (float) GeoMath.distance(latMax, lng, latMax + wellSize, lng) * 2.0F;
                        }
                    } else {
                        sampleFile = null;
                    }
                    fileLonIndex = fileLon;
                    fileLatIndex = fileLat;
                    sampleBufferEnd = -1L; // reset buffer
                }
                if (sampleFile != null) {
                    int row = (int) ((fileLat + 1 - latTemp) * iFileWellsPerD);
                    int column = (int) ((lngTemp - fileLon) * iFileWellsPerD);
                    int fc = wellsX0 + 1; // wells per line
                    int colOffset = column * 2;
                    long fileLoc1 = row * 2 * fc + colOffset;
                    // Neighbours clamp to the centre sample at the grid's edges: the east one on
                    // the last column, the west one on column 0, and the north or south one on the
                    // first or last row.
                    long fileLocEast = column < wellsX0 ? fileLoc1 + 2L : fileLoc1;
                    long fileLocWest = column >= 1L ? fileLoc1 - 2L : fileLoc1;
                    long fileLocSouth = fileLoc1;
                    long fileLocNorth = fileLoc1;
                    if (row < wellsX0) fileLocSouth = (row + 1) * 2 * fc + colOffset;
                    if (row > 0) fileLocNorth = (row - 1) * 2 * fc + colOffset;
                    try {
                        // The window has to cover everything from the northern to the southern
                        // neighbour; a refill starts at the northern offset rounded down to a
                        // multiple of wellsX0 bytes.
                        if (fileLocNorth < sampleBufferStart || fileLocSouth + 1L >= sampleBufferEnd) {
                            long chunk = wellsX0;
                            sampleBufferStart = fileLocNorth / chunk * chunk;
                            sampleBufferEnd = sampleBufferStart + chunk * 4L;
                            sampleFile.seek(sampleBufferStart);
                            sampleBufferEnd = sampleBufferStart + sampleFile.read(fileBuffer);
                            dataRead = true;
                        }
                        fileLocEast = fileLocEast - sampleBufferStart;
                        fileLocWest = fileLocWest - sampleBufferStart;
                        fileLocSouth = fileLocSouth - sampleBufferStart;
                        fileLocNorth = fileLocNorth - sampleBufferStart;
                        float qEast = fileBuffer[(int) fileLocEast] << 8 | fileBuffer[(int) (fileLocEast + 1L)] & 0xff;
                        float qWest = fileBuffer[(int) fileLocWest] << 8 | fileBuffer[(int) (fileLocWest + 1L)] & 0xff;
                        float qSouth = fileBuffer[(int) fileLocSouth] << 8 | fileBuffer[(int) (fileLocSouth + 1L)] & 0xff;
                        float qNorth = fileBuffer[(int) fileLocNorth] << 8 | fileBuffer[(int) (fileLocNorth + 1L)] & 0xff;
                        // If either side of a pair is void, the pair is made equal, so its
                        // difference is zero and the void does not turn into a steep slope.
                        if (qEast <= NODATA || qWest <= NODATA) qEast = qWest;
                        if (qNorth <= NODATA || qSouth <= NODATA) qNorth = qSouth;

                        // For example, qEast 130, qWest 70 and a doubled d_EW of 180 give 60 / 180
                        // = 0.333. With a flat north-south pair, the squared value 0.111 is green.
                        float slopeX = (qEast - qWest) / d_EW;
                        float slopeY = (qNorth - qSouth) / d_NS;
                        int color = colorForValue(slopeX * slopeX + slopeY * slopeY);

                        sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                        Arrays.fill(RGBArray, x, sx, color);
                    } catch (Exception e) {
                        sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                        Arrays.fill(RGBArray, x, sx, Color.WHITE);
                    }
                } else {
                    sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                    Arrays.fill(RGBArray, x, sx, Color.WHITE);
                }
                lngTemp = lngTemp + xStep * lonStep;
                fileLon = (int) lngTemp - (lngTemp >= 0 ? 0 : 1);
            }
            // paint line to bitmap
            for (int k = 0; k < yStep; k++) {
                if ((y + k) < width) bitmap.setPixels(RGBArray, 0, width, 0, y + k, width, 1);
            }

            fileLon = (int) lng - (lng >= 0 ? 0 : 1);
            latTemp = latTemp - yStep * latStep;
            fileLat = (int) latTemp - (latTemp >= 0 ? 0 : 1);
        }
        closeFile(sampleFile);
        // This is the same shrink-and-rescale smoothing as in renderPaletteTile, based on the
        // final xStep.
        if (xStep > 1) {
            int w = width / xStep;
            if (w < 1) w = 1;
            Bitmap small = Bitmap.createScaledBitmap(bitmap, w, w, false);
            bitmap = Bitmap.createScaledBitmap(small, width, width, true);
        }
        if (dataRead) return bitmap;
        return null;
    }

    /**
     * Block hillshade. It uses the same block walk, central differences, void handling and
     * smoothing as renderSlopeSmooth, and turns the gradient into a grey through the same
     * normal-and-light formula that computeShade uses.
     */
    public final Bitmap renderHillshadeSmooth(int width, double lat, double latMax, double lng, double lngMax) {
        if (palette == null) buildPalette();
        int[] RGBArray = new int[width + 1];
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
        int fileLat = (int) latMax - (latMax >= 0 ? 0 : 1);
        int fileLon = (int) lng - (lng >= 0 ? 0 : 1);
        byte[] fileBuffer = new byte[0];
        double latStep = (latMax - lat) / width;
        double lonStep = (lngMax - lng) / width;

        int xStep = Aplicacion.instance.settings.reliefMapResolution;
        int fileLatIndex = Integer.MAX_VALUE;
        int yStep = xStep;
        long sampleBufferStart = 0, sampleBufferEnd = 0;
        double latTemp = latMax;
        double lngTemp;
        int sx;

        double iFileWellsPerD = 0;
        int fileLonIndex = Integer.MAX_VALUE;
        float sc_x = 0, sc_y = 0, sc_z = 0;
        boolean dataRead = false;
        int wellsX0 = 0;
        RandomAccessFile sampleFile = null;

        for (int y = 0; y < width; y += yStep) {
            lngTemp = lng;

            for (int x = 0; x < width; x += xStep) {
                if (fileLat != fileLatIndex || fileLon != fileLonIndex) {
                    closeFile(sampleFile);
                    String hgtFileName = String.format("%c%02d%c%03d.HGT", latTemp >= 0 ? 'N' : 'S', Math.abs(fileLat),
                            lngTemp >= 0 ? 'E' : 'W', Math.abs(fileLon));
                    File hgtFile = new File(Aplicacion.instance.settings.dirDem, hgtFileName);
                    long fileLength;
                    if (hgtFile.exists() && (fileLength = hgtFile.length()) > 15L) {
                        sampleFile = null;
                        try {
                            sampleFile = new RandomAccessFile(hgtFile, "r");
                        } catch (FileNotFoundException e) {
                        }
                        if (sampleFile != null) {
                            iFileWellsPerD = Math.sqrt(fileLength / SAMPLE_SIZE) - 1.0;
                            wellsX0 = (int) iFileWellsPerD;
                            if (fileBuffer.length != wellsX0 * 8) fileBuffer = new byte[wellsX0 * 8];

                            int minStep = Aplicacion.instance.settings.reliefMapResolution;

                            int wanted = (int) (1.0 / (lonStep * iFileWellsPerD));
                            xStep = wanted > minStep ? wanted : minStep;
                            wanted = (int) (1.0 / (latStep * iFileWellsPerD));
                            yStep = wanted > minStep ? wanted : minStep;

                            double wellSize = 1.0 / wellsX0;
                            float d_EW = (float) GeoMath.distance(latMax, lng, latMax, lng + wellSize);
                            float d_NS = (float) GeoMath.distance(latMax, lng, latMax + wellSize, lng);
                            // The scales absorb the half that comes from the central difference
                            // spanning two intervals. Differences are multiplied by half the cell
                            // distance, and the vertical part is the negated product of both
                            // distances, which is the form computeShade uses with one-interval
                            // differences.
                            sc_y = d_NS / 2.0F;
                            sc_x = d_EW / 2.0F;
                            sc_z = d_NS * -d_EW;
                        }
                    } else {
                        sampleFile = null;
                    }
                    sampleBufferEnd = -1L; // reset buffer
                    fileLatIndex = fileLat;
                    fileLonIndex = fileLon;
                }
                if (sampleFile != null) {
                    int row = (int) ((fileLat + 1 - latTemp) * iFileWellsPerD);
                    int column = (int) ((lngTemp - fileLon) * iFileWellsPerD);
                    int fc = wellsX0 + 1; // wells per line
                    int colOffset = column * 2;
                    long fileLoc1 = row * 2 * fc + colOffset;
                    long fileLocEast = column < wellsX0 ? fileLoc1 + 2L : fileLoc1;
                    long fileLocWest = column >= 1L ? fileLoc1 - 2L : fileLoc1;
                    long fileLocSouth = fileLoc1;
                    long fileLocNorth = fileLoc1;
                    if (row < wellsX0) fileLocSouth = (row + 1) * 2 * fc + colOffset;
                    if (row > 0) fileLocNorth = (row - 1) * 2 * fc + colOffset;
                    try {
                        if (fileLocNorth < sampleBufferStart || fileLocSouth + 1L >= sampleBufferEnd) {
                            long chunk = wellsX0;
                            sampleBufferStart = fileLocNorth / chunk * chunk;
                            sampleBufferEnd = sampleBufferStart + chunk * 4L;
                            sampleFile.seek(sampleBufferStart);
                            sampleBufferEnd = sampleBufferStart + sampleFile.read(fileBuffer);
                            dataRead = true;
                        }
                        fileLocEast = fileLocEast - sampleBufferStart;
                        fileLocWest = fileLocWest - sampleBufferStart;
                        fileLocSouth = fileLocSouth - sampleBufferStart;
                        fileLocNorth = fileLocNorth - sampleBufferStart;
                        float qEast = fileBuffer[(int) fileLocEast] << 8 | fileBuffer[(int) (fileLocEast + 1L)] & 0xff;
                        float qWest = fileBuffer[(int) fileLocWest] << 8 | fileBuffer[(int) (fileLocWest + 1L)] & 0xff;
                        float qSouth = fileBuffer[(int) fileLocSouth] << 8 | fileBuffer[(int) (fileLocSouth + 1L)] & 0xff;
                        float qNorth = fileBuffer[(int) fileLocNorth] << 8 | fileBuffer[(int) (fileLocNorth + 1L)] & 0xff;
                        if (qEast <= NODATA || qWest <= NODATA) qEast = qWest;
                        if (qNorth <= NODATA || qSouth <= NODATA) qNorth = qSouth;

                        float slopeX = (qEast - qWest) * sc_x;
                        float slopeY = (qNorth - qSouth) * sc_y;
                        float slopeLength = (float) Math.sqrt(slopeX * slopeX + slopeY * slopeY + sc_z * sc_z);
                        // Maps the result to 64..255 exactly as computeShade does, and the grey
                        // fills every pixel of the block.
                        float shade = ((slopeX * lightX + slopeY * lightY + lightZ * sc_z) / slopeLength + 1.0F) / 2.0F;
                        int color = (int) (shade * shade * 191.0F) + 64;

                        sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                        Arrays.fill(RGBArray, x, sx, Color.rgb(color, color, color));
                    } catch (Exception e) {
                        sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                        Arrays.fill(RGBArray, x, sx, Color.WHITE);
                    }
                } else {
                    sx = (x + xStep > RGBArray.length) ? RGBArray.length : x + xStep;
                    Arrays.fill(RGBArray, x, sx, Color.WHITE);
                }
                lngTemp = lngTemp + xStep * lonStep;
                fileLon = (int) lngTemp - (lngTemp >= 0 ? 0 : 1);
            }
            // paint line to bitmap
            for (int k = 0; k < yStep; k++) {
                if ((y + k) < width) bitmap.setPixels(RGBArray, 0, width, 0, y + k, width, 1);
            }

            fileLon = (int) lng - (lng >= 0 ? 0 : 1);
            latTemp = latTemp - yStep * latStep;
            fileLat = (int) latTemp - (latTemp >= 0 ? 0 : 1);
        }
        closeFile(sampleFile);
        if (xStep > 1) {
            int w = width / xStep;
            if (w < 1) w = 1;
            Bitmap small = Bitmap.createScaledBitmap(bitmap, w, w, false);
            bitmap = Bitmap.createScaledBitmap(small, width, width, true);
        }
        if (dataRead) return bitmap;
        return null;
    }


    // maps a squared slope value to a color
    public final int colorForValue(float value) {
        int color;
        // Bands are tested from the lowest bound upward, so the first bound the value falls below
        // picks the color. Negative values land in white, while values of 2.0396067 and above, or
        // NaN, which fails every test, land in blue.
        if (value < 0.0310912F) {
            color = Color.WHITE;
        } else if (value < 0.33333334F) {
            color = Color.GREEN;
        } else if (value < 0.4902906F) {
            color = 0xFFF0E100;
        } else if (value < 0.7040882F) {
            color = 0xFFFF9B00;
        } else if (value < 0.8695844F || value < 1.0F) {
            color = 0xFFFF26FF;
        } else if (value < 1.4202766) {
            color = 0xFFA719FF;
        } else if (value < 2.0396067) {
            color = 0xFF6E00FF;
        } else {
            color = Color.BLUE;
        }
        return color;
    }
}
