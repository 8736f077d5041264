package unnamed;

import java.io.Serializable;
import java.util.Locale;

/** The course and speed data extension of an APRS position ("088/036": degrees, knots). */
public class CourseEntity extends NamedEntity implements Serializable {
    public final int course;
    public final int knots;

    public CourseEntity(int course, int knots) {
        this.course = course;
        this.knots = knots;
    }

    /** The course in degrees. */
    public float getValue() {
        return course;
    }

    @Override
    public String getName() {
        return String.format(Locale.US, "%d kn, %d\u00b0", knots, course);
    }
}
