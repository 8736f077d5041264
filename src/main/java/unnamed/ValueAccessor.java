package unnamed;

public interface ValueAccessor extends TypeHolder {
    /**
     * Reads an object as milliseconds or as a Clock, using the given clock.
     */
    long toMillis(Object object, Clock clock);

    Clock convertValue(Object object, Clock clock);
}
