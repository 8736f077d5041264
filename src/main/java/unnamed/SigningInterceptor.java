/*
 * Signs each outgoing request with the stored credentials. The chain is cast to RealChain, so any
 * other Chain implementation fails with ClassCastException. The signed request, the original
 * request and the signer context's options are then handed to proceedWith.
 */
package unnamed;

import java.io.IOException;

public final class SigningInterceptor implements Interceptor {
    public final Credentials credentials;

    public SigningInterceptor(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        RealChain realChain = (RealChain) chain;
        HttpRequest originalRequest = realChain.request();

        SignerContext signerContext = realChain.getSignerContext();

        // Every method except GET has its body included in signing, and the method name comparison
        // is case-sensitive.
        boolean needsBody = !originalRequest.method().equals(("GET"));
        HttpRequest signedRequest = signerContext.sign(credentials, chain, needsBody);

        return realChain.proceedWith(originalRequest, signerContext, signedRequest, signerContext.getOptions());
    }
}
