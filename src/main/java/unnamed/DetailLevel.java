/*
 * Three detail levels, each printed as its lowercase label; allLevels returns a new array in LOW,
 * MEDIUM, HIGH order on every call.
 */
package unnamed;

public enum DetailLevel {
    LOW ("low"),
    MEDIUM ("medium"),
    HIGH ("high");

    public String label;

    DetailLevel(String label) {
        this.label = label;
    }

    @Override
    public String toString() { return label; }

    public static DetailLevel[] allLevels() {
        return new DetailLevel[]{LOW, MEDIUM, HIGH};
    }
}
