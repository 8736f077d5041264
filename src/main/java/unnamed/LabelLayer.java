/*
 * Abstract base for a map label layer. It holds the label text, pixel offsets, a size (default
 * 100), the shared config and the paint factory. Subclasses supply updating, drawing, overlay
 * drawing and reactions to zoom and rotation. This class turns the stored offsets and a scaled
 * size into a Label, computes anchored bounding boxes, and parses mode strings and case
 * transforms.
 */
package unnamed;

import java.io.IOException;
import java.util.Locale;

public abstract class LabelLayer {
    public String text;
    public float offsetY;
    public float offsetX;
    public int size = 100;
    public final MapConfig config;
    public final PaintFactory context;

    public LabelLayer(PaintFactory context, MapConfig config) {
        this.config = config;
        this.context = context;
    }

    public abstract void update();

    public abstract void draw(Canvas2 canvas, BucketQueue bucketQueue, RouteKey position);

    public abstract void drawOverlay(Canvas2 canvas, BucketQueue bucketQueue, DrawParams drawparams);

    public String getText() {
        return this.text;
    }

    public abstract void onZoomChanged(float size, byte zoomLevel);

    public abstract void onRotationChanged(float size, byte zoomLevel);

    public enum LabelMode {
        ALL, NONE, STROKE
    }

    /**
     * Each factor places the box relative to the origin: -0.5 centers it on that axis, -1 puts it
     * wholly on the negative side and 0 wholly on the positive side. For example, width 40, height
     * 20 and BELOW_LEFT give x from -40 to 0 and y from 0 to 20.
     */
    public BoundingBox2 getAnchoredBounds(int width, int height, Anchor anchor) {
        double a0 = -0.5D;
        double a1 = -0.5D;

        // a missing anchor keeps the box centered
        if (anchor != null) {
            switch (anchor) {
                case ABOVE_LEFT:
                case LEFT:
                case BELOW_LEFT:
                    a0 = -1D;
                    break;
                case ABOVE_RIGHT:
                case RIGHT:
                case BELOW_RIGHT:
                    a0 = 0D;
                    break;
                default:
                    break;
            }

            switch (anchor) {
                case ABOVE_LEFT:
                case ABOVE:
                case ABOVE_RIGHT:
                    a1 = -1D;
                    break;
                case BELOW_LEFT:
                case BELOW:
                case BELOW_RIGHT:
                    a1 = 0D;
                    break;
                default:
                    break;
            }
        }

        double x1 = width * a0;
        double y1 = height * a1;
        double x2 = x1 + width;
        double y2 = y1 + height;

        return new BoundingBox2(x1, y1, x2, y2);
    }

    /**
     * Null or empty text yields no label. The size is scaled by MapConfig.labelScale only for POI
     * layers in POI mode, or for POI and overlay layers in ALL mode; any other case uses a factor
     * of 1. For example, size 100 with scale 1.5 gives 150. Offsets and the scaled size are
     * truncated to int.
     */
    public Label createLabel(String id, String str, AssetOpener assetOpener) throws IOException {
        if (str == null || str.isEmpty()) {
            return null;
        }

        float f = 1;
        switch (LabelDisplayPolicy.mode) {
            case POI:
                if (this instanceof PoiLayer)
                    f = MapConfig.labelScale;
                break;
            case ALL:
                if (this instanceof PoiLayer || this instanceof OverlayLayer)
                    f = MapConfig.labelScale;
        }

        return LabelFactory.create(this.context, this.config, id, str, assetOpener, (int) this.offsetX,
                (int) this.offsetY, (int) (f * this.size));
    }

    /**
     * Any string other than "all" or "none" maps to STROKE; a null string throws.
     */
    public LabelMode parseMode(String s) {
        if (s.equals("all"))
            return LabelMode.ALL;
        if (s.equals("none"))
            return LabelMode.NONE;

        return LabelMode.STROKE;
    }

    /**
     * The empty check keeps substring(0, 1) from failing. CAPITALIZE uppercases only the first
     * character. Locale.ROOT makes the result independent of the device locale. A null or
     * unmatched transform returns the text unchanged.
     */
    public String applyCase(String text, CaseTransform ct) {
        if (text.length() == 0)
            return text;

        if (ct == CaseTransform.UPPERCASE)
            return text.toUpperCase(Locale.ROOT);

        if (ct == CaseTransform.LOWERCASE)
            return text.toLowerCase(Locale.ROOT);

        if (ct == CaseTransform.CAPITALIZE)
            return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);

        return text;
    }
}
