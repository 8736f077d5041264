/*
 * Callback interface that receives a HeartRateZoneMessage for each result.
 */
package unnamed;

public interface ResultListener2 {
	void onResult(HeartRateZoneMessage heartRateZoneMessage);
}
