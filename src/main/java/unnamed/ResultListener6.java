/*
 * Single-method callback that hands an EventHolder to its implementer.
 */
package unnamed;

public interface ResultListener6 {
	public void onResult(EventHolder eventHolder);
}
