/*
 * A Joda time zone with the id "UTC" and a fixed zero offset. Every offset query returns 0, and
 * the transition queries return the given instant, which marks the zone as having no transitions.
 * A shared instance is kept in UTC.
 */
package unnamed;

import org.joda.time.DateTimeZone;

public final class UtcZone
    extends DateTimeZone
{

    public static final DateTimeZone UTC = new UtcZone();

    public UtcZone()
    {
        super("UTC");
    }


    @Override
    public String getNameKey(long instant)
    {
        return "UTC";
    }

    @Override
    public int getOffset(long instant)
    {
        return 0;
    }

    @Override
    public int getStandardOffset(long instant)
    {
        return 0;
    }

    @Override
    public int getOffsetFromLocal(long instant)
    {
        return 0;
    }

    @Override
    public long nextTransition(long instant)
    {
        // Returning the same instant tells Joda that the zone has no further offset changes.
        return instant;
    }

    @Override
    public long previousTransition(long instant)
    {
        return instant;
    }

    @Override
    public boolean isFixed()
    {
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Every UtcZone is equal to every other one. hashCode uses the id, which is "UTC" for all
        // of them, so it agrees with this.
        return obj instanceof UtcZone;
    }

    @Override
    public int hashCode()
    {
        return getID().hashCode();
    }

}
