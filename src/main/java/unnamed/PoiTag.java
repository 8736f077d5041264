package unnamed;

import org.mapsforge.core.model.Tag;

/**
 * A key=value tag of a point of interest, as a POI search matches it.
 */
public class PoiTag extends Tag {

	public PoiTag(String key, String value) {
		super(key, value);
	}
}
