package unnamed;

/** A required field that has no value. */
public class MissingValueError extends StringPair {
    public MissingValueError(String key, String label) {
        super(key, (label == null ? key : label) + ": required");
    }
}
