package unnamed;

/**
 * Listener that receives progress updates.
 */
public interface ProgressListener
{

	/**
	 * Called with the current progress.
	 *
	 * @param current - The current amount.
	 * @param total - The total amount.
	 */
	void onProgress(long current, long total);

}
