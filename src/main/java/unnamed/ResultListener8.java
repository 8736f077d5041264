/*
 * Single-method callback that receives one ResultItem result.
 */
package unnamed;

public interface ResultListener8 {
	void onResult(ResultItem re);
}
