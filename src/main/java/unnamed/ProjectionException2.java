package unnamed;

/**
 * Adds nothing beyond constructors that pass through to ok1.
 */
public class ProjectionException2 extends ok1 {

  public ProjectionException2() {
    super();
  }
  
  public ProjectionException2(String message) {
    super(message);
  }
  
  public ProjectionException2(String message, Throwable cause) {
    super(message, cause);
  }
}
