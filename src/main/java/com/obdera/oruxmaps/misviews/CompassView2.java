/*
 * Draws a square compass dial as a custom Android view. It combines fixed outer rings, a heading
 * scale and cardinal letters turned by bearing, and an inner attitude dial whose filled arc and
 * pitch ladder follow pitch and tilt with roll. onMeasure turns the measured size into every
 * nested ring rectangle, the gradients and both triangle paths. onDraw only reads that geometry
 * plus the bearing, pitch, roll and rollDef fields, so measurement must run before any drawing.
 * The setters just store values, and setBearing drops updates from the other orientation mode.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DecimalFormat;

public class CompassView2 extends View {
    /**
     * Read once per instance from the app settings; every dp-based size below is a multiple of
     * this factor.
     */
    public final float density = Aplicacion.instance.settings.screenDensity;
    public final float doubleDensity = density*2;
    /**
     * Doubles as the needle triangle size and the length of the heading tick marks.
     */
    public final float arrowSize = density*3;
    
    //bearing is the direction we want to display
    public float bearing;
    /**
     * Selects which bearing source setBearing accepts; see setBearing.
     */
    public boolean gpsOriented;

    /**
     * Degrees; moves both the chord of the heading arc and the zero line of the pitch ladder.
     */
    public float pitch;
    public float roll;
    /**
     * Turns the outer arrow and outer degree ring by -rollDef, independently of roll.
     */
    public float rollDef;


    /**
     * Scratch rectangle reused for every text measurement.
     */
    public final Rect textBounds = new Rect();
    /**
     * Concentric squares around center, each inset from the previous one, filled in onMeasure;
     * ovals drawn in them form the rings.
     */
    public final RectF outerRect = new RectF();
    public final RectF ringRect = new RectF();
    public final RectF letterRect = new RectF();
    public final RectF darkTickRect = new RectF();
    public final RectF numberRect = new RectF();
    public final RectF labelRect = new RectF();
    public final RectF dialRect = new RectF();

    public Paint needlePaint;
    public Paint tickPaint;
    public Paint blackTextPaint;
    public Paint darkTickPaint;
    public Paint whiteTextPaint;
    public Paint ringPaint;
    public Paint arrowPaint;
    /**
     * Solid fills for the nested rings, drawn outermost first so each one covers the centre of the
     * previous one.
     */
    public final Paint fillPaintLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaintDark = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaintMid = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaintDarkAlt = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Point center = new Point();
    public final Path needlePath = new Path();
    public final Path northArrowPath = new Path();
    public final Path headingArcPath = new Path();
    /**
     * Scratch points reused on every draw for text positions.
     */
    public final PointF labelPoint = new PointF();
    public final PointF letterPoint = new PointF();
    /**
     * One decimal at most, e.g. 12.34 becomes "12.3" and 5.0 becomes "5".
     */
    public final DecimalFormat pitchFormat = new DecimalFormat("#.#");
    public float radius;
    /**
     * Recomputed on each measure from the physical width of the number ring.
     */
    public boolean showDegreeLabels;
    public float smallTextHeight;
    public float largeTextHeight;

    public CompassView2(Context context) {
        super(context);
        init();
    }

    public CompassView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared setup for all three constructors. The software layer lets the shadow layer on
     * needlePaint render on paths.
     */
    public final void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(Color.BLACK);
        needlePaint.setAlpha(200);
        needlePaint.setStrokeWidth(doubleDensity);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // White shadow blurred and offset 2dp right and down, so the black needle stays visible on
        // dark rings.
        needlePaint.setShadowLayer(doubleDensity, doubleDensity, doubleDensity, 0xFFFFFFFF);
        fillPaintLight.setColor(0xC038302B);
        fillPaintLight.setStyle(Paint.Style.FILL);
        fillPaintDark.setColor(0xFF564C46);
        fillPaintDark.setStyle(Paint.Style.FILL);
        innerFillPaint.setColor(0xFFE5352D);
        innerFillPaint.setStyle(Paint.Style.FILL);
        fillPaintMid.setColor(0xFFECEDED);
        fillPaintMid.setStyle(Paint.Style.FILL);
        fillPaintDarkAlt.setColor(0xFF564C46);
        fillPaintDarkAlt.setStyle(Paint.Style.FILL);


        blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackTextPaint.setColor(Color.BLACK);
        blackTextPaint.setFakeBoldText(true);
        blackTextPaint.setTextAlign(Paint.Align.LEFT);
        blackTextPaint.setTextSize(9 * density);

        whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setFakeBoldText(true);
        whiteTextPaint.setTextAlign(Paint.Align.LEFT);
        whiteTextPaint.setTextSize(12 * density);

        // record height of letters for label placement
        blackTextPaint.getTextBounds("yY", 0, 2, textBounds);
        // "yY" spans both ascender and descender, giving a line height used to inset labels inside
        // their ring.
        smallTextHeight = textBounds.height();

        whiteTextPaint.getTextBounds("yY", 0, 2, textBounds);
        largeTextHeight = textBounds.height();

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(density);
        tickPaint.setStyle(Paint.Style.STROKE);

        // Copies tickPaint so the black tick keeps its 1dp stroke width and stroke style.
        darkTickPaint = new Paint(tickPaint);
        darkTickPaint.setColor(Color.BLACK);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(0xFFF6F6F6);

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * UNSPECIFIED yields a fixed 200 px; EXACTLY and AT_MOST both take the spec size as given.
     */
    public final int measureSize(int measureSpec) {
        int size = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int realsize = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED)
            size = 200;
        else
            size = realsize;
        return size;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (dialRect == null) {
            return;
        }

        // Radius of the attitude dial, used both for the arc chord and for the ladder scale.
        float dialRadius = dialRect.height() / 2;


        // draw compass backdrop and ring
        canvas.drawOval(outerRect, fillPaintLight);
        canvas.drawOval(ringRect, fillPaintDark);
        canvas.drawOval(letterRect, gradientPaint);
        canvas.drawOval(darkTickRect, innerFillPaint);
        if (showDegreeLabels) {
            canvas.drawOval(numberRect, fillPaintMid);
            canvas.drawOval(labelRect, fillPaintDarkAlt);
        }

        headingArcPath.reset();
        // Angle 0 is 3 o'clock and the sweep runs clockwise, so the filled arc closes with a
        // chord. At pitch 0 it fills the lower half. At pitch 10 it runs from -10 to 190 degrees,
        // lifting the chord above the centre. At pitch -90 the sweep is zero.
        headingArcPath.addArc(dialRect, -pitch, 180 + pitch * 2);
        canvas.save();
        // Rotating by roll tilts the arc's chord like a horizon.
        canvas.rotate(roll, center.x, center.y);
        canvas.drawOval(dialRect, ringPaint);
        canvas.drawPath(headingArcPath, arrowPaint);
        canvas.restore();

        if (showDegreeLabels) {

            // Draw elevation scale
            canvas.save();
            canvas.rotate(roll, center.x, center.y);

            float pLeft = radius / 3;
            float pRight = radius / 4;

            float left = center.x - pLeft;
            float right = center.x + pLeft;
            float shortLeft = center.x - pRight;
            float shortRight = center.x + pRight;

            // vertical offset of the zero pitch line from the center
            float needleAdjust = (float) (dialRadius * Math.cos(Math.toRadians(90 - pitch)));
            float startScaleAt = (float) center.y - needleAdjust;

            // 45 degrees of pitch span one dial radius; with radius 100 that is about 2.22 px per
            // degree.
            float pixelsToFarappPitch = dialRect.height() / 2 / 45;

            // Each step of i moves the line down by i times the scale, so i = 10 lies about 22 px
            // below the zero line in the example above.
            for(int i = 90; i >= -90; i-=10){
                float y = startScaleAt+i*pixelsToFarappPitch;

                // Lines within one text height of the dial's top or bottom edge are skipped.
                if( (y < (dialRect.top + smallTextHeight))
                        || (y > dialRect.bottom - smallTextHeight)) continue;
                // Even tens (0, ±20, ±40…) get the long line; odd tens such as -30 give a
                // remainder of -1 and get the short one.
                if(i /10 % 2 == 0)
                    canvas.drawLine(left, y , right, y, darkTickPaint);
                else
                    canvas.drawLine(shortLeft, y , shortRight, y, darkTickPaint);

                // label the zero line with the current pitch
                if (i == 0) {
                    String text = pitchFormat.format(pitch);
                    float textLength = blackTextPaint.measureText(text);
                    // Centred horizontally and lifted 4 px so the pitch text sits just above the
                    // zero line.
                    canvas.drawText(text, center.x - textLength / 2, y - 4, blackTextPaint);
                }
            }
            // Drawn inside the roll rotation, so the pointer at the dial top tilts with the
            // horizon.
            canvas.drawPath(needlePath, needlePaint);
            canvas.restore();
        }

        canvas.save();
        canvas.rotate(-rollDef, center.x, center.y);

        canvas.drawPath(northArrowPath, needlePaint);

        // rotate so 12 oclock is at 180 degrees
        canvas.rotate(180, center.x, center.y);
        // Borrows the black text paint in white for this ring; it is reset to black after the loop
        // because later labels need black.
        blackTextPaint.setColor(Color.WHITE);
        for (int i = -180; i < 180; i += 15) {
            // draw numeric markers every 30 degrees
            if(showDegreeLabels && (i %30 ==0)) {
                String text = String.valueOf(i*-1);

                float textLength = blackTextPaint.measureText(text);
                labelPoint.set(center.x - textLength / 2, labelRect.top + smallTextHeight);
                canvas.drawText(text, labelPoint.x, labelPoint.y, blackTextPaint);
            }

            // draw lines every 15 degrees
            canvas.drawLine(center.x, dialRect.top, center.x, dialRect.top-3, tickPaint);

            canvas.rotate(15, center.x, center.y);
        }
        blackTextPaint.setColor(Color.BLACK);

        canvas.restore();

        canvas.save();

        // heading degrees
        canvas.rotate(-bearing, center.x, center.y);

        for (int i = 0; i < 360; i += 15) {
            // heading: draw numeric markers every 30 degrees

            if (showDegreeLabels && (i %30 ==0)) {
                String text = String.valueOf(i);
                float textLength = blackTextPaint.measureText(text);
                labelPoint.set(center.x - textLength / 2, numberRect.top + smallTextHeight);
                canvas.drawText(text, labelPoint.x, labelPoint.y, blackTextPaint);
            }

            // draw tick marks every 15 degrees
            if (showDegreeLabels)
                canvas.drawLine(center.x, darkTickRect.top, center.x, darkTickRect.top + arrowSize, darkTickPaint);

            canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + arrowSize, tickPaint);

            canvas.rotate(15, center.x, center.y);
        }


        canvas.restore();
        canvas.save();
        // 180 is a multiple of 15, so these fixed 5-px ticks fall on the same angles as the ring
        // ticks drawn above.
        canvas.rotate(180-bearing, center.x, center.y);
        for (int i = -180; i < 180; i += 15) {
            canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + 5, tickPaint);
            canvas.rotate(15, center.x, center.y);
        }

        canvas.restore();
        canvas.save();
        canvas.rotate(-bearing, center.x, center.y);

        // draw cardinal direction letters
        for (int i = 0; i < 360; i += 45) {
            // i / 45 runs 0 to 7, walking N through NW clockwise in enum order.
            CompassDirection direction = CompassDirection.values()[i / 45];
            String text = direction.toString();
            float textLength = whiteTextPaint.measureText(text);
            letterPoint.set(center.x - textLength / 2, letterRect.top + largeTextHeight + doubleDensity);
            if (i % 45 == 0) canvas.drawText(text, letterPoint.x, letterPoint.y, whiteTextPaint);
            canvas.rotate(45, center.x, center.y);
        }
        canvas.restore();

        // draw a hollow circle in the center
        canvas.drawCircle(center.x, center.y, 4, tickPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureSize(widthMeasureSpec);
        int h = measureSize(heightMeasureSpec);
        // The smaller side is used for both dimensions to keep the dial circular.
        int d = Math.min(w, h);

        setMeasuredDimension(d, d);

        if (d > 0) {
            int cx = d / 2;
            int cy = d / 2;

            center.set(cx, cy);

            float r = Math.min(cx, cy);
            // Example with density 2 and d = 400: center 200, radius 192, then ring 180, letters
            // 174, dark ticks 138, numbers 132 (offsets from center).
            radius = r - density*4;
            float outerOffset = radius;
            outerRect.set(center.x - outerOffset, center.y - outerOffset, center.x + outerOffset, center.y + outerOffset);

            float ringOffset = outerOffset - density*6;
            ringRect.set(center.x - ringOffset, center.y - ringOffset, center.x + ringOffset, center.y + ringOffset);

            float letterOffset = ringOffset - density*3;
            letterRect.set(center.x - letterOffset, center.y - letterOffset, center.x + letterOffset, center.y + letterOffset);

            float tickOffset = letterOffset - density*18;
            darkTickRect.set(center.x - tickOffset, center.y - tickOffset, center.x + tickOffset, center.y + tickOffset);
            float numberOffset = tickOffset - density*3;
            numberRect.set(center.x - numberOffset, center.y - numberOffset, center.x + numberOffset, center.y + numberOffset);

            // skip the degree labels when the number ring is 10 mm wide or less
            double numberArcSize = numberRect.right - numberRect.left;
            double dpi = Aplicacion.instance.getResources().getDisplayMetrics().densityDpi;
            // Converts the number ring's diameter in pixels to millimetres; 264 px at 320 dpi is
            // about 21 mm, so labels are shown.
            double widthMM = 25.4 * numberArcSize  / dpi;
            showDegreeLabels = widthMM > 10;

            // With labels hidden, the label and dial circles collapse onto the number circle,
            // leaving no room reserved for text.
            float labelOffset =  showDegreeLabels ? numberOffset-density*12 : numberOffset;

            labelRect.set(center.x - labelOffset, center.y - labelOffset, center.x + labelOffset, center.y + labelOffset);

            float dialOffset = showDegreeLabels ? labelOffset-density*12 : labelOffset;
            dialRect.set(center.x - dialOffset, center.y - dialOffset, center.x + dialOffset, center.y + dialOffset);

            // Vertical red gradient over the letter ring, lighter at the top; CLAMP keeps the end
            // colours beyond the rectangle.
            LinearGradient gradient = new LinearGradient(center.x, letterRect.top, center.x, letterRect.bottom, 0xFFE5352D,
                    0xFF98151B, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);

            LinearGradient arrowGradient = new LinearGradient(center.x, dialRect.top, center.x, dialRect.bottom, 0xFF38B5E4,
                    0xFF298AB0, Shader.TileMode.CLAMP);
            arrowPaint.setShader(arrowGradient);

            float arrowDefSize = density * 6;

            northArrowPath.reset();
            // Triangle 12dp wide on the outer edge, with its apex 12dp inward, marking the top of
            // the outer ring.
            northArrowPath.moveTo(center.x-arrowDefSize, outerRect.top);
            northArrowPath.lineTo(center.x+arrowDefSize, outerRect.top);
            northArrowPath.lineTo(center.x, outerRect.top+density*12);
            northArrowPath.lineTo(center.x-arrowDefSize, outerRect.top);

            needlePath.reset();
            // Apex on the dial's top edge and base arrowSize below it, so the needle points
            // outward.
            needlePath.moveTo(center.x,dialRect.top);
            needlePath.lineTo(center.x+arrowSize,dialRect.top+arrowSize);
            needlePath.lineTo(center.x-arrowSize,dialRect.top+arrowSize);
            needlePath.lineTo(center.x,dialRect.top);

        }

    }

    /**
     * The constant order must match the 45-degree steps used in onDraw to pick letters.
     */
    public enum CompassDirection {
        N, NE, E, SE, S, SW, W, NW;

        /** @return an array with all possible directions */
        public static CompassDirection[] allDirections() {
            return new CompassDirection[]{N, NE, E, SE, S, SW, W, NW};
        }
    }


    /**
     * Set the bearing when the given orientation mode matches the current one.
     *
     * @param bearing the new bearing to display, in degrees
     */
    public void setBearing(float bearing, boolean gpsOriented) {
        // An update is kept only when its mode matches the current mode, so a bearing from the
        // other source never overwrites the shown one.
        if (gpsOriented == this.gpsOriented)
            this.bearing = bearing;
    }

    public float getBearing() {
        return bearing;
    }
    public boolean getGpsOriented(){return gpsOriented;}
    public void setGpsOriented(boolean go) {gpsOriented = go;}

    public float getPitch() {
        return pitch;
    }

    /**
     * Stored only; the dial picks it up on its next draw.
     */
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getRoll() {
        return roll;
    }

    /**
     * Degrees of tilt applied to the attitude dial and pitch ladder around center.
     */
    public void setRoll(float roll) {
        this.roll = roll;
    }

    /**
     * Affects only the outer arrow and the outer degree ring, which rotate by its negative.
     */
    public void setRollDef(float rollDef) {
        this.rollDef = rollDef;
    }

}
