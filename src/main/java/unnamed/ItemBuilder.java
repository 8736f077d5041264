/*
 * Collects one trackpoint as text: setName picks an element and setValue stores its content, and
 * the typed getters parse those strings each time they are read. text, intValue and numericValue
 * are kept apart from the field map and are carried over only by clone.
 */
package unnamed;

import java.util.HashMap;

/**
 * One trackpoint being read: its fields by element name (LatitudeDegrees, LongitudeDegrees,
 * AltitudeMeters, Time, Speed, Cadence …), each set by setName then setValue.
 */
public class ItemBuilder implements Cloneable {

    public HashMap<String, String> fields = new HashMap<>();
    public String currentName;
    public StringBuilder text = new StringBuilder();
    public int intValue;
    public int numericValue;

    public void setName(String name) {
        currentName = name;
    }

    public void setValue(String value) {
        // Ignored when no name is set or the value is null; the value is stored trimmed, so " 47.5
        // " becomes "47.5", and a repeated name overwrites the earlier value.
        if (currentName != null && value != null) fields.put(currentName, value.trim());
    }

    public void setItemText(String value) {
        text.setLength(0);
        text.append(value);
    }

    public void appendText(String value) {
        text.append(value);
    }

    public void setIntValue(int value) {
        intValue = value;
    }

    public void setNumericValue(int value) {
        numericValue = value;
    }

    /**
     * A missing or unparseable field reads as 0, so a point with no altitude reports an elevation
     * of 0.
     */
    private double number(String name) {
        String v = fields.get(name);
        if (v == null) return 0;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getLatitude() {
        return number("LatitudeDegrees");
    }

    public void setLatitude(double value) {
        fields.put("LatitudeDegrees", String.valueOf(value));
    }

    public double getLongitude() {
        return number("LongitudeDegrees");
    }

    public void setLongitude(double value) {
        fields.put("LongitudeDegrees", String.valueOf(value));
    }

    public double getElevation() {
        return number("AltitudeMeters");
    }

    public String getTime() {
        return fields.get("Time");
    }

    public float getSpeed() {
        return (float) number("Speed");
    }

    /** Cadence, or run cadence when only that is given. */
    public int getCadence() {
        int c = (int) number("Cadence");
        // A Cadence of 0, or none at all, falls back to RunCadence; with both absent the result is
        // 0.
        return c > 0 ? c : (int) number("RunCadence");
    }

    public boolean hasPosition() {
        // Only checks that both keys exist; an unparseable value still counts here and reads as 0.
        return fields.containsKey("LatitudeDegrees") && fields.containsKey("LongitudeDegrees");
    }

    @Override
    public ItemBuilder clone() {
        // Copies the map and the text buffer, so later changes to either object never reach the
        // other.
        ItemBuilder copy = new ItemBuilder();
        copy.fields = new HashMap<>(fields);
        copy.currentName = currentName;
        copy.text = new StringBuilder(text);
        copy.intValue = intValue;
        copy.numericValue = numericValue;
        return copy;
    }
}
