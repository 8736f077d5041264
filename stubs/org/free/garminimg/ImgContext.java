package org.free.garminimg;

/**
 * Stand-in for the Garmin IMG library's drawing context (org.free.garminimg, not served): it
 * keeps the scale the readers draw at.
 */
public class ImgContext {
    public final double scale;

    public ImgContext(double scale) {
        this.scale = scale;
    }
}
