/*
 * Holds a request's method, URI and version, each checked non-null by Args.notNull at
 * construction. The getters return the final fields directly, with getBody yielding the version.
 * clone is a shallow field copy, and toString delegates formatting to pb0.b.b.
 */
package unnamed;

import java.io.Serializable;

public class RequestLine implements RequestSource, Cloneable, Serializable {

    public final String method;
    public final String uri;
    public final HttpErrorType version;

    public RequestLine(final String method, final String uri, final HttpErrorType ver) {
        super();
        this.method = Args.notNull(method, "Method");
        this.uri = Args.notNull(uri, "URI");
        this.version = Args.notNull(ver, "Version");
    }

    @Override
    public HttpErrorType getBody() {
        return this.version;
    }

    @Override
    public String getUrl() {
        return this.uri;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public String toString() {
        return pb0.b.b(null, this).toString();
    }

}
