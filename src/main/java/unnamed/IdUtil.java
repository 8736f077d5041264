package unnamed;

import java.util.List;

/** Utility class for dealing with string ids. */
public final class IdUtil {

  /**
   * Checks whether the given array uses the string hash of the given string. For example to check
   * if the array contains "id1" call {@code IdUtil.containsHash(array, "id1".hashCode())}.
   *
   * @param array the array containing hashes of ids
   * @param stringHash the hash of the id string
   * @return <code>true</code> if the array uses this hash
   */
  public static boolean containsHash(int[] array, int stringHash) {
    // A linear scan. Different strings can share a hash, so true does not prove the id itself is
    // present.
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == stringHash) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts a list of id strings into an array of hashes. The array contains the hash
   * codes of the id strings.
   *
   * @param ids a list of id strings.
   * @return an array of id hashes
   */
  public static int[] toHashArray(List<String> ids) {
    // Keeps list order and duplicates. An empty list gives an empty array.
    int[] array = new int[ids.size()];
    int size = ids.size();
    for (int i = 0; i < size; ++i) {
      array[i] = hashOf(ids.get(i));
    }
    return array;
  }

  /**
   * Returns the hash of the given id string. Ids are case sensitive.
   *
   * @param id an id string
   * @return the hash value for the given string
   */
  public static int hashOf(String id) {
    // String.hashCode is defined by its characters alone, so "Id" and "id" hash differently and
    // the result is the same on every run.
    return id.hashCode();
  }
}
