package unnamed;

import java.io.Serializable;

/**
 * Semantic version.
 *
 */
public class SemanticVersion implements Comparable<SemanticVersion>, Serializable {

  /**
   * A shared instance: all numbers are 0, the qualifier is null and both names are "".
   */
  public static final SemanticVersion EMPTY = new SemanticVersion(0, 0, 0, null, null, null);

  /**
   * the major version number.
   */
  public final int major;

  /**
   * the minor version number.
   */
  public final int minor;

  /**
   * the patch number.
   */
  public final int patch;

  /**
   * the qualifier or <code>null</code> if no qualifier is given.
   */
  public final String qualifier;

  /**
   * First name component of this version; empty if none was given.
   */
  public final String primaryName;

  /**
   * Second name component of this version; empty if none was given.
   */
  public final String secondaryName;

  /**
   * Defines a major version number, minor version number, patch number, an optional qualifier string
   * and 2 optional name parts.
   *
   * @param major the major version number.
   * @param minor the minor version number.
   * @param patch the patch number.
   * @param qualifier the qualifier string or <code>null</code> if no qualifier is given.
   * @param primaryName the first name component, may be <code>null</code> to denote no
   *     name.
   * @param secondaryName the second name component, may be <code>null</code> to denote no
   *     name.
   */
  public SemanticVersion(
      int major,
      int minor,
      int patch,
      String qualifier,
      String primaryName,
      String secondaryName
  ) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.qualifier = qualifier;
    // Null names become "" so compareTo, equals and hashCode never dereference null.
    this.primaryName =  primaryName == null ? "" : primaryName;
    this.secondaryName = secondaryName == null ? "" : secondaryName;
  }

  @Override
  public int compareTo(SemanticVersion o) {
    if (o == this) {
      return 0;
    }
    // Orders by primary name, then secondary name, then major, minor and patch. The qualifier is
    // ignored, so 1.0.0-a and 1.0.0-b compare as 0.
    int diff = this.primaryName.compareTo(o.primaryName);
    if (diff == 0) {
      diff = this.secondaryName.compareTo(o.secondaryName);
      if (diff == 0) {
        diff = this.major - o.major;
        if (diff == 0) {
          diff = this.minor - o.minor;
          if (diff == 0) {
            diff = this.patch - o.patch;
          }
        }
      }
    }
    return diff;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class match is required, so a subclass instance never equals a base instance.
    if (obj.getClass() != this.getClass()) {
      return false;
    }
    final SemanticVersion other = (SemanticVersion) obj;
    // The qualifier is left out of equality, which keeps equals consistent with compareTo.
    if (other.major != this.major) {
      return false;
    }
    if (other.minor != this.minor) {
      return false;
    }
    if (other.patch != this.patch) {
      return false;
    }
    if (!other.secondaryName.equals(this.secondaryName)) {
      return false;
    }
    if (!other.primaryName.equals(this.primaryName)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only fields that equals compares, so equal versions hash alike.
    return this.secondaryName.hashCode() ^ (this.major + this.primaryName.hashCode() - this.minor
        + this.patch);
  }

  @Override
  public String toString() {
    // Names are not printed. For example, 1.2.3 with qualifier "beta" prints 1.2.3-beta.
    StringBuilder str = new StringBuilder();
    str.append(this.major);
    str.append('.');
    str.append(this.minor);
    str.append('.');
    str.append(this.patch);
    if (this.hasQualifier()) {
      str.append('-');
      str.append(this.qualifier);
    }
    return str.toString();
  }

  /**
   * Get an empty version, with all numbers set to <code>0</code>, no qualifier and empty names.
   *
   * @return an empty version
   */
  public static SemanticVersion empty() {
    return EMPTY;
  }

  /**
   * returns the secondary name.
   *
   * @return the secondary name
   */
  public String getSecondaryName() {
    return secondaryName;
  }

  public boolean hasQualifier() {
    // Both null and "" count as no qualifier.
    return this.qualifier != null  && this.qualifier.length() > 0;
  }
}
