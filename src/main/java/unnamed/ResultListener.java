/*
 * Callback that receives a JsonResult through onResult.
 */
package unnamed;

public interface ResultListener {

    void onResult(JsonResult objJson);
}
