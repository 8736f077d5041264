/*
 * Declares a test of whether a request can be handled and the call producing its response; both
 * may throw ProjectionException2.
 */
package unnamed;

public interface RequestHandler {
    boolean canProcess(RequestMessage rm, ClientOptions io, RequestContext httpCont) throws ProjectionException2;
    Response3 process(RequestMessage rm, ClientOptions io, RequestContext httpCont) throws ProjectionException2;
}
