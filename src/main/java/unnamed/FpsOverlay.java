/*
 * Measures frame rate by counting draw calls and converts the count to a frames-per-second string
 * once more than a second has passed since the last sample. The text is drawn at a scaled top-left
 * offset, first as a white bold outline and then as a red fill on top. Nothing is counted or drawn
 * while enabled is false.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Calculates FPS, and can render optional FPS overlay.
 */
public class FpsOverlay {
  public static final long SAMPLE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);

  public final MapConfig settings;
  public long lastSampleNanos;
  public int frameCount;
  public String fpsText;
  public final Paint2 outlinePaint;
  public final Paint2 textPaint;
  public boolean enabled;

  public FpsOverlay(PaintFactory paintFactory, MapConfig settings) {
    this.settings = settings;
    outlinePaint = createStrokePaint(paintFactory, settings);
    textPaint = createFillPaint(paintFactory, settings);
  }

  public static Paint2 createStrokePaint(PaintFactory paintFactory, MapConfig settings) {
    Paint2 stroke = paintFactory.createPaint();
    stroke.setColor(ColorValue.WHITE);
    stroke.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
    stroke.setTextSize(25 * settings.getScale());
    stroke.setStrokeWidth(2 * settings.getScale());
    stroke.setStyle(PaintStyle.STROKE);
    return stroke;
  }

  public static Paint2 createFillPaint(PaintFactory paintFactory, MapConfig settings) {
    Paint2 fill = paintFactory.createPaint();
    fill.setColor(ColorValue.RED);
    fill.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
    fill.setTextSize(25 * settings.getScale());
    return fill;
  }

  public void draw(Canvas canvas) {
    if (!enabled) {
      return;
    }

    long currentNanos = System.nanoTime();
    if (currentNanos - lastSampleNanos > SAMPLE_INTERVAL_NANOS) {
      // The frame count is scaled to one second: 58 frames over 1.2e9 ns gives 58 × 1e9 / 1.2e9 ≈
      // 48.3, shown as "48".
      fpsText = String.valueOf(Math.round((float) (frameCount * SAMPLE_INTERVAL_NANOS)
          / (currentNanos - lastSampleNanos)));
      lastSampleNanos = currentNanos;
      frameCount = 0;
    }

    int offsetX = (int) (20 * settings.getScale());
    int offsetY = (int) (40 * settings.getScale());
    // The stroke pass is drawn first so that the fill covers its inner half, leaving a white
    // border around the red digits.
    canvas.drawText(fpsText, offsetX, offsetY, outlinePaint);
    canvas.drawText(fpsText, offsetX, offsetY, textPaint);
    // Counting after drawing means this frame counts toward the next sample, not the one just
    // shown.
    frameCount++;
  }
}
