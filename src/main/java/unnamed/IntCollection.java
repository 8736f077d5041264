/*
 * A BaseCollection that also accepts plain int values through add.
 */
package unnamed;

public interface IntCollection
        extends BaseCollection
{

    public boolean add(int newest);

}
