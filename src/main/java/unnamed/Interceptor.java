/*
 * Defines one step in a request chain. intercept gets a Chain that exposes the request, an
 * optional connection and the timeouts, and calls proceed to hand a request onward and get its
 * response.
 */
package unnamed;

import java.io.IOException;

import javax.annotation.Nullable;

public interface Interceptor {
  HttpResponse intercept(Chain chain) throws IOException;

  interface Chain {
    HttpRequest request();

    HttpResponse proceed(HttpRequest request) throws IOException;

    @Nullable Connection connection();

    int connectTimeout();

    int readTimeout();

    int writeTimeout();
  }
}
