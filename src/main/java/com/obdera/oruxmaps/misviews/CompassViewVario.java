/*
 * Draws a round instrument that combines a compass card with two needle scales, each spanning 100
 * degrees: vertical speed on the left and speed on the right. Each layout pass runs onMeasure
 * first. It squares the view and derives every ring rectangle, gradient and path from the size and
 * the text unit, and it decides from the inner ring's physical width whether labels fit. Callers
 * then push state through the setters: bearing, next-waypoint heading, the two speed values and
 * their maxima. The scale labels come from setvVeloMax and setveloMax, so both must be called
 * before a draw that shows labels.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import unnamed.RouteTracker;
import unnamed.Waypoint3;

public class CompassViewVario extends View {

    /**
     * Eight compass labels in clockwise order, 45 degrees apart; onDraw picks them by ordinal
     * through values(), so reordering the constants moves the labels.
     */
    public enum CompassPoint {
        N, NE, E, SE, S, SW, W, NW;
        public static CompassPoint[] all(){
            return new CompassPoint[]{N, NE, E, SE, S, SW, W, NW};
        }
    }

    public float labelHeight;
    public float labelHeightLarge;

    public Paint labelPaint;
    public Paint labelLargePaint;
    public Paint tickPaint;
    public Paint tickDarkPaint;
    public Paint ringPaint;
    public Paint needlePaint;
    public Paint needleStrokePaint;
    /**
     * Scale factor for every size and text size here, read once from settings when the view is
     * built; later settings changes do not resize an existing view.
     */
    public final float unit = Aplicacion.instance.settings.textMultiplier;
    public final float doubleUnit = 2 * unit;
    public final float tripleUnit = 3 * unit;

    /**
     * Degrees the compass card turns; onDraw rotates by its negative, so a bearing of 90 brings
     * the E label to the top.
     */
    public float bearing;

    /**
     * Screen rotation of the waypoint arrow in degrees, applied on its own with no bearing
     * subtracted.
     */
    public float headingNextWpt;
    /**
     * Selects which caller of setBearing and setHeadingNextWpt is obeyed: only calls whose master
     * flag equals this value take effect.
     */
    public boolean gpsOriented;
    /**
     * Set by onMeasure; when false, the degree labels and the labels of both speed scales are
     * skipped, and the bezel keeps the larger radius.
     */
    public boolean showDegreeLabels;

    public final Path headingPath = new Path();
    public final Path needlePath = new Path();
    public final PointF labelPos = new PointF();
    public final Rect textBounds = new Rect();

    // Bounds of the concentric circles
    public final RectF outerRect = new RectF();
    public final RectF tickOuterRect = new RectF();
    public final RectF veloRect = new RectF();
    public final RectF tickRect = new RectF();
    public final RectF innerRect = new RectF();
    public final RectF bezelRect = new RectF();
    public final RectF hubRect = new RectF();
    public final RectF labelRect = new RectF();

    // Colors
    public final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gaugePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint topArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint leftArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rightArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint lowerRightArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Feature components
    public RouteTracker navState;

    public final Point center = new Point();
    public final Path arrowPath = new Path();
    public final PointF labelPoint = new PointF();

    public CompassViewVario(Context context) {
        super(context);
        init();
    }

    public CompassViewVario(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassViewVario(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final void init() {

        navState = RouteTracker.getInstance();

        // Software layer so the shadow layer on needlePaint is rendered; hardware-accelerated
        // canvases before API 28 apply shadow layers only to text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        facePaint.setColor(0xC038302B);
        facePaint.setStyle(Paint.Style.FILL);

        shadePaint.setColor(0xFF564C46);
        shadePaint.setStyle(Paint.Style.FILL);

        lightPaint.setColor(0xFFE5352D);
        lightPaint.setStyle(Paint.Style.FILL);

        darkPaint.setColor(0xFFECEDED);
        darkPaint.setStyle(Paint.Style.FILL);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFF000000);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(9 * unit);

        labelLargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelLargePaint.setColor(0xFFFFFFFF);
        labelLargePaint.setFakeBoldText(true);
        labelLargePaint.setTextAlign(Paint.Align.LEFT);
        labelLargePaint.setTextSize(12 * unit);

        // Measuring "yY" covers both a tall capital and a descender, giving a line height used to
        // push labels down from a ring's top edge.
        labelPaint.getTextBounds("yY", 0, 2, textBounds);
        labelHeight = textBounds.height();
        labelLargePaint.getTextBounds("yY", 0, 2, textBounds);
        labelHeightLarge = textBounds.height();

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(0xffffffff);
        tickPaint.setStrokeWidth(unit);
        tickPaint.setStyle(Paint.Style.STROKE);

        tickDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickDarkPaint.setColor(0xff000000);
        tickDarkPaint.setStrokeWidth(unit);
        tickDarkPaint.setStyle(Paint.Style.STROKE);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(0xFFF6F6F6);

        leftArcPaint.setColor(0xFFA5C5DA);

        lowerRightArcPaint.setColor(0xFF9EC1A2);

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(0xff000000);
        needlePaint.setAlpha(200);
        needlePaint.setStrokeWidth(doubleUnit);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Blur and both offsets scale with the unit, so the white shadow sits down and to the
        // right of the needle at any text size.
        needlePaint.setShadowLayer(doubleUnit, doubleUnit, doubleUnit, 0xFFFFFFFF);

        needleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleStrokePaint.setColor(0xFF98151B);
        needleStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    }

    /**
     * Uses the size the parent offers for EXACTLY and AT_MOST; with no constraint it falls back to
     * 200 pixels.
     */
    public final int measureSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        return mode == MeasureSpec.UNSPECIFIED ? 200 : size;
    }

    /**
     * Paints back to front: the filled rings from the outermost in, the side wedges, the hub and
     * the fixed top marker, then the rotated card, the waypoint arrow, and last the two needle
     * scales so they stay on top.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Draw outer backing circle
        canvas.drawOval(outerRect, facePaint);

        // Draw tick circle
        canvas.drawOval(tickOuterRect, shadePaint);

        // Draw gauge circle
        canvas.drawOval(veloRect, gaugePaint);

        canvas.drawOval(tickRect, lightPaint);
        canvas.drawOval(innerRect, darkPaint);
        canvas.drawOval(bezelRect, ringPaint);
        // drawArc counts angles clockwise from three o'clock, so -65 to +65 is a 130-degree wedge
        // centred on the right side and 115 to 245 one centred on the left; the smaller labelRect
        // wedges cover the middle of each.
        canvas.drawArc(bezelRect, -65, 130, true, topArcPaint);
        canvas.drawArc(labelRect, -65, 130, true, leftArcPaint);
        canvas.drawArc(bezelRect, 180 - 65,130, true, rightArcPaint);
        canvas.drawArc(labelRect, 180 - 65, 130, true, lowerRightArcPaint);

        // Draw hub
        canvas.drawOval(hubRect, ringPaint);

        // arrowPath is drawn before any rotation, so it stays at the top as the reference mark the
        // card turns under.
        canvas.drawPath(arrowPath, needlePaint);

        canvas.save();
        // Save and restore around each rotated block keep one block's rotation from leaking into
        // the next.
        canvas.rotate(-bearing, center.x, center.y);

        // 24 steps of 15 degrees go once round the card, each drawing a short inward tick from the
        // tickRect and tickOuterRect edges at the current top; labels fall on every other step: 0,
        // 30 and so on up to 330.
        for (int i = 0; i < 360; i += 15) {

            if (showDegreeLabels && i % 30 == 0) {
                String degreeString = String.valueOf(i);
                float width = labelPaint.measureText(degreeString);
                labelPoint.set(center.x - width / 2, innerRect.top + labelHeight);
                canvas.drawText(degreeString, labelPoint.x, labelPoint.y, labelPaint);
            }
            canvas.drawLine(center.x, tickRect.top, center.x, tickRect.top + tripleUnit, tickDarkPaint);
            canvas.drawLine(center.x, tickOuterRect.top, center.x, tickOuterRect.top + tripleUnit, tickPaint);
            canvas.rotate(15, center.x, center.y);
        }
        canvas.restore();

        // Draw cardinal points

        canvas.save();
        canvas.rotate(-bearing, center.x, center.y);

        for (int i = 0; i < 360; i += 45) {
            // i / 45 runs from 0 to 7, matching the eight constants in declaration order.
            String directionName = CompassPoint.values()[i / 45].toString();
            float width = labelLargePaint.measureText(directionName);
            labelPos.set(center.x - width / 2, veloRect.top + labelHeightLarge + doubleUnit);
            canvas.drawText(directionName, labelPos.x, labelPos.y, labelLargePaint);
            canvas.rotate(45, center.x, center.y);
        }
        canvas.restore();

        if (showHeading) {
            // Read from the shared tracker on every draw; with no current waypoint, neither the
            // bitmap nor the arrow is drawn.
            Waypoint3 wpt = navState.getCurrentWpt();
            if (wpt != null) {
                if (wpt.bitmap != null)
                    canvas.drawBitmap(wpt.bitmap, 0, 0, null);
                canvas.save();
                canvas.rotate(headingNextWpt, center.x, center.y);
                canvas.drawPath(headingPath, needlePaint);
                canvas.restore();
            }
        }

        canvas.save();
        // Vertical-speed scale: starting 220 degrees clockwise from the top and stepping 5 degrees
        // 21 times spans 220 to 320, from lower left to upper left, with a tick every 10 degrees
        // and labels at i = 0, 50 and 100.
        canvas.rotate(220, center.x, center.y);
        for (int i = 0; i <= 100; i+=5) {
            if ((i % 10) == 0) {
                canvas.drawLine(center.x, bezelRect.top+tripleUnit, center.x, bezelRect.top, tickPaint);
                if (showDegreeLabels && i % 50 == 0) {
                    // Maps i = 0, 50 and 100 to label indexes 0, 1 and 2: minimum, zero and
                    // maximum.
                    int j = i == 0 ? 0 : (i == 50 ? 1 : 2);
                    float width = labelPaint.measureText(verticalLabels[j]);
                    canvas.drawText(verticalLabels[j], center.x - width / 2, labelRect.top + labelHeight, labelPaint);
                }
            }
            canvas.rotate(5, center.x, center.y);
        }
        canvas.restore();

        canvas.save();
        // veloAngle runs from 0 to 100 with 50 as zero, so the needle sweeps the same 220 to 320
        // arc as the ticks.
        canvas.rotate(220 + veloAngle, center.x, center.y);
        // needlePath was built at outerRect.top, so after this shift its tip sits at bezelRect.top
        // + outerRect.top below the rotated top: 92 + 8 = 100 pixels with the sizes traced in
        // onMeasure.
        canvas.translate(0, bezelRect.top);
        canvas.drawPath(needlePath, needlePaint);
        canvas.restore();

        canvas.save();
        // Speed scale mirrored on the right, from 40 to 140 degrees clockwise from the top,
        // labelled with 0, half scale and full scale from veloLabels.
        canvas.rotate(40, center.x, center.y);
        for (int i = 0; i <= 100; i+=5) {
            if ((i % 10) == 0) {
                canvas.drawLine(center.x, bezelRect.top+tripleUnit, center.x, bezelRect.top, tickPaint);
                if (showDegreeLabels && i % 50 == 0) {
                    int j = i / 50;
                    float width = labelPaint.measureText(veloLabels[j]);
                    canvas.drawText(veloLabels[j], center.x - width / 2, labelRect.top + labelHeight, labelPaint);
                }
            }
            canvas.rotate(5, center.x, center.y);
        }
        canvas.restore();

        canvas.save();
        // velocityPercent is capped at 100 but has no lower bound, so the needle stays on the
        // scale only for non-negative speeds.
        canvas.rotate(40 + velocityPercent, center.x, center.y);
        canvas.translate(0, bezelRect.top);
        canvas.drawPath(needlePath, needlePaint);
        canvas.restore();

    }

    /**
     * Forces a square on the smaller offered side, then lays out every radius from it. Worked case
     * with d = 400 and unit = 2: centre 200, outer radius 192, tickOuter 180, velo 174, tick 138,
     * inner 132.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = measureSize(widthMeasureSpec);
        int h = measureSize(heightMeasureSpec);
        int d = Math.min(w, h);
        setMeasuredDimension(d, d);

        // A zero side leaves all geometry from the previous pass in place.
        if (d > 0) {

            // Integer division, so an odd side puts the centre half a pixel left of and above the
            // true middle.
            center.x = d / 2;
            center.y = d / 2;

            // Inscribed square radius
            float inscribed = Math.min(center.x, center.y);
            float shadeSize = inscribed - 4 * unit;
            outerRect.set(center.x - shadeSize, center.y - shadeSize,
                    center.x + shadeSize, center.y + shadeSize);

            float rTick = shadeSize - 6 * unit;
            tickOuterRect.set(center.x - rTick, center.y - rTick,
                    center.x + rTick, center.y + rTick);

            rTick = rTick - 3 * unit;
            veloRect.set(center.x - rTick, center.y - rTick,
                    center.x + rTick, center.y + rTick);

            rTick = rTick - 18 * unit;
            tickRect.set(center.x - rTick, center.y - rTick,
                    center.x + rTick, center.y + rTick);

            rTick = rTick - 3 * unit;
            innerRect.set(center.x - rTick, center.y - rTick,
                    center.x + rTick, center.y + rTick);
            // Physical width of the inner circle in millimetres
            final double width = (innerRect.right - innerRect.left) * 25.4 /
                    Aplicacion.instance.getResources().getDisplayMetrics().densityDpi;

            // An inner ring 264 pixels wide on a 320 dpi screen is about 21 mm, over the 15 mm
            // limit, so labels show and the bezel shrinks to 132 - 24 = 108, the hub to 54 and the
            // label ring to 74.
            showDegreeLabels = width > 15;
            if (showDegreeLabels) rTick = rTick - 12 * unit;

            bezelRect.set(center.x - rTick, center.y - rTick,
                    center.x + rTick, center.y + rTick);

            float rHub = rTick / 2;
            hubRect.set(center.x - rHub, center.y - rHub,
                    center.x + rHub, center.y + rHub);

            float rLabel = rHub + 10 * unit;
            if (showDegreeLabels) {
                labelRect.set(center.x - rLabel, center.y - rLabel,
                        center.x + rLabel, center.y + rLabel);
            }

            // Gradients are tied to absolute ring coordinates, so each measure with a new size
            // rebuilds them.
            Shader gaugeShader = new LinearGradient(center.x, veloRect.top,
                    center.x, veloRect.bottom,
                    0xFFE5352D, 0xFF98151B, Shader.TileMode.CLAMP);
            gaugePaint.setShader(gaugeShader);

            Shader topArcShader = new LinearGradient(center.x, bezelRect.top,
                    center.x, bezelRect.bottom,
                    0xFF38B5E4, 0xFF298AB0, Shader.TileMode.CLAMP);
            topArcPaint.setShader(topArcShader);

            Shader rightArcShader = new LinearGradient(center.x, bezelRect.top,
                    center.x, bezelRect.bottom,
                    0xFF34A05D, 0xFF2B8D53, Shader.TileMode.CLAMP);
            rightArcPaint.setShader(rightArcShader);

            // The heading arrow fits inside the hub, with its tip rArrowLine above the centre and
            // its base corners halfArrowLine out and down.
            float rArrowLine = hubRect.width() / 2 - unit * 2;
            float halfArrowLine = rArrowLine / 2;
            float dx = unit * 6;
            float dy = unit * 12;

            arrowPath.reset();
            headingPath.reset();
            needlePath.reset();
            // Downward triangle, 12 units wide and 12 deep, hanging from the top of the outer
            // ring: the fixed marker drawn unrotated in onDraw.
            arrowPath.moveTo(center.x - dx, outerRect.top );
            arrowPath.lineTo(center.x + dx, outerRect.top );
            arrowPath.lineTo(center.x, outerRect.top + dy);
            arrowPath.lineTo(center.x -dx, outerRect.top);

            // Closed outline: tip, right base corner, notch at the centre, left corner, back to
            // the tip; with the traced sizes the tip is 50 pixels up and the corners 25 out and 25
            // down.
            headingPath.moveTo(center.x, center.y - rArrowLine);
            headingPath.lineTo(center.x + halfArrowLine, center.y + halfArrowLine);
            headingPath.lineTo(center.x, center.y);
            headingPath.lineTo(center.x - halfArrowLine, center.y + halfArrowLine);
            headingPath.lineTo(center.x, center.y - rArrowLine);

            // The needle is an upward triangle, 12 by 12 units when labels fit and 6 units wide by
            // 6 deep otherwise, with the stroke paint width scaled to match.
            if (showDegreeLabels) {
                needlePath.moveTo(center.x, outerRect.top);
                needlePath.lineTo(center.x - dx, outerRect.top + dy);
                needlePath.lineTo(center.x + dx, outerRect.top + dy);
                needlePath.lineTo(center.x, outerRect.top);
                needleStrokePaint.setStrokeWidth(unit * 8);
            } else {
                needlePath.moveTo(center.x, outerRect.top);
                needlePath.lineTo(center.x - tripleUnit, outerRect.top + dx);
                needlePath.lineTo(center.x + tripleUnit, outerRect.top + dx);
                needlePath.lineTo(center.x, outerRect.top);
                needleStrokePaint.setStrokeWidth(unit * 4);
            }
        }
    }

    /**
     * Lets two sources feed the view, one passing master true and the other false; gpsOriented
     * decides whose values are kept, and the other's are dropped.
     */
    public void setBearing(float bearing, boolean master) {
        if (master == gpsOriented) {
            this.bearing = bearing;
        }
    }

    public void setHeadingNextWpt(float headingNextWpt, boolean master) {
        if (master == gpsOriented) {
            this.headingNextWpt = headingNextWpt;
        }
    }

    public boolean getGpsOriented() {
        return gpsOriented;
    }

    public void setGpsOriented(boolean gpsOriented) {
        this.gpsOriented = gpsOriented;
    }

    public boolean showHeading;

    /**
     * Controls whether onDraw shows the waypoint bitmap and heading arrow.
     */
    public void setHeading(boolean heading) {
        showHeading = heading;
    }

    public double maxVelocity = 10;
    // Maps the vertical speed to an angle of 0..100 with 50 as zero
    public void setvVelo(double vVelo){
        // Scaled by the vertical speed factor from settings before mapping.
        double value = vVelo * Aplicacion.instance.settings.verticalSpeedFactor;
        // Reduces to |value| / maxVelocity * 50, truncated: with maxVelocity 10, a value of -5
        // gives 25 and veloAngle 25; a value of 15 gives 75, clamped to 50, so veloAngle 100.
        int vello = (int) ((1 - (maxVelocity - Math.abs(value)) / maxVelocity) * 50);
        if (vello>50) vello=50;
        if (value < 0) veloAngle = 50-vello;
        else veloAngle = 50+vello;
    }
    public int veloAngle=50;

    /**
     * Labels are truncated to whole numbers, so a maximum of 2.5 is labelled -2, 0, 2 while the
     * needle still reaches full deflection at 2.5.
     */
    public void setvVeloMax(double vvmax){
        this.verticalLabels = new String[]{ String.valueOf(-(int)vvmax), "0", String.valueOf((int) (vvmax)) };
        this.maxVelocity = vvmax;
    }

    public String[] veloLabels;

    public int velocityPercent;
    public double maxVelocityScale = 10;

    public void setvelo(double left){
        // Equals left / maxVelocityScale * 100, truncated: with max 10, a left of 5 gives 50 and a
        // left of 12 gives 120, capped to 100.
        velocityPercent = (int) ((1 - (maxVelocityScale - left) / maxVelocityScale) * 100);
        velocityPercent = velocityPercent > 100 ? 100 : velocityPercent;
    }

    public void setveloMax(double max){
        // The middle label is half the maximum, truncated, so a maximum of 25 reads 0, 12, 25.
        this.veloLabels = new String[]{"0", String.valueOf((int) (max/2)), String.valueOf((int) (max))};
        this.maxVelocityScale = max;
    }

    public String[] verticalLabels;
}
