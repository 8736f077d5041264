/*
 * Three rank kinds, each holding a fixed integer code returned by getCode.
 */
package unnamed;

public enum RankType {
	OVERALL(2),
	PR(3),
	YEAR_OVERALL(5);

	public int code;

	RankType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
