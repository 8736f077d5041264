package unnamed;

public enum DistanceUnit
{

    /**
     * Distances are presented in feet
     */
    FEET("feet"),

    /**
     * Distances are presented in meters
     */
    METERS("meters");

    public String label;

    DistanceUnit(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Prints the lowercase label, not the constant name.
        return this.label;
    }
}
