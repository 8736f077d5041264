/*
 * Receives the outcome of a route calculation as one RouteResult.
 */
package unnamed;

public interface ResultCallback6 {
    void onResult(RouteResult result);
}
