/*
 * Abstract RasterSource whose applyRaster takes a source, region, colour and sample models,
 * padding, border style and properties; subclasses supply the remaining RasterSource methods.
 */
package unnamed;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.util.Map;

public abstract class RasterFilter implements RasterSource
{
    public void applyRaster(RasterSource source, Rectangle section, ColorModel colorModel, SampleModel sampleModel, int padding, int borderStyle, Map properties)
    {
        throw new NullPointerException();
    }
}
