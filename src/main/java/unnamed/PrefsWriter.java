package unnamed;

import java.util.Date;

/**
 * Each put method stores one value of the named type in this preferences entry.
 */
public interface PrefsWriter extends Entry
{
    /**
     * Stores an integer value in the preferences entry.
     */
    public void putInt(int value);

    /**
     * Stores a boolean value in the preferences entry.
     */
    public void putBoolean(boolean value);
    /** Stores a String value */
    public void putString(String value);

    /**
     * Stores a date value in the preferences entry.
     */
    public void putDate(Date value);
    public void putLabel(String label);
    public void putDescription(String description);
}
