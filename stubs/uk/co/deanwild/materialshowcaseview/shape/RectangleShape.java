/*
 * Stores size only; the library's shape also draws itself.
 */
package uk.co.deanwild.materialshowcaseview.shape;

/** Stand-in for the showcase library's rectangular highlight (see MaterialShowcaseSequence). */
public class RectangleShape implements Shape {
    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
