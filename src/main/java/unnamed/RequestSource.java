/*
 * Describes an HTTP request by its URL, method and body.
 */
package unnamed;

public interface RequestSource {
    String getUrl();
    String getMethod();
    HttpErrorType getBody();

}
