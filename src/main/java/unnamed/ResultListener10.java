/*
 * Callback interface that receives one result payload through onResult.
 */
package unnamed;

public interface ResultListener10 {
	void onResult(ResultPayload ro);
}
