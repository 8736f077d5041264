/*
 * Holds a person's age, weight, sex and heart-rate limits and derives five zone floors from the
 * heart-rate reserve. It uses these to sort a heart rate into zones 0 to 5 and to give its percent
 * of the reserve. It also estimates calories, from the heart rate or, when the rate is 0, from
 * intensity and weight.
 */
package unnamed;

public class HeartRateZoneModel {
	public final float age;
	public final boolean male;
	public final float weight;
	public final float heartRateRange;
	public final float restingHeartRate;
	public final float maxHeartRate;
	public final float zone1Floor;
	public final float zone2Floor;
	public final float zone3Floor;
	public final float zone4Floor;
	public final float zone5Floor;
	public final float efficiency;

	public HeartRateZoneModel(float age, float weight, float maxHeartRate, float restingHeartRate, boolean isMale, float efficiency) {
		this.age = age;
		this.weight = weight;
		this.maxHeartRate = maxHeartRate;
		this.restingHeartRate = restingHeartRate;
		this.male = isMale;
		this.efficiency = efficiency;
		// An invalid pair (max not above resting, or resting not positive) gives a range of 0.
		// Every floor then equals restingHeartRate, and zones and percentages are turned off.
		if (maxHeartRate > restingHeartRate && restingHeartRate > 0.0f) {
			this.heartRateRange = maxHeartRate - restingHeartRate;
		} else {
			this.heartRateRange = 0.0f;
		}
		// For example, resting 60 and max 180 give a range of 120 and floors of 120, 132, 144, 156
		// and 168.
		this.zone1Floor = (this.heartRateRange * 0.5f) + restingHeartRate;
		this.zone2Floor = (this.heartRateRange * 0.6f) + restingHeartRate;
		this.zone3Floor = (this.heartRateRange * 0.7f) + restingHeartRate;
		this.zone4Floor = (this.heartRateRange * 0.8f) + restingHeartRate;
		this.zone5Floor = (this.heartRateRange * 0.9f) + restingHeartRate;
	}

	public double calories(long durationMillis, float heartRate, float intensity) {
		double result;
		if (heartRate == 0.0F) {
			// Without a heart rate, only the fractional part of intensity is used and the duration
			// is truncated to whole minutes. For example, intensity 1.5, weight 70 and 10 minutes
			// give 0.5*70*2.2*10 = 770.
			double weighted = (intensity - (int) intensity) * this.weight;
			result = weighted * 2.2D * (double) (durationMillis / 60000L);
		} else {
			double kcalPerHour;
			// Heart-rate based estimate, with separate coefficients for men and women
			if (this.male) {
				kcalPerHour = (heartRate * 0.6309D + -55.0969D + this.weight * 0.1988D + this.age * 0.2017D) / 4.184D * 60.0D;
			} else {
				kcalPerHour = (heartRate * 0.4472D + -20.4022D - this.weight * 0.1263D + this.age * 0.074D) / 4.184D * 60.0D;
			}
			// Scales the hourly estimate by the duration in hours. A negative result is returned
			// as 0.
			result = kcalPerHour * durationMillis / 3600000.0D;
		}
		if (result > 0.0D)
			return result;
		return 0.0D;
	}

	public int zone(float heartRate) {
		if (heartRate < this.zone1Floor) {
			return 0;
		}
		// Checked after the zone-1 test, so with no valid range every rate returns 0.
		if (this.heartRateRange == 0.0F) {
			return 0;
		}
		if (heartRate < this.zone2Floor) {
			return 1;
		}
		if (heartRate < this.zone3Floor) {
			return 2;
		}
		if (heartRate < this.zone4Floor) {
			return 3;
		}
		if (heartRate < this.zone5Floor) {
			return 4;
		}
		return 5;
	}

	public int percentOfRange(float heartRate) {
		if (this.heartRateRange > 0.0F && heartRate > this.restingHeartRate)
			return (int)((heartRate - this.restingHeartRate) * 100.0F / this.heartRateRange);
		return 0;
	}
}
