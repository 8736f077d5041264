package unnamed;

import org.locationtech.proj4j.ProjectionException;

/**
 * Function for combining two (x, y) to (x, y)
 */
public interface Combiner {
  /**
   * Implementations may throw ProjectionException when the two points cannot be combined.
   */
  ProjectionPoint combine(ProjectionPoint p1, ProjectionPoint p2)
      throws ProjectionException;
}
