/*
 * Callback interface that delivers one ResultData value through onResult.
 */
package unnamed;

public interface ResultCallback8 {
    void onResult(ResultData result);
}
