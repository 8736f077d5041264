/*
 * Holds one key and one value string, fixed at construction.
 */
package unnamed;

public abstract class KeyValueBase {
    public final String key;
    public final String value;

    public KeyValueBase(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
