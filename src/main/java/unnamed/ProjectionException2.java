package unnamed;

import org.apache.http.HttpException;

/**
 * Adds nothing beyond constructors that pass through to HttpException.
 */
public class ProjectionException2 extends HttpException {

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
