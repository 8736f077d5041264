/*
 * Names three display choices; parse maps only the exact lowercase strings to them and throws
 * IllegalArgumentException for anything else, including null or other casing.
 */
package unnamed;

public enum DisplayMode {

    NEVER, ALWAYS, IFSPACE;

    DisplayMode() {
    }

    public static DisplayMode parse(String s) {
        if ("never".equals(s)) {
            return NEVER;
        }
        else if ("always".equals(s)) {
            return ALWAYS;
        }
        else if ("ifspace".equals(s)) {
            return IFSPACE;
        }
        throw new IllegalArgumentException("Invalid value for Display: " + s);
    }
}
