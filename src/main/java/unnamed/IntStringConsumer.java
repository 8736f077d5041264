/*
 * Callback that takes an int and a String key.
 */
package unnamed;

public interface IntStringConsumer {
	void accept(int i, String key);
}
