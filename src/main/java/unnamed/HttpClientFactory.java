/*
 * Builds an Apache HttpClient that uses one timeout for connecting, for leasing a pooled
 * connection and for each socket read, takes proxy and SSL settings from system properties, and
 * can carry credentials; the caller owns the client and must close it.
 */
package unnamed;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import java.net.URI;

/**
 * Makes the HTTP client for one request: connect and read time out after the given milliseconds;
 * with credentials, Basic auth is sent to the url's host.
 */
public class HttpClientFactory {

    public static CloseableHttpClient create(String url, Credentials credentials, int timeout) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .setExpectContinueEnabled(false)
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(config);
        if (credentials != null) {
            // A url that is not a valid URI throws IllegalArgumentException here.
            URI uri = URI.create(url);
            CredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(new AuthScope(uri.getHost(), AuthScope.ANY_PORT), credentials);
            builder.setDefaultCredentialsProvider(provider);
        }
        return builder.build();
    }
}
