package unnamed;

/** The trip computer's orientation page: the dashboard fields, the compass ones fed by the sensors. */
public class OrientationDashboardFragment extends MainDashboardFragment {
}
