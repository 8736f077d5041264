/*
 * Handler2 extension whose handle call returns an HttpResult or throws HandlerException.
 */
package unnamed;

public interface ContextRequestHandler extends Handler2 {

    HttpResult handle(bs0 c, pl1 httpRequest, gk1 ctx) throws HandlerException;
}
