/*
 * Supplies int values by index, together with the Interpolator they come from.
 */
package unnamed;

public interface ValueProvider {
    Interpolator getSource();
    int getValue(int index);

}
