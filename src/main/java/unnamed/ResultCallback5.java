/*
 * Callback interface receiving one RecordBody through its single onResult method.
 */
package unnamed;

public interface ResultCallback5 {
    void onResult(RecordBody recordBody);
}
