package unnamed;

/** Holds the values of a form's fields by key. */
public interface ViewOwner {
    Object getValue(String key);

    void setValue(String key, Object value);
}
