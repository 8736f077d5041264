/*
 * Cloneable int-to-int index mapping whose clone returns an IntTransform.
 */
package unnamed;

public interface IntTransform extends Cloneable {
	public IntTransform clone();
	public int mapIndex (int i);
}
