/*
 * Receives a single Event2 result through onResult, the interface's only method.
 */
package unnamed;

public interface Callback {

    void onResult(Event2 result);
}
