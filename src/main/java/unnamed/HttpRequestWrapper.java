package unnamed;

/**
 * An HTTP request message built from a request line. Its method and uri are copied once at
 * construction. If delegate is later set to null, getRequestLine rebuilds a line from those copies
 * using the default protocol version.
 */
public class HttpRequestWrapper extends AbstractHttpMessage implements HttpRequest
{
    public final String method;
    public final String uri;
    public RequestSource delegate;

    public HttpRequestWrapper(final String method, final String uri,
                              final HttpErrorType ver) {
        this(new RequestLine(method, uri, ver));
    }

    @Override
    public RequestSource getRequestLine() {
        if (this.delegate == null) {
            this.delegate = new RequestLine(this.method, this.uri, HttpVersion.DEFAULT);
        }
        return this.delegate;
    }

    public HttpRequestWrapper(final RequestSource requestLine) {
        super();
        // The request line must be non-null; Args.notNull checks it before its method and URL are
        // read.
        this.delegate = Args.notNull(requestLine, "Request line");
        this.method = requestLine.getMethod();
        this.uri = requestLine.getUrl();
    }

    @Override
    public HttpErrorType getProtocolVersion() {
        return this.getRequestLine().getProtocolVersion();
    }

    @Override
    public String toString() {
        // Prints the method, URI and headers separated by spaces.
        return this.method + " " + this.uri + " " + headers;
    }
}
