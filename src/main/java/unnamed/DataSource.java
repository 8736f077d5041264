/*
 * Declares one accessor that returns a source's AbstractToggle.
 */
package unnamed;

public interface DataSource {
	AbstractToggle getToggle();
}
