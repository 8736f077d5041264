/*
 * Draws a map scale bar by rounding the distance that 100 density-scaled pixels cover and sizing
 * and labelling the bar to match.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

public class ScaleBarUtils {
    /**
     * Rounds to the nearest multiple of the largest power of ten not above the value: 347 gives
     * magnitude 100 and step 300, and 47 < 50 keeps 300, while 370 gives 400.
     */
    public static int niceStep(final double linear) {
        int magnitude = (int) Math.pow(10, (int) Math.log10(linear));
        int step = (int)(linear / magnitude) * magnitude;

        int delta = magnitude / 2;

        if (linear - step < delta)
            return step;
        else
            return step + magnitude;
    }

    public static void updateScaleBar(final TextView scaleBarTextView, final ImageView scaleBarImageView, final double linear)
    {
        String metric = Aplicacion.instance.settings.distanceUnitLabel;
        boolean isKm = false;
        double local_linear = linear;

        // Below one unit it switches units: kilometres become metres, and miles become feet
        // (3.2808399 / 0.000621371192 is about 5280). Any other unit is shown in thousandths, with
        // three decimals.
        if(linear < 1) {
            if(Aplicacion.instance.settings.distanceFactor==0.001) {
                metric = "m";
                isKm = false;
                local_linear = local_linear * 1000;
            } else if(Aplicacion.instance.settings.distanceFactor==0.000621371192) {
                metric = "ft";
                isKm = false;
                local_linear = local_linear * 3.2808399 / Aplicacion.instance.settings.distanceFactor;
            } else {
                local_linear = local_linear * 1000;
                isKm = true;
            }
        }

        final int linearStepped = niceStep(local_linear);
        final ViewGroup.LayoutParams lp = scaleBarImageView.getLayoutParams();
        // Width is 100 px scaled by the rounded ratio: 300 for 347 at density 2 gives 172 px.
        lp.width = (int)(100 * linearStepped * Aplicacion.instance.settings.screenDensity / local_linear);

        if(isKm) {
            scaleBarTextView.setText(String.format("%.3f %s", (linearStepped / 1000.0), metric));
        } else {
            scaleBarTextView.setText(String.format("%d %s", linearStepped, metric));
        }
    }
}
