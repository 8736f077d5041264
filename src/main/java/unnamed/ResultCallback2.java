/*
 * Receives a single ResultValue once a result is available.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(ResultValue result);
}
