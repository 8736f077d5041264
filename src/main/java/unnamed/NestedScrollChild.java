/*
 * Interface for a child that can take part in nested scrolling and stop it.
 */
package unnamed;

public interface NestedScrollChild {
	boolean isNestedScrollingEnabled();

	void stopNestedScroll();
}
