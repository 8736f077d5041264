package unnamed;

import java.io.IOException;

/**
 * A call that can be cancelled and is able to send its request and read its response.
 *
 */
public interface HttpCall extends Cloneable {

    /**
     * The HTTP request used to produce this call.
     */
    HttpRequest request();

    /**
     * Synchronously send the request and return its response.
     *
     */
    HttpResponse execute() throws IOException;

    /**
     * Schedules this call to be executed, invoking callback with the response.
     */
    void enqueue(HttpCallback callback);

    /**
     * Cancels this call.
     */
    void cancel();

    /**
     * Returns true if this call has been cancelled.
     */
    boolean isCanceled();



    /**
     * Factory for creating new calls.
     */
    interface Factory {
        /**
         * Creates a new call for each request, so cancel and isCanceled apply to that call alone.
         */
        HttpCall newCall(HttpRequest request);
    }
}
