/*
 * Keeps the content encoding, content type and chunked flag behind the HttpResponse2 getters, with
 * setters that overwrite them. Subclasses supply the rest of the response.
 */
package unnamed;

public abstract class Message2 implements HttpResponse2 {
    public HttpResult encoding;
    public HttpResult contentType;
    public boolean chunked;

    /**
     * A non-null name is wrapped in a "Content-Type" header. Null clears the content type instead
     * of creating a header.
     */
    public void setContentTypeName(String name) {
        this.setContentType(name != null?new Header("Content-Type", name):null);
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public void setEncoding(HttpResult encoding) {
        this.encoding = encoding;
    }

    @Override
    public HttpResult getEncoding() {
        return this.encoding;
    }

    @Override
    public HttpResult getContentType() {
        return this.contentType;
    }

    public void setContentType(HttpResult contentType) {
        this.contentType = contentType;
    }

    @Override
    public boolean isChunked() {
        return this.chunked;
    }
}
