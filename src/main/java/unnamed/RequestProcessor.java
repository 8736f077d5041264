/*
 * Each loop lets an interceptor's exception propagate, so processing stops at the first
 * interceptor that throws. Both lists are public and mutable, and the append methods skip null.
 * Index lookups return null outside the range instead of throwing. clone and copyTo copy the list
 * contents, so the target gets its own lists but shares the interceptor objects.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link HttpProcessor} that keeps lists of request and response interceptors
 * and runs each list in the order in which the interceptors were added.
 */
@Deprecated
public final class RequestProcessor implements HttpProcessor, Cloneable {
    public final List<ExchangeHandler> requestInterceptors;
    public final List<RequestHandler4> responseInterceptors;

    public RequestProcessor() {
        requestInterceptors = new ArrayList<>();
        responseInterceptors = new ArrayList<>();
    }

    @Override
    public void processRequest(final HttpRequest request, final HttpContext context)
            throws IOException, ProtocolException {
        for (final ExchangeHandler interceptor : requestInterceptors) {
            interceptor.handle(request, context);
        }
    }

    @Override
    public void processResponse(final ClientOptions response, final HttpContext context)
            throws IOException, ProtocolException {
        for (final RequestHandler4 interceptor : responseInterceptors) {
            interceptor.handle(response, context);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance rather than calling super.clone, so CloneNotSupportedException
        // is never actually thrown here.
        final RequestProcessor clone = new RequestProcessor();
        copyTo(clone);
        return clone;
    }

    public void copyTo(final RequestProcessor target) {
        // Clearing first makes copyTo replace the target's interceptors rather than add to them.
        // For example, a target with 2 entries and a source with 3 ends up with those 3.
        target.requestInterceptors.clear();
        target.requestInterceptors.addAll(this.requestInterceptors);
        target.responseInterceptors.clear();
        target.responseInterceptors.addAll(this.responseInterceptors);
    }

    public ExchangeHandler getRequestInterceptor(final int index) {
        // Any index below 0 or at or above size gives null. For example, with 2 interceptors,
        // index 2 returns null.
        if (index < 0) {
            return null;
        }
        if (index >= this.requestInterceptors.size()) {
            return null;
        }
        return this.requestInterceptors.get(index);
    }

    public RequestHandler4 getResponseInterceptor(final int index) {
        if (index < 0) {
            return null;
        }
        if (index >= this.responseInterceptors.size()) {
            return null;
        }
        return this.responseInterceptors.get(index);
    }

    /**
     * Final entry point that delegates to the overridable append method, so null is ignored here
     * too.
     */
    public final void addRequestInterceptor(ExchangeHandler itcp) {
        appendRequestInterceptor(itcp);
    }

    public final void addResponseInterceptor(RequestHandler4 itcp) {
        appendResponseInterceptor(itcp);
    }

    public void appendRequestInterceptor(final ExchangeHandler interceptor) {
        // A null interceptor is dropped silently, so the count does not change.
        if (interceptor == null) {
            return;
        }
        this.requestInterceptors.add(interceptor);
    }

    public void appendResponseInterceptor(final RequestHandler4 interceptor) {
        if (interceptor == null) {
            return;
        }
        this.responseInterceptors.add(interceptor);
    }

    public int getRequestInterceptorCount() {
        return this.requestInterceptors.size();
    }

    public int getResponseInterceptorCount() {
        return this.responseInterceptors.size();
    }
}
