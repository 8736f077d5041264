/*
 * Observer2 implementation that declares no members of its own.
 */
package unnamed;

public class NoOpListener implements Observer2 {}
