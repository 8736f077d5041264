package unnamed;

public interface ResultListener4
{

    /**
     * Called with a result.
     * @param result the result.
     */
    void onResult(Result result);
}
