/*
 * Accepts a tag when its typeId is among hashes computed once, at construction, from the given
 * type strings.
 */
package unnamed;

import java.util.List;

public class IdListFilter implements TrackFilter {
    public final int[] typeIds;

    public IdListFilter(List<String> types) {
        this.typeIds = StringHashes.toHashArray(types);
    }

    @Override
    public boolean accept(PoiTag poiTag) {
        return StringHashes.containsHash(this.typeIds, poiTag.typeId);
    }
}
