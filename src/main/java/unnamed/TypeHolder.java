/*
 * Interface with one method that returns a Class object.
 */
package unnamed;

public interface TypeHolder {
	  Class<?> getType();
}
