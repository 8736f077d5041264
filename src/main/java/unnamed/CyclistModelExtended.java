package unnamed;

/**
 * The heart-rate model for a profile with a known VO2max: calories from heart rate, VO2max, weight
 * and age (Keytel et al. 2005, the formula with VO2max).
 */
public class CyclistModelExtended extends HeartRateZoneModel {
	public final float vo2max;

	public CyclistModelExtended(float age, float weight, float maxHeartRate, float restingHeartRate, boolean isMale, float vo2max, float efficiency) {
		super(age, weight, maxHeartRate, restingHeartRate, isMale, efficiency);
		this.vo2max = vo2max;
	}

	@Override
	public double calories(long durationMillis, float heartRate, float intensity) {
		if (heartRate == 0.0F) {
			return super.calories(durationMillis, heartRate, intensity);
		}
		double kcalPerMinute;
		if (this.male) {
			kcalPerMinute = (-95.7735D + 0.634D * heartRate + 0.404D * this.vo2max + 0.394D * this.weight + 0.271D * this.age) / 4.184D;
		} else {
			kcalPerMinute = (-59.3954D + 0.45D * heartRate + 0.380D * this.vo2max + 0.103D * this.weight + 0.274D * this.age) / 4.184D;
		}
		double result = kcalPerMinute * durationMillis / 60000.0D;
		return result > 0.0D ? result : 0.0D;
	}
}
