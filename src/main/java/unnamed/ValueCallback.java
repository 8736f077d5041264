/*
 * Callback with one method, onValue, that receives a CallbackValue.
 */
package unnamed;

public interface ValueCallback {
    void onValue(CallbackValue value);
}
