/*
 * Callback interface receiving one wy3 event per call.
 */
package unnamed;

public interface Listener2 {
    void onEvent(wy3 e);
}
