package unnamed;

public class BaseException
    extends ProjectionException2
{

    /**
     * Constructs an exception with a detail message.
     *
     * @param s the detail message
     */
    public BaseException(String s)
    {
        super(s);
    }
}
