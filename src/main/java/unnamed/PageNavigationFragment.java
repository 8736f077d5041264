package unnamed;

/** The trip computer's last page: the dashboard fields of the followed route or waypoint. */
public class PageNavigationFragment extends MainDashboardFragment {
}
