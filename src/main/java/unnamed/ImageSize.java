/*
 * Immutable, serializable pair of non-negative width and height with value equality, a string form
 * and a floating-point center point.
 */
package unnamed;

import java.io.Serializable;

public class ImageSize implements Serializable {

  /**
   * width must not be negative.
   */
  public final int width;

  /**
   * height must not be negative.
   */
  public final int height;

  /**
   * Zero is accepted, while a negative width or height throws IllegalArgumentException before any
   * field is set.
   */
  public ImageSize(int width, int height) {
    super();
    if (width < 0) {
      throw new IllegalArgumentException("width must not be negative: " + width);
    }
    if (height < 0) {
      throw new IllegalArgumentException("height must not be negative: " + height);
    }
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ImageSize)) {
      return false;
    }
    ImageSize tmp = (ImageSize) obj;
    if (width != tmp.width) {
      return false;
    }
    if (height != tmp.height) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // For example, width 4 and height 3 give (31 + 4) * 31 + 3 = 1088.
    int hash = 31 + width;
    return 31 * hash + height;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("width=").append(width);
    b.append(", ");
    b.append("height=").append(height);
    return b.toString();
  }
  
  /**
   * Halves in floating point, so odd sizes keep the half: 5 x 3 gives (2.5, 1.5).
   */
  public qr2 getCenter(){
	  	return new qr2(width/2.0f,height/2.0f);
  }
}
