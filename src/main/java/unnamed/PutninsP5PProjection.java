package unnamed;

public class PutninsP5PProjection extends PutninsP5Projection
{

/**
 * Apart from its name, this variant only sets the N and O coefficients of PutninsP5Projection.
 */
public PutninsP5PProjection()
    {
    N = 1.5;
    O = 0.5;
    }

@Override
public String toString()
    {
    return("Putnins P5P");
    }

}
