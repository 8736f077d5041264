/*
 * Exposes a Drawable's alpha as an animatable Integer property through the shared
 * DRAWABLE_ALPHA_COMPAT instance. On API 19 and later get reads the drawable itself; on older
 * platforms set records each value so get can return it, and a drawable never set reads as 255,
 * fully opaque.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;

import java.util.WeakHashMap;

public class DrawableAlphaCompatProperty extends Property<Drawable, Integer> {

    public static final Property<Drawable, Integer> DRAWABLE_ALPHA_COMPAT = new DrawableAlphaCompatProperty();

    /**
     * Weak keys let a drawable be garbage-collected even while its last alpha is recorded here;
     * entries are only written below API 19.
     */
    public final WeakHashMap<Drawable, Integer> alphaMap = new WeakHashMap<>();

    public DrawableAlphaCompatProperty() {
        super(Integer.class, "drawableAlphaCompat");
    }

    @Override
    public Integer get(Drawable object) {
        if (Build.VERSION.SDK_INT >= 19) {
            return object.getAlpha();
        } else if (alphaMap.containsKey(object)) {
            return alphaMap.get(object);
        } else
            return 255;
    }

    @Override
    public void set(Drawable object, Integer value) {
        // older platforms cannot read the alpha back, so it is remembered here
        if (Build.VERSION.SDK_INT < 19) {
            alphaMap.put(object, value);
        }

        object.setAlpha(value);
    }

}
