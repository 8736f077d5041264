/*
 * A named entity that stores a distance in whole miles and builds its name from that distance.
 */
package unnamed;

import java.io.Serializable;

public class MileRange
        extends NamedEntity
        implements Serializable
{
    public int miles;

    public MileRange(int miles)
    {
        this.setMiles(miles);
    }

    public void setMiles(int miles)
    {
        this.miles = miles;
    }

    @Override
    public String getName()
    {
        // The name is built on every call, so a value of 5 gives "Range of 5 miles" and follows
        // any later setMiles.
        return "Range of " + miles + " miles";
    }
}
