package unnamed;

/** A field key with a message about it. */
public class StringPair {
    public final String key;
    public final String message;

    public StringPair(String key, String message) {
        this.key = key;
        this.message = message;
    }
}
