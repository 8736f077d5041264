/*
 * Holds int constants, one per attribute name, each fixed to a literal value so other code can
 * refer to the attribute by name.
 */
package unnamed;

public final class Attr {
    public static final int alpha = 2130968615;
    /**
     * Declared blank and assigned in the static block, so unlike the others it is not a
     * compile-time constant: other classes read it at run time instead of inlining the value, and
     * it is set once when the class initializes.
     */
    public static final int coordinatorLayoutStyle;
    public static final int font = 2130968813;
    public static final int fontProviderAuthority = 2130968815;
    public static final int fontProviderCerts = 2130968816;
    public static final int fontProviderFetchStrategy = 2130968817;
    public static final int fontProviderFetchTimeout = 2130968818;
    public static final int fontProviderPackage = 2130968819;
    public static final int fontProviderQuery = 2130968820;
    public static final int fontStyle = 2130968821;
    public static final int fontVariationSettings = 2130968822;
    public static final int fontWeight = 2130968823;
    public static final int keylines = 2130968872;
    public static final int layout_anchor = 2130968881;
    public static final int layout_anchorGravity = 2130968882;
    public static final int layout_behavior = 2130968883;
    public static final int layout_dodgeInsetEdges = 2130968886;
    public static final int layout_insetEdge = 2130968887;
    public static final int layout_keyline = 2130968888;
    public static final int statusBarBackground = 2130969007;
    public static final int ttcIndex = 2130969106;

    static {
        coordinatorLayoutStyle = 2130968752;
    }
}
