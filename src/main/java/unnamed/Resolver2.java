package unnamed;

/**
 * A contract for handlers that check whether a cursor and range are accepted, then produce
 * results.
 */
public interface Resolver2
{
    public boolean accepts(CharCursor cur, Range range);
    public HttpResult handle(CharCursor cur) throws DataRuntimeException;
    public Result2 handleWithContext(CharCursor cur, Range range) throws DataRuntimeException;
}
