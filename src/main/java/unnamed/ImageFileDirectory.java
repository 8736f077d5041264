/*
 * Holds one TIFF image directory's fields keyed by tag number; 256 and 257 are the standard
 * ImageWidth and ImageLength tags.
 */
package unnamed;

import java.util.HashMap;

/**
 * One image of a TIFF file (an image file directory) with its tags.
 */
public class ImageFileDirectory {
    public static final int IMAGE_WIDTH = 256;
    public static final int IMAGE_LENGTH = 257;
    public final HashMap<Integer, TiffField> tags = new HashMap<>();

    public TiffField getTag(int tag) {
        return tags.get(tag);
    }

    public Integer getWidth() {
        return number(IMAGE_WIDTH);
    }

    public Integer getHeight() {
        return number(IMAGE_LENGTH);
    }

    /**
     * Returns 0 for a missing tag or a non-numeric value, so a width or height of 0 means unknown.
     */
    public Integer number(int tag) {
        TiffField f = tags.get(tag);
        return f != null && f.getValue() instanceof Number ? ((Number) f.getValue()).intValue() : 0;
    }
}
