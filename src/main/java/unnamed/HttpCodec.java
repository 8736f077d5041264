/*
 * Interface for one HTTP exchange: writes request headers and body, flushes or finishes the
 * request, reads response headers, opens the response body and can cancel.
 */
package unnamed;

import java.io.IOException;

public interface HttpCodec {
	void cancel();

	RequestBodySink createRequestBody(HttpRequest request, long contentLength);

	void finishRequest() throws IOException;

	void flushRequest() throws IOException;

	ResponseBody openResponseBody(HttpResponse response) throws IOException;

	HttpResponse.Builder readResponseHeaders(boolean expectContinue) throws IOException;

	void writeRequestHeaders(HttpRequest request) throws IOException;
}
