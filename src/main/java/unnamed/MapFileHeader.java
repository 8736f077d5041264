package unnamed;

public final class MapFileHeader {
    /**
     * Map start position (optional).
     */
    public SearchOptions center;
    /**
     * Comment text (optional).
     */
    public String description;
    /**
     * Whether the start position is present.
     */
    public final boolean hasCenter;
    /**
     * Whether the copyright message is present.
     */
    public final boolean hasCopyright;
    /**
     * Whether the comment text is present.
     */
    public final boolean hasDescription;
    /**
     * Flag 0x80 of the header flags.
     */
    public final boolean hasExtra;
    /**
     * Whether the name is present.
     */
    public final boolean hasName;
    /**
     * Whether the start zoom level is present.
     */
    public final boolean hasZoom;
    /**
     * Map file copyright message (optional).
     */
    public String copyright;

    /**
     * Map file name (optional).
     */
    public String name;
    /**
     * Map file start zoom level (optional).
     */
    public Byte startZoom;

    /**
     * Each bit gates one optional field, and bits 0x02 and 0x01 are ignored. For example, 0x50
     * sets hasCenter and hasDescription.
     */
    public MapFileHeader(final byte flags) {
        this.hasExtra = (flags & 0x80) != 0;
        this.hasCenter = (flags & 0x40) != 0;
        this.hasZoom = (flags & 0x20) != 0;
        this.hasDescription = (flags & 0x10) != 0;
        this.hasName = (flags & 0x08) != 0;
        this.hasCopyright = (flags & 0x04) != 0;
    }

    /**
     * The holder gets the header before its fields are read, so it is set even if reading throws.
     */
    public static void read(ByteReader rd, MapHeaderHolder holder) {
        MapFileHeader instance = new MapFileHeader(rd.readByte());
        holder.header = instance;
        instance.readFields(rd);
    }

    public final void readDescription(ByteReader readBuffer) {
        if (this.hasDescription) {
            this.description = readBuffer.readString();
        }
    }

    /**
     * Reads the position of the map's center.
     *
     * @param input   the ByteReader.
     */
    public final void readCenter(ByteReader input) {
        if (this.hasCenter) {
            // Latitude is read before longitude, as two ints.
            double centerLat = MathUtil.microdegreesToDegrees(input.readInt());
            double centerLon = MathUtil.microdegreesToDegrees(input.readInt());
            try {
                this.center = new SearchOptions(centerLat, centerLon);
            } catch (IllegalArgumentException e) {
                // Coordinates that SearchOptions rejects surface as FormatException.
                throw new FormatException(e.getMessage());
            }
        }
    }

    /**
     * Reads the zoom level of the map's start position.
     *
     * @param input   the ByteReader.
     */
    public final void readStartZoom(ByteReader input) {
        if (this.hasZoom) {
            byte startZoom = input.readByte();
            // Only zoom levels 0 to 22 (0x16) are accepted.
            if (startZoom < 0 || startZoom > 0x16) {
                throw new FormatException("invalid map start zoom level: " + startZoom);
            }
            this.startZoom = startZoom;
        }
    }

    public final void readFields(ByteReader readBuffer) {
        readCenter(readBuffer);
        readStartZoom(readBuffer);
        readDescription(readBuffer);
        if (hasName) {
            name = readBuffer.readString();
        }
        if (hasCopyright) {
            copyright = readBuffer.readString();
        }
    }

}
