/*
 * Generic single-method test applied to one value of type KType.
 */
package unnamed;

public interface Predicate<KType> {
  boolean apply(KType value);
}
