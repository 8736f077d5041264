package unnamed;

/**
 * Callback that receives a result.
 */
public interface ResultCallback7 {
    /**
     * Processes the result.
     *
     * @param result
     *            the result which needs to be processed.
     */
    void onResult(RequestResult result);
}
