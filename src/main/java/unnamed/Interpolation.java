/*
 * Interpolation modes with a lookup by name.
 */
package unnamed;

/**
 * Enumerates interpolation algorithms
 */
public enum Interpolation {
  NO, CUBIC;

  public static Interpolation[] all() {
    return new Interpolation[] { NO, CUBIC };
  }

  /**
   * Only the exact, case-sensitive name cubic gives CUBIC; anything else, null included, gives NO.
   */
  public static Interpolation fromName(String name) {
    if ("cubic".equals(name)) {
      return CUBIC;
    } else {
      return NO;
    }
  }
}
