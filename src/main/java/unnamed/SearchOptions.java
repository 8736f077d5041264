/*
 * Stores a latitude/longitude pair, checked through mapsforge when Parameters.VALIDATE_COORDINATES
 * is set. Equality, hashing and ordering all use latitude first and then longitude. Distances are
 * measured with LatLongUtils.
 */
package unnamed;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.Parameters;

import java.util.regex.Pattern;

public class SearchOptions
        implements Comparable<SearchOptions>
{
    /**
     * Matches text holding "POINT(a b)", with optional whitespace after POINT. Group 1 captures
     * the first number and group 2 the second. Only digits and dots are accepted, so a minus sign
     * stops a match.
     */
    public final static Pattern POINT_PATTERN = Pattern.compile(".*POINT\\s?\\(([\\d\\.]+)\\s([\\d\\.]+)\\).*");

    public final double latitude;
    public final double longitude;

    public SearchOptions(double latitude, double longitude)
            throws IllegalArgumentException
    {
        // When validation is on, an out-of-range coordinate makes the mapsforge validator throw
        // IllegalArgumentException, so no object is built.
        this.latitude = Parameters.VALIDATE_COORDINATES ? LatLongUtils.validateLatitude(latitude) : latitude;
        this.longitude = Parameters.VALIDATE_COORDINATES ? LatLongUtils.validateLongitude(longitude) : longitude;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof SearchOptions)) return false;

        SearchOptions that = (SearchOptions) o;

        if (latitude != that.latitude) return false;
        return longitude == that.longitude;

    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Each double is folded into an int by XOR-ing the high and low halves of its bit pattern,
        // and the two results are combined with the usual multiplier 31.
        result = 31 + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int compareTo(SearchOptions o)
    {
        SearchOptions that = o;
        // Sorts by latitude and breaks ties by longitude; for example (10,5) sorts before (10,7),
        // and both sort before (11,0). Every comparison with NaN is false, so a NaN coordinate
        // gives 0.
        return (this.latitude > that.latitude || (this.latitude == that.latitude && this.longitude > that.longitude)) ? 1
                : (this.latitude < that.latitude || (this.latitude == that.latitude && this.longitude < that.longitude)) ? -1
                : 0;
    }

    public double distanceTo(SearchOptions other)
    {
        return LatLongUtils.distance(new LatLong(latitude, longitude), new LatLong(other.latitude, other.longitude));
    }

    @Override
    public String toString()
    {
        return "latitude=" + latitude + ", longitude=" + longitude;
    }
}
