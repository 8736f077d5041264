/*
 * Receives a ServiceEvent through its single onResult method.
 */
package unnamed;

public interface ResultCallback9 {

    public void onResult(ServiceEvent event);
}
