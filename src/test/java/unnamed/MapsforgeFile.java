/*
 * Builds a one-tile mapsforge map from the inside out: first the way record, then the tile that
 * puts its zoom table and size in front of it, then the header, whose bounding box comes from the
 * tile's edges. The file size inside the header is filled in last, once the header and tile
 * lengths are known. The file is written as magic, header length, header, a one-entry tile index
 * and the tile.
 */
package unnamed;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes a mapsforge binary map file (format version 3) of one zoom-10 tile holding
 * one closed way tagged natural=water, its nodes given in microdegrees.
 */
final class MapsforgeFile {
    static final byte ZOOM = 10;

    private MapsforgeFile() {
    }

    /**
     * Each node is {lat, lon} in microdegrees, and the ring closes only if the last node repeats
     * the first.
     */
    static void write(File file, int tileX, int tileY, int[][] wayNodes) throws IOException {
        int maxLat = (int) (MercatorProjection.tileYToLatitude(tileY, ZOOM) * 1e6);
        // the far edges kept just inside the tile, so the file holds this one tile
        int minLat = (int) (MercatorProjection.tileYToLatitude(tileY + 1, ZOOM) * 1e6) + 1;
        int minLon = (int) (MercatorProjection.tileXToLongitude(tileX, ZOOM) * 1e6);
        int maxLon = (int) (MercatorProjection.tileXToLongitude(tileX + 1, ZOOM) * 1e6) - 1;

        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(0xff);
        way.write(0xff); // relevant for all sub tiles
        way.write((5 << 4) | 1); // layer 0, one tag
        unsigned(way, 0); // natural=water
        way.write(0); // no name, one block, single delta
        // One coordinate block, so the way has no inner rings; the node count follows.
        unsigned(way, 1);
        unsigned(way, wayNodes.length);
        // The first node is a delta from the tile's top-left corner (maxLat, minLon), and each
        // later node is a delta from the one before.
        int lat = maxLat, lon = minLon;
        for (int[] node : wayNodes) {
            signed(way, node[0] - lat);
            signed(way, node[1] - lon);
            lat = node[0];
            lon = node[1];
        }
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        unsigned(tile, 0); // POIs
        unsigned(tile, 1); // ways
        unsigned(tile, 0); // first way offset
        unsigned(tile, way.size());
        way.writeTo(tile);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3);
        h.writeLong(0); // file size, set below
        h.writeLong(System.currentTimeMillis());
        h.writeInt(minLat);
        h.writeInt(minLon);
        h.writeInt(maxLat);
        h.writeInt(maxLon);
        h.writeShort(256);
        string(h, "Mercator");
        h.writeByte(0);
        h.writeShort(0);
        h.writeShort(1);
        string(h, "natural=water");
        h.writeByte(1);
        h.writeByte(ZOOM);
        h.writeByte(ZOOM);
        h.writeByte(ZOOM);
        // The sub-file starts after the 20 magic bytes, the 4-byte header length, the header so
        // far, and the 16 bytes of the two longs still to be written.
        int headerEnd = 20 + 4 + header.size() + 16;
        h.writeLong(headerEnd);
        // The sub-file size is the 5-byte tile index entry plus the tile.
        h.writeLong(5 + tile.size());
        byte[] head = header.toByteArray();
        long size = headerEnd + 5 + tile.size();
        // Writes the total size big-endian over the placeholder long, which sits right after the
        // 4-byte version.
        for (int i = 0; i < 8; i++) head[4 + i] = (byte) (size >>> (56 - 8 * i));

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(head.length);
            out.write(head);
            out.write(new byte[]{0, 0, 0, 0, 5}); // the one tile's offset in the sub-file
            tile.writeTo(out);
        }
    }

    /**
     * Base-128, low bits first, with 0x80 marking that more bytes follow, e.g. 300 becomes 0xAC
     * 0x02.
     */
    static void unsigned(ByteArrayOutputStream out, int v) {
        while (v > 0x7f) {
            out.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    /**
     * The last byte holds only 6 value bits plus the sign flag 0x40, e.g. -100 becomes 0xE4 then
     * 0x40.
     */
    static void signed(ByteArrayOutputStream out, int v) {
        int a = Math.abs(v);
        while (a > 0x3f) {
            out.write((a & 0x7f) | 0x80);
            a >>>= 7;
        }
        out.write(v < 0 ? a | 0x40 : a);
    }

    static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        unsigned(len, b.length);
        out.write(len.toByteArray());
        out.write(b);
    }
}
