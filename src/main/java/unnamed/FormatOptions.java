/*
 * Holds a typeface, a style, a locale and a variant in final fields. The two-argument constructor
 * leaves the locale and the variant null. withVariant shares this object when nothing changes and
 * otherwise copies it with only the variant replaced.
 */
package unnamed;

import java.util.Locale;

public class FormatOptions {

    public final FormatTypeface typeface;
    public final FormatStyle style;
    public final Locale locale;
    public final FormatVariant variant;

    public FormatOptions(FormatTypeface typeface, FormatStyle style) {
        this.typeface = typeface;
        this.style = style;
        locale = null;
        variant = null;
    }

    public FormatOptions(FormatTypeface typeface, FormatStyle style, Locale locale, FormatVariant variant) {
        this.typeface = typeface;
        this.style = style;
        this.locale = locale;
        this.variant = variant;
    }

    public FormatStyle getStyle() {
        return style;
    }

    public FormatTypeface getTypeface() {
        return typeface;
    }

    public FormatOptions withVariant(FormatVariant variant) {
        // The variants are compared by reference, so an equal but distinct variant object still
        // produces a new instance.
        if (this.variant == variant) return this;
        return new FormatOptions(typeface, style, locale, variant);
    }

}
