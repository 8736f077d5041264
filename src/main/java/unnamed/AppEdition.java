package unnamed;

/**
 * Edition switches the navigation drawer reads to hide items; the plain phone edition shows all.
 */
public final class AppEdition {

    private AppEdition() {
    }

    public static final boolean noDonations = false;
    public static final boolean restricted = false;
    public static final boolean noHelp = false;
    public static final boolean noWaypointTools = false;
    public static final boolean altIconEdition = false;
}
