/*
 * Callback that receives one software message through onResult.
 */
package unnamed;

public interface ResultListener7 {

    void onResult(SoftwareMessage object);
}
