/*
 * Plain holder of two strings and an int position, which getPosition returns.
 */
package unnamed;

/**
 * 屏幕标签类。
 */
public class ScreenLabel implements PositionedItem {
  public String text;
  public String label;
  public int position;

  @Override
  public int getPosition() {
    return this.position;
  }
}
