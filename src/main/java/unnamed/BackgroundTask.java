/*
 * Runnable base whose cancel sets a volatile flag visible across threads.
 */
package unnamed;

public abstract class BackgroundTask implements Runnable {
	
    public volatile boolean cancelled;
    
    public void cancel() {
    	cancelled=true;
    }

}
