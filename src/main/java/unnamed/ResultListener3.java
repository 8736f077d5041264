package unnamed;

/**
 * Single-method callback that receives each ReadResult through onResult.
 */
public interface ResultListener3 {
    void onResult(ReadResult result);
}
