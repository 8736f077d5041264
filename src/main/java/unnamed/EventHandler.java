/*
 * Callback contract that receives one Event per call.
 */
package unnamed;

public interface EventHandler {
    void handle(Event e);
}
