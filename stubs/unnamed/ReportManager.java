package unnamed;

/**
 * Stand-in for the crash-report service the app starts with (an outside reporting library that is
 * not in the tree). The application only holds its instance; under the test host nothing is
 * collected or sent.
 */
public class ReportManager {

    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        return INSTANCE;
    }
}
