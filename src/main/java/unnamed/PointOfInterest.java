/*
 * Holds a point identified by a numeric key, with coordinates, a tag set and a media set, and
 * resolves a display name from its tags. Null tag or media sets become empty sets, so the lookups
 * never meet null. Equality and hashing use only the key.
 */
package unnamed;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class PointOfInterest {

    public final long key;
    public final double lat;
    public final double lon;
    public final Set<PoiTag> tags;
    public final Set<TreeNode3> media;

    public PointOfInterest(long key, double lat, double lon, Set<PoiTag> tags, Set<TreeNode3> media) {
        this.key = key;
        this.lat = lat;
        this.lon = lon;
        this.tags = tags != null ? tags : Collections.emptySet();
        this.media = media != null ? media : Collections.emptySet();
    }

    /**
     * Returns the first media node in the set's iteration order, or null when there is none.
     */
    public TreeNode3 getNode() {
        if (media.size() > 1)
            return media.toArray(new TreeNode3[media.size()])[0];
        else if (media.size() == 1)
            return media.toArray(new TreeNode3[media.size()])[0];
        else
            return null;
    }

    /**
     * Tries the full language tag, then its base language, then a plain name tag, matching keys
     * case-insensitively; for example "pt-BR" tries name:pt-br, then name:pt, then name. A null or
     * blank language goes straight to the plain name.
     */
    public String getLocalizedName(String lang) {
        if (lang != null && lang.trim().length() > 0) {
            // Lowercasing with Locale.ENGLISH keeps the key independent of the device locale.
            final String fullKey = "name:" + lang.toLowerCase(Locale.ENGLISH);
            for (PoiTag tag : tags) {
                if (fullKey.equalsIgnoreCase(tag.key)) {
                    return tag.value;
                }
            }
            final String shortKey = "name:" + lang.split("[-_]")[0].toLowerCase(Locale.ENGLISH);
            for (PoiTag tag : tags) {
                if (shortKey.equalsIgnoreCase(tag.key)) {
                    return tag.value;
                }
            }
        }
        for (PoiTag tag : tags) {
            if ("name".equalsIgnoreCase(tag.key)) {
                return tag.value;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PointOfInterest))
            return false;
        PointOfInterest poi = (PointOfInterest) other;
        if (key != poi.key)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit key into 32 bits as Long.hashCode does, which stays consistent with the
        // key-only equals.
        return (int) (key ^ (key >>> 32));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("POI: (").append(lat).append(',').append(lon).append(") ")
                .append(tags.toString());
        for (TreeNode3 m : media) {
            b.append(' ').append(m.getId());
        }
        return b.toString();
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public String getLocalizedName() {
        return getLocalizedName(Locale.getDefault().getLanguage());
    }

    public Set<PoiTag> getTags() {
        return tags;
    }

    /**
     * The tags as "key=value" lines.
     */
    public String getLabel() {
        StringBuilder b = new StringBuilder();
        for (PoiTag tag : tags) {
            b.append(tag.key).append('=').append(tag.value).append('\n');
        }
        // Trimming drops the trailing newline, and no tags gives an empty string.
        return b.toString().trim();
    }
}
