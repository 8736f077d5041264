/*
 * Always answers b with the proxy host given at construction, ignoring target, request and
 * context; the host passes through b60.h first.
 */
package unnamed;

public class ProxyHostHolder extends cw0 {

    public final tk1 proxyHost;

    public ProxyHostHolder(final tk1 proxyHost, final r83 schemePortResolver) {
        super(schemePortResolver);
        this.proxyHost = b60.h(proxyHost, "Proxy host");
    }

    @Override
    public tk1 b(
            final tk1 target,
            final pl1 request,
            final gk1 context) throws ok1 {
        return proxyHost;
    }

}
