/*
 * Callback that receives one RecordHeader as its result.
 */
package unnamed;

public interface ResultCallback3 {

	void onResult(RecordHeader recordHeader);
}
