/*
 * Callback interface through which a ParseEvent result is delivered.
 */
package unnamed;

public interface ParseEventListener {
    public void onResult(ParseEvent parseEvent);
}
