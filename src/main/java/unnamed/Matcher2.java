/*
 * Single test deciding whether a given MatchEntry matches.
 */
package unnamed;

public interface Matcher2 {

  boolean matches(MatchEntry entry);

}
