package unnamed;

import org.joda.time.Chronology;

public interface ValueAccessor extends TypeHolder {
    /**
     * Reads an object as milliseconds or as a Chronology, using the given clock.
     */
    long toMillis(Object object, Chronology clock);

    Chronology convertValue(Object object, Chronology clock);
}
