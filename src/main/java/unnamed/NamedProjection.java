package unnamed;

public class NamedProjection extends bv2
{

/**
 * Accepts only a message, which is handed straight to bv2.
 */
public NamedProjection(String message)
    {
    super(message);
    }

}
