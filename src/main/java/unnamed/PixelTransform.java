/*
 * Converts between pixel positions and map coordinates. It uses an affine fit (origin, rotation,
 * per-axis scale and an aspect factor) that setup derives from three corner points. Where a method
 * needs a change of coordinate system, it also routes values through a CrsTransformer built from a
 * proj4 string. The pixel-to-coordinate methods rotate by the fitted angle, and the
 * coordinate-to-pixel methods apply the reverse steps. The constructor calls setup, so origin and
 * the scale fields are filled before any conversion runs.
 */
package unnamed;

public class PixelTransform implements Projection2 {

    public double scaleX;
    public double scaleY;
    public double sinRot;
    public double cosRot;
    public Vec2 origin;
    public double aspect = 1f;
    public CrsTransformer projection;

    public PixelTransform(Bounds bounds, Vec2 TR, Vec2 BL, Vec2 BR, String proj4String) {
        this.projection = new CrsTransformer(proj4String);

        // setup keeps tr as the origin object and shifts bl and br in place to be relative to it,
        // so the caller's Vec2 objects are changed.
        setup(bounds, TR, BL, BR);
    }

    @Override
    public double[] pixelsToCoords(final int x, final int y, final double[] out) {
        // Divides by the scales, negates y, rotates by the fitted angle, divides the rotated y by
        // aspect and adds the origin. The result then goes through unproject and forwardSwapped,
        // written into out.
        final double xtemp = x / this.scaleX, ytemp = -y / this.scaleY;
        final double xr = this.origin.x + xtemp * this.cosRot - ytemp
                * this.sinRot, yr = this.origin.y + (xtemp * this.sinRot + ytemp
                * this.cosRot) / this.aspect;
        this.projection.unproject(xr, yr, out);
        this.projection.forwardSwapped(out[0], out[1], out);
        return out;
    }

    @Override
    public int[] coordsToPixels(final double lat, final double lon,
                                int[] point) {
        if (point == null) {
            point = new int[2];
        }

        // Reverses pixelsToCoordsAlt: subtract origin, multiply y by aspect, rotate by the
        // negative angle, scale, negate y. The int casts truncate toward zero.
        final double xtemp = lat - this.origin.x, ytemp = (lon - this.origin.y)
                * this.aspect;
        final double xr = xtemp * this.cosRot + ytemp * this.sinRot, yr = ytemp
                * this.cosRot - xtemp * this.sinRot;
        point[0] = (int) (xr * this.scaleX);
        point[1] = (int) (-yr * this.scaleY);
        return point;
    }

    @Override
    public double[] pixelsToCoordsAlt(final int x, final int y, double[] out) {
        if (out == null) {
            out = new double[2];
        }

        final double xtemp = x / this.scaleX, ytemp = -y / this.scaleY;
        final double xr = this.origin.x + xtemp * this.cosRot - ytemp
                * this.sinRot, yr = this.origin.y + (xtemp * this.sinRot + ytemp
                * this.cosRot) / this.aspect;
        out[0] = xr;
        out[1] = yr;
        return out;
    }

    @Override
    public double[] coordsToMeters(double x, double y, double[] out) {
        if (out == null) {
            out = new double[2];
        }

        // inverseSwapped runs first, then project converts its output, reusing out for both steps.
        this.projection.inverseSwapped(x, y, out);
        this.projection.project(out[0], out[1], out);

        return out;
    }

    @Override
    public int[] metersToPixels(double x, double y, int[] out) {
        if (out == null) {
            out = new int[2];
        }

        final double[] coord = new double[2];
        this.projection.inverseSwapped(x, y, coord);
        this.projection.project(coord[0], coord[1], coord);

        final double xtemp = coord[0] - this.origin.x, ytemp = (coord[1] - this.origin.y)
                * this.aspect;
        // coord is reused to hold the rotated values; only xr and yr are read afterwards.
        final double xr = coord[0] = xtemp * this.cosRot + ytemp * this.sinRot, yr = coord[1] = ytemp
                * this.cosRot - xtemp * this.sinRot;

        out[0] = (int) (xr * this.scaleX);
        out[1] = (int) (-yr * this.scaleY);

        return out;
    }

    // bl and br are made relative to tr, which becomes the origin
    public void setup(Bounds bounds, Vec2 tr, Vec2 bl, Vec2 br) {
        this.origin = tr;
        bl.set(bl.x - this.origin.x, bl.y - this.origin.y);
        br.set(br.x - this.origin.x, br.y - this.origin.y);

        // Aspect is recomputed only when all four offsets are nonzero; otherwise it keeps its
        // current value (1 initially). For example, bl=(4,1) and br=(1,4) give
        // sqrt(|4*1/(1*4)|)=1.
        if (bl.x * br.x * bl.y * br.y != 0) {
            this.aspect = Math.sqrt(Math.abs(bl.x * br.x
                    / (bl.y * br.y)));
        }

        // Dividing by this norm makes sinRot² + cosRot² = 1, so the pair describes a pure rotation
        // of the aspect-corrected bl vector.
        final double norm = Math.sqrt(bl.x * bl.x + bl.y * bl.y
                * this.aspect * this.aspect);
        this.sinRot = this.aspect * bl.y / norm;
        this.cosRot = bl.x / norm;

        // scaleX is bounds height over bl's length along the rotated x axis. scaleY is the negated
        // width over br's component along the rotated y axis.
        this.scaleX = bounds.getHeight()
                / (bl.x * this.cosRot + this.aspect * bl.y * this.sinRot);
        this.scaleY = -bounds.getWidth()
                / (-br.x * this.sinRot + this.aspect * br.y * this.cosRot);

    }

    @Override
    public boolean isReady() {
        // Readiness is reported as whatever the projection's isIdentity returns.
        return projection.isIdentity();
    }

    @Override
    public GridDefinition getProjectionData() {
        return projection;
    }
}
