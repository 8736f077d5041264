/*
 * Callback that receives state updates one at a time and is notified on reset.
 */
package unnamed;

public interface StateListener {
    void onUpdate(StateUpdate update);
    void onReset();
}
