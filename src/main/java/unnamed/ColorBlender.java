package unnamed;

import android.graphics.Color;

/**
 * A utility class to blend colors with porter-duff source-over blending.
 */
public final class ColorBlender {
    public static final ThreadLocal<double[]> HSL_BUFFER = new ThreadLocal<>();

    /**
     * Blends foreground color with background color with the rules in Porter-duff source-over
     * blending mode.
     *
     * @param foreground The top layer color.
     * @param background The bottom layer color.
     * @return The result color blended with foreground color and background color.
     */
    public static int blend(int foreground, int background) {
        final int backgroundAlpha = Color.alpha(background);
        final int foregroundAlpha = Color.alpha(foreground);
        // The result alpha is computed first because each channel divides by it.
        final int a = blendAlpha(foregroundAlpha, backgroundAlpha);

        final int r =
                blendChannel(
                        Color.red(foreground), foregroundAlpha,
                        Color.red(background), backgroundAlpha, a);

        final int g =
                blendChannel(
                        Color.green(foreground), foregroundAlpha,
                        Color.green(background), backgroundAlpha, a);

        final int b =
                blendChannel(
                        Color.blue(foreground), foregroundAlpha,
                        Color.blue(background), backgroundAlpha, a);

        return Color.argb(a, r, g, b);
    }

    /**
     * Blend alpha channel.
     *
     * @param foregroundAlpha Alpha of the top layer color.
     * @param backgroundAlpha Alpha of the bottom layer color.
     * @return The result alpha.
     */
    public static int blendAlpha(int foregroundAlpha, int backgroundAlpha) {
        foregroundAlpha = 255 - foregroundAlpha;
        backgroundAlpha = 255 - backgroundAlpha;
        // Combines the transparencies. E.g. both alphas 128: 127 × 127 / 255 = 63, so the result
        // is 192.
        return 255 - ((foregroundAlpha * backgroundAlpha) / 255);
    }

    /**
     * Blend a single color channel with foreground alpha value and background alpha value, and the
     * result alpha value from {@link #blendAlpha(int, int)}.
     *
     * @param foregroundColor The color channel of foreground color.
     * @param foregroundAlpha Alpha value of the foreground color.
     * @param backgroundColor The color channel of background color.
     * @param backgroundAlpha Alpha value of the background color.
     * @param forResultAlpha The result alpha of {@link #blendAlpha(int, int)}.
     * @return The color channel of result color.
     */
    public static int blendChannel(
            int foregroundColor,
            int foregroundAlpha,
            int backgroundColor,
            int backgroundAlpha,
            int forResultAlpha) {
        // A fully transparent result would divide by zero, so its channels are 0.
        if (forResultAlpha == 0) {
            return 0;
        }
        // Weighted sum over the result alpha. An opaque foreground of 255 gives 255 × 255 × 255 /
        // (255 × 255) = 255 whatever the background.
        return ((255 * foregroundColor * foregroundAlpha)
                + (backgroundColor * backgroundAlpha * (255 - foregroundAlpha)))
                / (255 * forResultAlpha);
    }

    /**
     * @param color The base color.
     * @param alpha The alpha to be applied to the base color. Must be in the range 0 to 255
     *     inclusive.
     * @return The base color with alpha applied.
     */
    public static int withAlpha(int color, int alpha) {
        // Values outside one byte would corrupt the other channels once shifted.
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Replaces only the top byte, e.g. 0xFF336699 with 128 gives 0x80336699.
        return color & 0x00ffffff | (alpha << 24);
    }
}
