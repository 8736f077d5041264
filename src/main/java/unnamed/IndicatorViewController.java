/*
 * Manages the error and helper caption views shown beneath a TextInputLayout. Enabling either one
 * creates its TextView and puts it into a caption row that is built on first use, and disabling it
 * hides and removes the view. Which caption is on screen is tracked as a state number (0 none, 1
 * error, 2 helper). Every text change or hide goes through updateCaptionViews, which fades and
 * slides between the two views when the layout is laid out and enabled, and otherwise switches
 * them at once. Each setter cancels any running animation first, so the previous transition is
 * committed before the next one starts.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class IndicatorViewController {
    public final Context context;
    /**
     * The distance in pixels from which an incoming caption slides down into place, read once from
     * a dimension resource.
     */
    public final float captionTranslationYPx;

    public final TextInputLayout inputLayout;

    /**
     * A horizontal row added to the input layout on the first addCaptionView. It holds
     * captionFrame, a weighted Space, and any caption view added at an index other than 0 or 1.
     */
    public LinearLayout captionLayout;
    /**
     * The number of caption views currently added. When it reaches 0 on removal, the row is set
     * GONE.
     */
    public int captionViewCount;

    /**
     * The running transition set, or null. The end callback sets it back to null.
     */
    public Animator captionAnimator;

    public FrameLayout captionFrame;

    /**
     * The number of views inside captionFrame, used to set the frame GONE when it empties.
     */
    public int frameViewCount;

    public boolean errorEnabled;
    public TextView errorView;

    public CharSequence errorText;

    /**
     * Kept so that an error view created later by setErrorEnabled receives the same appearance.
     */
    public int errorTextAppearance;

    public boolean helperTextEnabled;

    public TextView helperTextView;

    public CharSequence helperText;

    public int helperTextAppearance;
    public Typeface typeface;

    /**
     * captionState is the caption on screen. nextCaptionState is the target of the latest change,
     * and it becomes captionState when the animation ends or when the immediate update runs.
     */
    public int captionState;
    public int nextCaptionState;

    public IndicatorViewController(TextInputLayout inputLayout) {
        this.context = inputLayout.getContext();
        this.inputLayout = inputLayout;
        this.captionTranslationYPx = (float)this.context.getResources().getDimensionPixelSize(Dimens.design_textinput_caption_translate_y);
    }

    public void setErrorTextAppearance(int resId) {
        this.errorTextAppearance = resId;
        if (this.errorView != null) {
            this.inputLayout.w(this.errorView, resId);
        }

    }

    public void setErrorViewTextColor(ColorStateList errorViewTextColor) {
        if (this.errorView != null) {
            this.errorView.setTextColor(errorViewTextColor);
        }

    }

    public void setHelperTextAppearance(int resId) {
        this.helperTextAppearance = resId;
        if (this.helperTextView != null) {
            TextViewHelper.setTextAppearance(this.helperTextView, resId);
        }

    }

    public void setHelperTextEnabled(boolean helperTextEnabled) {
        // Does nothing when the flag is unchanged. On enable, the view starts INVISIBLE (4) and
        // goes to index 1, sharing the frame with the error view. On disable, it is hidden first
        // so the state leaves 2 while the view still exists.
        if (this.helperTextEnabled != helperTextEnabled) {
            this.cancelCaptionAnimator();
            if (helperTextEnabled) {
                this.helperTextView = new AppCompatTextView(this.context);
                this.helperTextView.setId(Ids.textinput_helper_text);
                if (this.typeface != null) {
                    this.helperTextView.setTypeface(this.typeface);
                }

                this.helperTextView.setVisibility(4);
                ViewHelper.setAccessibilityLiveRegion(this.helperTextView, 1);
                this.setHelperTextAppearance(this.helperTextAppearance);
                this.addCaptionView(this.helperTextView, 1);
            } else {
                this.hideHelperText();
                this.removeCaptionView(this.helperTextView, 1);
                this.helperTextView = null;
                this.inputLayout.z();
                this.inputLayout.G();
            }

            this.helperTextEnabled = helperTextEnabled;
        }
    }

    public void setHelperTextColor(ColorStateList helperTextColor) {
        if (this.helperTextView != null) {
            this.helperTextView.setTextColor(helperTextColor);
        }

    }

    public void setTypefaces(Typeface typeface) {
        if (typeface != this.typeface) {
            this.typeface = typeface;
            this.applyTypeface(this.errorView, typeface);
            this.applyTypeface(this.helperTextView, typeface);
        }

    }

    /**
     * Uses the target state, so it reports true while an error is still fading in and false as
     * soon as a clear starts.
     */
    public boolean isErrorShowing() {
        return this.isErrorViewActive(this.nextCaptionState);
    }

    public CharSequence getErrorText() {
        return this.errorText;
    }

    public CharSequence getHelperText() {
        return this.helperText;
    }

    /**
     * Returns -1 when there is no error view.
     */
    public int getErrorViewTextColor() {
        return this.errorView != null ? this.errorView.getCurrentTextColor() : -1;
    }

    public int getHelperTextViewTextColor() {
        return this.helperTextView != null ? this.helperTextView.getCurrentTextColor() : -1;
    }

    public ColorStateList getErrorViewTextColors() {
        return this.errorView != null ? this.errorView.getTextColors() : null;
    }

    /**
     * Animates only when the layout is laid out and enabled and something will change: a different
     * target state, a missing view or new text. Setting the same error text while it is shown
     * gives false, and the immediate update then does nothing because from equals to.
     */
    public final boolean shouldAnimateCaptionView(TextView captionView, CharSequence text) {
        return ViewHelper.isLaidOut(this.inputLayout) && this.inputLayout.isEnabled() && (this.nextCaptionState != this.captionState || captionView == null || !TextUtils.equals(captionView.getText(), text));
    }

    /**
     * errorView must exist, so setErrorEnabled(true) has to be called first. Cancelling first lets
     * the end callback commit the previous target into captionState, which is then read as the
     * from state.
     */
    public void setErrorText(CharSequence errorText) {
        this.cancelCaptionAnimator();
        this.errorText = errorText;
        this.errorView.setText(errorText);
        int captionToShow = this.captionState;
        if (captionToShow != 1) {
            this.nextCaptionState = 1;
        }

        this.updateCaptionViews(captionToShow, this.nextCaptionState, this.shouldAnimateCaptionView(this.errorView, errorText));
    }

    public void setHelperText(CharSequence helperText) {
        this.cancelCaptionAnimator();
        this.helperText = helperText;
        this.helperTextView.setText(helperText);
        int captionToShow = this.captionState;
        if (captionToShow != 2) {
            this.nextCaptionState = 2;
        }

        this.updateCaptionViews(captionToShow, this.nextCaptionState, this.shouldAnimateCaptionView(this.helperTextView, helperText));
    }

    /**
     * Only the helper (2) and error (1) views that are leaving or entering get animators. The
     * listener makes the incoming view VISIBLE at start. At end it commits the state, makes the
     * outgoing view INVISIBLE, and clears the text if the outgoing view was the error view. The
     * immediate path reaches the same result.
     */
    public final void updateCaptionViews(final int oldViewId, final int newViewId, boolean animate) {
        if (animate) {
            AnimatorSet set = new AnimatorSet();
            this.captionAnimator = set;
            List<Animator> animators = new ArrayList();
            this.addCaptionAnimators(animators, this.helperTextEnabled, this.helperTextView, 2, oldViewId, newViewId);
            this.addCaptionAnimators(animators, this.errorEnabled, this.errorView, 1, oldViewId, newViewId);
            AnimatorSetHelper.playTogether(set, animators);
            final TextView captionViewFromState = this.getCaptionViewForState(oldViewId);
            final TextView captionViewToState = this.getCaptionViewForState(newViewId);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    captionState = newViewId;
                    captionAnimator = null;
                    if (captionViewFromState != null) {
                        captionViewFromState.setVisibility(4);
                        if (oldViewId == 1 && errorView != null) {
                            errorView.setText((CharSequence)null);
                        }
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (captionViewToState != null) {
                        captionViewToState.setVisibility(0);
                    }

                }
            });
            set.start();
        } else {
            this.updateCaptionViewsImmediately(oldViewId, newViewId);
        }

        this.inputLayout.z();
        this.inputLayout.C(animate);
        this.inputLayout.G();
    }

    /**
     * Alpha is reset to 1 because an earlier fade may have left it at 0. Leaving state 1 clears
     * the error text, as the animated path does. The variable toView is reused for the outgoing
     * view.
     */
    public final void updateCaptionViewsImmediately(int from, int to) {
        if (from != to) {
            View toView;
            if (to != 0) {
                toView = this.getCaptionViewForState(to);
                if (toView != null) {
                    toView.setVisibility(0);
                    toView.setAlpha(1.0F);
                }
            }

            if (from != 0) {
                toView = this.getCaptionViewForState(from);
                if (toView != null) {
                    toView.setVisibility(4);
                    if (from == 1) {
                        ((TextView)toView).setText((CharSequence)null);
                    }
                }
            }

            this.captionState = to;
        }
    }

    /**
     * Adds nothing for a view that is absent, disabled or not part of the transition. The entering
     * view gets a 167 ms fade to 1 plus a 217 ms slide from -captionTranslationYPx to 0, while the
     * leaving view only fades to 0.
     */
    public final void addCaptionAnimators(List<Animator> animators, boolean captionEnabled, TextView captionView, int captionViewState, int oldViewState, int newViewState) {
        if (captionView != null && captionEnabled && (captionViewState == oldViewState || captionViewState == newViewState)) {
            animators.add(this.createAlphaAnimator(captionView, newViewState == captionViewState));
            if (newViewState == captionViewState) {
                animators.add(this.createTranslationYAnimator(captionView));
            }
        }

    }

    public final ObjectAnimator createAlphaAnimator(TextView captionView, boolean visibleState) {
        float newAlpha = visibleState ? 1.0F : 0.0F;
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(captionView, View.ALPHA, new float[]{newAlpha});
        alphaAnimator.setDuration(167L);
        alphaAnimator.setInterpolator(AnimationHelper.LINEAR_INTERPOLATOR);
        return alphaAnimator;
    }

    public final ObjectAnimator createTranslationYAnimator(TextView captionView) {
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(captionView, View.TRANSLATION_Y, new float[]{-this.captionTranslationYPx, 0.0F});
        translationYAnimator.setDuration(217L);
        translationYAnimator.setInterpolator(AnimationHelper.LINEAR_OUT_SLOW_IN_INTERPOLATOR);
        return translationYAnimator;
    }

    public final TextView getCaptionViewForState(int state) {
        switch(state) {
            case 1:
                return this.errorView;
            case 2:
                return this.helperTextView;
            default:
                return null;
        }
    }

    /**
     * When the error is on screen, the target becomes the helper if helper text is enabled and
     * non-empty, and 0 otherwise. When another state is shown, the target is left as it was.
     */
    public void clearErrorText() {
        this.errorText = null;
        this.cancelCaptionAnimator();
        if (this.captionState == 1) {
            if (this.helperTextEnabled && !TextUtils.isEmpty(this.helperText)) {
                this.nextCaptionState = 2;
            } else {
                this.nextCaptionState = 0;
            }
        }

        this.updateCaptionViews(this.captionState, this.nextCaptionState, this.shouldAnimateCaptionView(this.errorView, (CharSequence)null));
    }

    /**
     * Changes the target to 0 only when the helper is the caption on screen.
     */
    public void hideHelperText() {
        this.cancelCaptionAnimator();
        if (this.captionState == 2) {
            this.nextCaptionState = 0;
        }

        this.updateCaptionViews(this.captionState, this.nextCaptionState, this.shouldAnimateCaptionView(this.helperTextView, (CharSequence)null));
    }

    public final boolean isErrorViewActive(int state) {
        return state == 1 && this.errorView != null && !TextUtils.isEmpty(this.errorText);
    }

    public boolean isErrorEnabled() {
        return this.errorEnabled;
    }

    public boolean isHelperTextEnabled() {
        return this.helperTextEnabled;
    }

    public final void applyTypeface(TextView textView, Typeface typeface) {
        if (textView != null) {
            textView.setTypeface(typeface);
        }

    }

    /**
     * Works like setHelperTextEnabled, but for the error view at index 0. On disable, the text is
     * cleared before the view is removed, so the state moves off 1 while errorView is still set.
     */
    public void setErrorEnabled(boolean enabled) {
        if (this.errorEnabled != enabled) {
            this.cancelCaptionAnimator();
            if (enabled) {
                this.errorView = new AppCompatTextView(this.context);
                this.errorView.setId(Ids.textinput_error);
                if (this.typeface != null) {
                    this.errorView.setTypeface(this.typeface);
                }

                this.setErrorTextAppearance(this.errorTextAppearance);
                this.errorView.setVisibility(4);
                ViewHelper.setAccessibilityLiveRegion(this.errorView, 1);
                this.addCaptionView(this.errorView, 0);
            } else {
                this.clearErrorText();
                this.removeCaptionView(this.errorView, 0);
                this.errorView = null;
                this.inputLayout.z();
                this.inputLayout.G();
            }

            this.errorEnabled = enabled;
        }
    }

    public final boolean isCaptionLayoutAttached() {
        return this.captionLayout != null && this.inputLayout.getEditText() != null;
    }

    /**
     * On first use, builds the row inside the input layout at MATCH_PARENT width and WRAP_CONTENT
     * height, with the frame first and a weight-1 Space filling the rest. Indexes 0 and 1 go into
     * the frame, where views overlap, so only one of them shows at a time. Other indexes are
     * inserted into the row itself.
     */
    public void addCaptionView(TextView captionView, int index) {
        if (this.captionLayout == null && this.captionFrame == null) {
            this.captionLayout = new LinearLayout(this.context);
            this.captionLayout.setOrientation(0);
            this.inputLayout.addView(this.captionLayout, -1, -2);
            this.captionFrame = new FrameLayout(this.context);
            this.captionLayout.addView(this.captionFrame, -1, new FrameLayout.LayoutParams(-2, -2));
            Space captionSpace = new Space(this.context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1.0F);
            this.captionLayout.addView(captionSpace, params);
            if (this.inputLayout.getEditText() != null) {
                this.adjustEditTextPadding();
            }
        }

        if (this.isFrameSlot(index)) {
            this.captionFrame.setVisibility(0);
            this.captionFrame.addView(captionView);
            ++this.frameViewCount;
        } else {
            this.captionLayout.addView(captionView, index);
        }

        this.captionLayout.setVisibility(0);
        ++this.captionViewCount;
    }

    public boolean isFrameSlot(int index) {
        return index == 0 || index == 1;
    }

    /**
     * Copies the EditText's start and end padding onto the row so captions line up with the text.
     * Does nothing until both the row and the EditText exist.
     */
    public void adjustEditTextPadding() {
        if (this.isCaptionLayoutAttached()) {
            ViewHelper.setPaddingRelative(this.captionLayout, ViewHelper.getPaddingStart(this.inputLayout.getEditText()), 0, ViewHelper.getPaddingEnd(this.inputLayout.getEditText()), 0);
        }

    }

    /**
     * The index must match the one used when adding, or the two counters go out of step with the
     * actual children.
     */
    public void removeCaptionView(TextView captionView, int index) {
        if (this.captionLayout != null) {
            if (this.isFrameSlot(index) && this.captionFrame != null) {
                --this.frameViewCount;
                this.hideGroupIfEmpty(this.captionFrame, this.frameViewCount);
                this.captionFrame.removeView(captionView);
            } else {
                this.captionLayout.removeView(captionView);
            }

            --this.captionViewCount;
            this.hideGroupIfEmpty(this.captionLayout, this.captionViewCount);
        }
    }

    public final void hideGroupIfEmpty(ViewGroup group, int size) {
        if (size == 0) {
            group.setVisibility(8);
        }

    }

    /**
     * Cancelling also delivers onAnimationEnd, so the listener commits the target state and clears
     * captionAnimator.
     */
    public void cancelCaptionAnimator() {
        if (this.captionAnimator != null) {
            this.captionAnimator.cancel();
        }

    }

}
