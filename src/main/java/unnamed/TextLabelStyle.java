/*
 * Keeps a mutable set of label display settings (text, font name, size, three colors, padding,
 * margins, scale limits and many on/off flags) along with an ordered list of Marker2 items. The
 * constructor sets most defaults. Most methods read or write a single field, while setLabelColor
 * and setHighlightState each write two. Nearly all fields are public and non-final, so code can
 * also change them without the setters.
 */
package unnamed;

import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TextLabelStyle implements Serializable {
    /**
     * Built once when the class loads, from the serif family with style 0; the constructor stores
     * only its toString text in fontName and leaves the typeface field null.
     */
    public static final Typeface DEFAULT_TYPEFACE = Typeface.create(Typeface.SERIF, 0);
    /**
     * Kept in insertion order; addItem appends and getItem reads by position.
     */
    public final List<Marker2> items = new ArrayList<>();
    public float lineSpacing;
    public String text = "";
    public int gravity;
    public boolean flagged;
    public boolean checked;
    public boolean enabled;
    public boolean bold;
    public int strokeColor;
    public float textSize;
    public float padding;
    public int[] margins;
    public float scale;
    /**
     * Fixed at 1 for every instance; scale starts at the same value and maxScale at 1.5, but
     * setScale does not check scale against either.
     */
    public final float baseScale;
    public int fillColor;
    public boolean italic;
    public boolean underline;
    public boolean clickable;
    public float offset;
    public String fontName;
    public int alignment;
    public boolean wrapText;
    public float maxScale;
    public boolean highlighted;
    public boolean selected;
    public boolean showShadow;
    public boolean showOutline;
    public boolean showLabel;
    public boolean locked;
    public int fillColorDark;
    public boolean dirty;
    public boolean visible;
    public Typeface typeface;
    public int count;
    public int maxLength;
    public boolean animated;

    /**
     * Fields not set here keep Java defaults: gravity 0, bold and checked false, typeface null;
     * text starts as the empty string from its initializer.
     */
    public TextLabelStyle() {
        this.textSize = 15.0F;
        this.fontName = DEFAULT_TYPEFACE.toString();
        this.alignment = 0;
        this.showLabel = true;
        // Fill, dark fill and stroke colors all start from the same packed color value.
        this.fillColor = -3355444;
        this.fillColorDark = -3355444;
        this.showOutline = true;
        this.showShadow = true;
        this.strokeColor = -3355444;
        this.padding = 10.0F;
        this.wrapText = true;
        this.lineSpacing = 12.0F;
        this.italic = false;
        this.highlighted = false;
        this.selected = false;
        this.underline = false;
        this.visible = false;
        this.enabled = true;
        this.count = 0;
        // Each instance gets its own array; setMargins then stores the caller's array as is and
        // getMargins returns the stored one, so later writes through either reference change this
        // style.
        this.margins = new int[]{20, 30, 10, 20};
        this.scale = 1.0F;
        this.baseScale = 1.0F;
        this.animated = true;
        this.clickable = true;
        this.flagged = false;
        this.maxScale = 1.5F;
        this.locked = false;
        this.dirty = false;
        this.maxLength = 15;
        this.offset = 0.0F;
    }

    /**
     * Writes the same color to both fill fields through final setters, so subclasses cannot change
     * what either write does.
     */
    public void setLabelColor(int color) {
        this.setFillColorDark(color);
        this.setFillColor(color);
    }

    /**
     * Sets highlighted and selected together to the same value.
     */
    public void setHighlightState(boolean isSelected) {
        this.setHighlighted(isSelected);
        this.setSelected(isSelected);
    }

    public boolean isAlwaysOn() {
        throw null;
    }

    public boolean isHighlighted() { return this.highlighted; }

    public boolean isUnderlined() {
        return this.underline;
    }

    public boolean isVisibleFlag() {
        return this.visible;
    }

    public boolean isSelectedFlag() {
        return this.highlighted;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isOutlined() {
        return this.showOutline;
    }

    public boolean isWrapping() {
        return this.wrapText;
    }

    public boolean isShadowed() {
        return this.showShadow;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isEnabledFlag() {
        throw null;
    }

    /**
     * Writes the flag that isEnabled reads.
     */
    public void setEnabledState(boolean value) {
        this.enabled = value;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * No null check: after setText(null), getText returns null rather than the empty string.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setStrokeColor(int color) {
        this.strokeColor =color;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setLineSpacing(float spacing) {
        this.lineSpacing = spacing;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public final void setHighlighted(boolean val) {
        this.highlighted = val;
    }

    public final void setSelected(boolean b) {
        this.selected = b;
    }

    public final void setFillColorDark(int color) {
        this.fillColorDark = color;
    }

    public final void setFillColor(int color) {
        this.fillColor = color;
    }

    public void addItem(Marker2 point) {
        this.items.add(point);
    }

    public void setFlagged(boolean val) {
        this.flagged = val;
    }

    public int getGravity() {
        return this.gravity;
    }

    public String getText() {
        return this.text;
    }

    public float getTextSize() {
        return this.textSize;
    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    public float getPadding() {
        return this.padding;
    }

    /**
     * count starts at 0 and has no setter; only a direct write to the public field changes it.
     */
    public int getCount() {
        return this.count;
    }

    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public int[] getMargins() {
        return this.margins;
    }

    public float getBaseScale() {
        return this.baseScale;
    }

    public float getScale() {
        return this.scale;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Throws IndexOutOfBoundsException unless index is from 0 to getItemCount() - 1.
     */
    public Marker2 getItem(int index) {
        return this.items.get(index);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public int getFillColorDark() {
        return this.fillColorDark;
    }

    public float getMaxScale() {
        return this.maxScale;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isBoldFlag() {
        return this.bold;
    }

    /**
     * dirty and locked start false and change only through direct field writes.
     */
    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public boolean isChecked() {
        return this.checked;
    }

}
