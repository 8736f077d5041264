/*
 * A test on an int index together with a value, returning a boolean.
 */
package unnamed;

/**
 * 索引谓词接口。
 */
public interface IndexedPredicate<VType> {
  boolean apply(int i, VType vtype);
}
