/*
 * Implements the card delegate by keeping all card appearance in a RoundRectDrawable set as the
 * card's background, which every getter and setter reaches through getDrawable. initialize must
 * run before the other calls, since getDrawable casts whatever background the card currently
 * holds. Changes to radius, elevation or the corner-overlap flag are followed by updatePadding, so
 * the card's minimum size and shadow padding track the drawable. installPainter assigns the static
 * painter of RoundRectDrawable, and that painter reuses this delegate's bounds field as scratch
 * space.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShadowCardDelegate implements CardDelegate
{
    /**
     * Scratch rectangle the installed painter resets for each corner draw, so drawing allocates no
     * RectF.
     */
    public final RectF bounds = new RectF();

    @Override public void setRadius( CardHolder card, float radius )
    {
        getDrawable( card ).setCornerRadius(radius);
        updatePadding( card );
    }

    /**
     * Reads the shadow insets from the drawable into a fresh Rect and pushes them to the card; the
     * minimum size is rounded up, e.g. 10.2 becomes 11, so the shadow is never clipped by
     * truncation.
     */
    @Override public void updatePadding( CardHolder card )
    {
        Rect shadowPadding = new Rect();
        getDrawable( card ).computeShadowPadding( shadowPadding );
        // The minimum height goes through this class's getMinHeight, which reads it from the
        // drawable.
        card.setMinSize((int) Math.ceil( getDrawable( card ).getMinWidth() ), (int) Math.ceil( getMinHeight( card ) ) );
        card.setShadowPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right,
                        shadowPadding.bottom );
    }

    @Override public void updateShadow( CardHolder card )
    {
        // Whether the drawable pads for rounded corners changes its insets, so padding is
        // recomputed afterwards.
        getDrawable( card ).setAddPaddingForCorners( card.getPreventCornerOverlap() );
        updatePadding( card );
    }

    @Override public void initialize( CardHolder card, Context context, ColorStateList backgroundColor,
                                      float radius, float elevation, float maxElevation )
    {
        // The corner-overlap flag is set before the drawable becomes the background, and padding
        // is computed last, once getDrawable can find it.
        RoundRectDrawable background = createDrawable( context, backgroundColor, radius, elevation, maxElevation );
        background.setAddPaddingForCorners( card.getPreventCornerOverlap() );
        card.setCardBackground( background );
        updatePadding( card );
    }

    @Override public void setElevation( CardHolder cardView, float elevation )
    {
        getDrawable( cardView ).setElevation(elevation);
        updatePadding( cardView );
    }

    @Override public float getRadius( CardHolder cardView )
    {
        return getDrawable( cardView ).getCornerRadius();
    }

    @Override public void onInit( CardHolder cardView )
    {

    }

    @Override public float getMaxElevation( CardHolder cardView )
    {
        return getDrawable( cardView ).getMaxElevation();
    }

    @Override public ColorStateList getBackgroundColor( CardHolder cardView )
    {
        return getDrawable( cardView ).getColor();
    }

    @Override public float getMinHeight( CardHolder cardView )
    {
        return getDrawable( cardView ).getMinHeight();
    }

    @Override public void setBorderWidth( CardHolder cardView, float width )
    {
        getDrawable( cardView ).setBorderWidth( width );
    }

    @Override public float getInsetX( CardHolder cardView )
    {
        return getDrawable( cardView ).getInsetX();
    }

    @Override public float getInsetY( CardHolder cardView )
    {
        return getDrawable( cardView ).getInsetY();
    }

    @Override public void installPainter()
    {
        // Replaces the static painter, so it takes effect for drawing through RoundRectDrawable
        // wherever that painter is used.
        RoundRectDrawable.painter = new RoundRectDrawable.Painter()
        {
            // draws the four corner arcs, then fills the edges and the centre
            @Override public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint )
            {
                // Distance between the centres of opposite corner arcs; e.g. width 100 and radius
                // 8 give 100 - 16 - 1 = 83.
                float innerWidth  = bounds.width() - (2 * cornerRadius) - 1;
                float innerHeight = bounds.height() - (2 * cornerRadius) - 1;

                // With a radius below 1 no arcs or edge strips are drawn; only the centre band
                // below, which then covers almost the full height.
                if (cornerRadius >= 1f)
                {
                    // Each arc is grown by half a pixel, e.g. radius 8 gives a box from -8.5 to
                    // 8.5 around the origin.
                    float roundedCornerRadius            = cornerRadius + (float) 1 / 2f;
                    ShadowCardDelegate.this.bounds.set( -roundedCornerRadius, -roundedCornerRadius, roundedCornerRadius,
                                                        roundedCornerRadius );
                    int    saved                         = canvas.save();
                    // Moves the origin to the top-left corner centre; the 180° start with a 90°
                    // sweep draws that top-left quarter as a filled wedge.
                    canvas.translate( bounds.left + roundedCornerRadius, bounds.top + roundedCornerRadius );
                    canvas.drawArc( ShadowCardDelegate.this.bounds, 180, 90, true, paint );
                    // Each translate along the current x axis followed by a 90° rotation moves to
                    // the next corner clockwise, top-right, then bottom-right, then bottom-left,
                    // redrawing the same arc in the rotated frame.
                    canvas.translate( innerWidth, 0 );
                    canvas.rotate( 90 );
                    canvas.drawArc( ShadowCardDelegate.this.bounds, 180, 90, true, paint );
                    canvas.translate( innerHeight, 0 );
                    canvas.rotate( 90 );
                    canvas.drawArc( ShadowCardDelegate.this.bounds, 180, 90, true, paint );
                    canvas.translate( innerWidth, 0 );
                    canvas.rotate( 90 );
                    canvas.drawArc( ShadowCardDelegate.this.bounds, 180, 90, true, paint );
                    // Undoes every translate and rotate so the straight fills below use the
                    // original coordinates.
                    canvas.restoreToCount( saved );
                    // draw horizontal edges

                    canvas.drawRect( bounds.left + roundedCornerRadius - 1f, bounds.top,
                                     bounds.right - roundedCornerRadius + 1f, bounds.top + roundedCornerRadius, paint );

                    // The top and bottom strips are roundedCornerRadius tall and run between the
                    // arcs, overlapping each by 1 pixel at both ends.
                    canvas.drawRect( bounds.left + roundedCornerRadius - 1f, bounds.bottom - roundedCornerRadius,
                                     bounds.right - roundedCornerRadius + 1f, bounds.bottom, paint );
                }
                // The middle band spans the full width between top + radius and bottom - radius;
                // the strips above overlap it by half a pixel.
                canvas.drawRect( bounds.left, bounds.top + cornerRadius, bounds.right, bounds.bottom - cornerRadius,
                                 paint );
            }
        };
    }

    @Override public void setBackgroundColor( CardHolder cardView, ColorStateList color )
    {
        RoundRectDrawable drawable = getDrawable( cardView );
        // Only the colour changes, so padding and minimum size are left as they are.
        drawable.setColor( color );
    }

    public final RoundRectDrawable createDrawable( Context context, ColorStateList backgroundColor, float radius,
                                              float elevation, float maxElevation )
    {
        return new RoundRectDrawable( context.getResources(), backgroundColor, radius, elevation, maxElevation);
    }

    public final RoundRectDrawable getDrawable( CardHolder cardView )
    {
        // Throws ClassCastException if the background was not installed by initialize.
        return (RoundRectDrawable) cardView.getCardBackground();
    }
}
