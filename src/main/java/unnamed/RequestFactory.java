/*
 * Builds an HttpRoute from a request line, a client and a context; may throw ProtocolException.
 */
package unnamed;

public interface RequestFactory {

    HttpRoute create(
            final RequestLine requestLine,
            final HttpClient clientDispatch,
            final HttpContext defaultConnection) throws ProtocolException;

}
