/*
 * Mutable holder of an index, an int key and a generic value, with all three shown by toString.
 */
package unnamed;

public final class  HashCursor<VType> {
  public  int index;

  public  int key;

  public  VType value;

  @Override
  public String toString() {
    return "[cursor, index: " + index + ", key: " + key + ", value: " + value + "]";
  }
}
