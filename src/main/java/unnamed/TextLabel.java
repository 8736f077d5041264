/*
 * A label candidate that carries text, fonts and style. It measures its text once, in the
 * constructor. It extends the base candidate's collision and equality checks with the text, so
 * equal text affects both placement conflicts and identity.
 */
package unnamed;

public abstract class TextLabel extends Candidate {
  public final int textWidth;
  public final int textHeight;
  public final RotatedIconOverlay style;
  public final Paint2 primaryFont, fallbackFont;
  public final Anchor paint;
  public final boolean needsFallback;
  public final String text;
  public final int size;

  public TextLabel(
      GeoPoint3 xy,
      DisplayMode displayMode, int priority, String string,
      Paint2 primaryFont, Paint2 fallbackFont, RotatedIconOverlay style, Anchor paint, int size) {

    super(xy, displayMode, priority);

      this.size = size;
      this.text = string;
      this.style = style;
      this.primaryFont = primaryFont;
      this.fallbackFont = fallbackFont;
      this.paint = paint;

      // When a fallback font is present, it alone sets the measured size; otherwise the primary
      // font does.
      if (fallbackFont != null) {
        this.textWidth = fallbackFont.getTextWidth(string);
        this.textHeight = fallbackFont.getTextHeight(string);
      } else {
        this.textWidth = primaryFont.getTextWidth(string);
        this.textHeight = primaryFont.getTextHeight(string);
      }
      // This is true when the primary font cannot render, or when a fallback exists but cannot
      // render either.
      needsFallback = !primaryFont.isRenderable()
          || (fallbackFont != null && !fallbackFont.isRenderable());
  }

  @Override
  public boolean collidesWith(Candidate current) {
    // The base candidate's collision check comes first. After that, two labels with equal text
    // also collide when their points are closer than 200: at 150 apart they collide, at 250 they
    // do not.
    if (super.collidesWith(current))
      return true;

    if (!(current instanceof TextLabel))
      return false;

    TextLabel t = (TextLabel) current;

    if (text.equals(t.text)) {
      // same text very close
      if (point.distance(t.point) < 200) return true;
    }

    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj))
      return false;

    if (!(obj instanceof TextLabel))
      return false;
    
    TextLabel o = (TextLabel) obj;
    if (!text.equals(o.text))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The text is folded into the base hash, matching equals, which requires both the base
    // equality and equal text.
    result = 31 * result + text.hashCode();
    return result;
  }
  
  @Override
  public String toString() {
    return super.toString() + ", text=" + text;
  }
}
