/*
 * Callback interface with one method that receives an Event.
 */
package unnamed;

public interface Listener {
	void onEvent(Event event);
}
