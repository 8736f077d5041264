/*
 * Pattern element tried against a CharSequence at an anchor position, with shared MatchState.
 */
package unnamed;

public interface PatternElement {
	public abstract int matchAt(MatchState match, CharSequence input, int anchor);
	public abstract int getCount();
}
