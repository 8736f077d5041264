package unnamed;

/**
 * Receives each value together with its index.
 */
public interface ValueIndexListener<KType> {
    public void onValue(KType value, int index);
}
