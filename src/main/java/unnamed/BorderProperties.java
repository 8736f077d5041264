/*
 * Holds a style and a color for each of the four sides of a border. Every side starts out pointing
 * at the same shared default style and default color objects. Sides are read through getters; only
 * the top color has a setter, and the other sides are changed by assigning the public fields
 * directly.
 */
package unnamed;

public class BorderProperties {
    /**
     * One instance shared by every side of every BorderProperties, so changing its contents would
     * change all borders still on the default.
     */
    public static final BorderStyle DEFAULT_STYLE = new BorderStyle();
    public static final BorderColor DEFAULT_COLOR = new BorderColor();
    public BorderStyle topStyle = DEFAULT_STYLE;
    public BorderStyle rightStyle = DEFAULT_STYLE;
    public BorderStyle bottomStyle = DEFAULT_STYLE;
    public BorderStyle leftStyle = DEFAULT_STYLE;
    public BorderColor topColor = DEFAULT_COLOR;
    public BorderColor rightColor = DEFAULT_COLOR;
    public BorderColor bottomColor = DEFAULT_COLOR;
    public BorderColor leftColor = DEFAULT_COLOR;

    public BorderProperties() {
    }

    public BorderColor getBottomColor() {
        return bottomColor;
    }

    public BorderStyle getLeftStyle() {
        return leftStyle;
    }

    public BorderStyle getBottomStyle() {
        return bottomStyle;
    }

    public BorderColor getLeftColor() {
        return leftColor;
    }

    public BorderColor getRightColor() {
        return rightColor;
    }

    public BorderColor getTopColor() {
        return topColor;
    }

    public BorderStyle getTopStyle() {
        return topStyle;
    }

    public BorderStyle getRightStyle() {
        return rightStyle;
    }

    public void setTopColor(BorderColor topColor) {
        this.topColor = topColor;
    }
}
