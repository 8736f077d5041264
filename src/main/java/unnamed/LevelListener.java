/*
 * Extends NestedScrollChild with one method that receives an integer level.
 */
package unnamed;

public interface LevelListener extends NestedScrollChild {
    void setLevel(int level);
}
