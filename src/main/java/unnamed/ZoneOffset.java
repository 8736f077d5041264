/*
 * Immutable holder pairing an integer zone with float x and y offsets, all set once.
 */
package unnamed;

public class ZoneOffset {
    public final int zone;
    public final float offsetX;
    public final float offsetY;

    public ZoneOffset(int zone, float offsetX, float offsetY) {
        this.zone = zone;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
