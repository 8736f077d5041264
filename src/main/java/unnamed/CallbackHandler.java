/*
 * Single-method listener interface; implementations react to a CallbackEvent passed to onEvent.
 */
package unnamed;

public interface CallbackHandler {
	void onEvent( CallbackEvent event );
}
