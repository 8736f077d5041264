/*
 * Deprecated single-method interface that reports whether something is ready.
 */
package unnamed;

@Deprecated
public interface ReadyCheck {
    boolean isReady();
}
