package unnamed;

/** A key/value tag of a point of interest or map feature. */
public class PoiTag extends KeyValueBase {

    public PoiTag(String key, String value) {
        super(key, value);
    }

    /** "key=value", as the tag text of a POI file holds it. */
    @Override
    public String toString() {
        return key + "=" + value;
    }
}
