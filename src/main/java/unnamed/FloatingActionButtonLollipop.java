/*
 * Drives a floating action button's elevation and background drawables on top of the superclass.
 * On API 21, A sets elevation and translation Z straight from the current drawable state; on other
 * releases B installs a StateListAnimator that reacts to state changes instead. H builds the
 * background as a tinted wrapped shape, optionally layered with a border drawable, inside a
 * RippleDrawable stored in k and set on v. C wraps k in an InsetDrawable when compat padding is
 * enabled, and o computes that padding. The factory overrides supply a shape that always reports
 * itself stateful and a BorderDrawableLollipop.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.design.widget.VisibilityAwareImageButton;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionButtonLollipop extends android.support.design.widget.a {
    public InsetDrawable insetDrawable;

    public FloatingActionButtonLollipop(VisibilityAwareImageButton view,
            OverlayView shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    @Override
    public float l() {
        // o adds p to this value to size the compat padding.
        return u.getElevation();
    }

    @Override
    public void A(int[] state) {
        if (Build.VERSION.SDK_INT != 21) {
            // Other versions animate these values through the StateListAnimator set in B()
            return;
        }

        // A disabled button gets zero elevation and zero translation. An enabled one takes
        // elevation n, and its translation Z is picked by state: pressed wins over focused or
        // hovered, and neither of them gives 0.
        if (u.isEnabled()) {
            u.setElevation(n);

            if (u.isPressed()) {
                u.setTranslationZ(p);
            } else if (u
                    .isFocused()|| u.isHovered()) {
                u.setTranslationZ(o);
            } else {
                u.setTranslationZ(0f);
            }
        } else {
            u.setElevation(0f);
            u.setTranslationZ(0f);
        }
    }

    @Override
    public void B(float elevation,
            float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        // On API 21 the three arguments are not used; only the state refresh below happens.
        if (Build.VERSION.SDK_INT == 21) {
            // A() applies the values when the drawable state is refreshed
           u.refreshDrawableState();
        } else {
            // States are added in the order C, D, E, F, G, H. A StateListAnimator runs the first
            // entry whose state set matches, so this order decides precedence when several states
            // hold at once.
            StateListAnimator stateListAnimator = new StateListAnimator();

            // Animate elevation.
            stateListAnimator.addState(C, createElevationAnimator(
                    elevation, pressedTranslationZ));
            stateListAnimator.addState(D, createElevationAnimator(
                    elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(E, createElevationAnimator(
                    elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(F, createElevationAnimator(
                    elevation, hoveredFocusedTranslationZ));

            final AnimatorSet set = new AnimatorSet();
            final List<Animator> animatorList = new ArrayList<>();
            // The elevation is set instantly, with zero duration, before translation Z is animated
            // to 0 over 100ms.
            animatorList.add(ObjectAnimator.ofFloat(u, "elevation", elevation).setDuration(0));

            // This adds an extra 100ms step, so on these releases the sequence lasts 200ms instead
            // of 100ms.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                // On API 22-24, first hold the current translation
                animatorList.add(ObjectAnimator.ofFloat(u, View.TRANSLATION_Z, u.getTranslationZ())
                        .setDuration(100));
            }

            animatorList.add(ObjectAnimator.ofFloat(u, View.TRANSLATION_Z, 0f)
                    .setDuration(100));

            // playSequentially runs the steps one after another, so the instant elevation change
            // always lands before any translation animation starts.
            set.playSequentially(animatorList.toArray(new Animator[0]));
            set.setInterpolator(B);
            stateListAnimator.addState(G, set);

            // Animate everything to 0
            stateListAnimator.addState(H, createElevationAnimator(
                    0f, 0f));

            // Setting a new animator replaces the previous one, so B can be called again with new
            // values.
            u.setStateListAnimator(stateListAnimator);
        }

        if (v.isCompatPaddingEnabled()) {
            W();
        }
    }

    @Override
    public boolean G() {
        return false;
    }

    @Override
    public void C(Rect padding) {
        // With compat padding, the padding rect insets k, and the resulting InsetDrawable, also
        // kept in insetDrawable, becomes v's background. Without it, k is set directly.
        if (v.isCompatPaddingEnabled()) {
             insetDrawable = new InsetDrawable(k, padding.left,
                    padding.top, padding.right, padding.bottom);
            v.setBackgroundDrawable( insetDrawable);
        } else {
            v.setBackgroundDrawable(k);
        }
    }

    @Override
    public void H(ColorStateList backgroundTint,
            PorterDuff.Mode backgroundTintMode, ColorStateList rippleColor, int borderWidth) {
        // Tint a wrapped copy of the shape drawable
        j = DrawableTint.wrap( g());
        // The tint list and mode go on the wrapped copy j. A null mode leaves the wrapper's
        // default mode in place.
        DrawableTint.setTintList(j, backgroundTint);
        if (backgroundTintMode != null) {
            DrawableTint.setTintMode(j, backgroundTintMode);
        }

        // With a border, the ripple wraps the border layered with the shape
        Drawable rippleContent;
        // A zero or negative borderWidth clears l, so no border layer left over from an earlier
        // call survives.
        if (borderWidth > 0) {
            l = e(borderWidth, backgroundTint);
            rippleContent = new LayerDrawable(new Drawable[] {l, j});
        } else {
            l = null;
            rippleContent = j;
        }

        // With a null mask the ripple is clipped to its content layers. k and m both refer to the
        // same new ripple.
        k = m =  new RippleDrawable(RippleColors.forRipple(rippleColor), rippleContent, null);
        v.setBackgroundDrawable(k);
    }

    @Override
    public void u() {
        // no-op
    }

    @Override
    public void Q(ColorStateList rippleColor) {
        // An existing ripple is recoloured in place; any other background is handled by the
        // superclass.
        if ( k instanceof RippleDrawable) {
            ((RippleDrawable)  k).setColor(RippleColors.forRipple(rippleColor));
        } else {
            super.Q(rippleColor);
        }
    }

    @Override
    public GradientDrawable w() {
        return new StatefulShapeDrawable();
    }


    @Override
    public void o(Rect rect) {
        if (v.isCompatPaddingEnabled()) {
            final float radius = v.getRadius();
            // The padding is sized from elevation plus p and rounded up to whole pixels, so a
            // horizontal result of 5.2 becomes 6.
            final float maxShadowSize = l() + p;
            final int hPadding = (int) Math
                    .ceil(ShadowPadding.calculateHorizontal(maxShadowSize, radius, false));
            final int vPadding = (int) Math
                    .ceil(ShadowPadding.calculateVertical(maxShadowSize, radius, false));
            // The same values go on opposite sides, so the padding is symmetric.
            rect.set(hPadding, vPadding, hPadding, vPadding);
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    public final Animator createElevationAnimator(final float elevation,
            final float translationZ) {
        final AnimatorSet set = new AnimatorSet();
        // play().with() starts both animators together: elevation jumps at once while translation
        // Z moves over 100ms.
        set.play(ObjectAnimator.ofFloat(u, "elevation", elevation).setDuration(0))
                .with(ObjectAnimator.ofFloat(u, View.TRANSLATION_Z, translationZ)
                        .setDuration(100));
        set.setInterpolator(B);
        return set;
    }

    @Override
    public void y() {
        W();
    }

    @Override
    public BorderDrawable v() {
        return new BorderDrawableLollipop();
    }

    public static class StatefulShapeDrawable extends GradientDrawable {

        /**
         * Returning true unconditionally makes containers pass state changes to this shape even
         * when its own colours do not depend on state.
         */
        @Override
        public boolean isStateful() {
            return true;
        }

    }

}
