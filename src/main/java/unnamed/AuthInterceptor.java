/*
 * Rebuilds each outgoing request with an Accept header for JSON and the configured Authorization
 * header, keeping the original method and body, then hands the rebuilt request to the rest of the
 * chain.
 */
package unnamed;

import java.io.IOException;

public class AuthInterceptor implements Interceptor {
    /**
     * Sent as the Authorization header value on every request this interceptor handles.
     */
    public final String authHeader;

    public AuthInterceptor(String authHeader) {
        this.authHeader = authHeader;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest originalRequest = chain.request();

        HttpRequest authenticatedRequest = originalRequest.toBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", authHeader)
                .method(originalRequest.method(), originalRequest.body())
                .build();

        return chain.proceed(authenticatedRequest);
    }
}
