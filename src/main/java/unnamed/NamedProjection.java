package unnamed;

import org.locationtech.proj4j.Proj4jException;

public class NamedProjection extends Proj4jException
{

/**
 * Accepts only a message, which is handed straight to Proj4jException.
 */
public NamedProjection(String message)
    {
    super(message);
    }

}
