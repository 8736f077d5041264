/*
 * Thread with a volatile stopRequested flag, set by requestStop, whose change is visible across
 * threads.
 */
package unnamed;

public class StoppableThread extends Thread {

    public volatile boolean stopRequested;


    public void requestStop() {
        stopRequested = true;
    }

}
