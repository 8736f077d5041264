/*
 * The builder keeps only the content, dismiss and skip texts, and the Activity, setTarget, shape,
 * colour and typeface settings do nothing here, whereas the library's builder applies them to the
 * highlighted view it draws over the target.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

/**
 * Stand-in for the showcase library's highlighted step (uk.co.deanwild:materialshowcaseview is not
 * served): it keeps the step's texts; the look settings change nothing.
 */
public class MaterialShowcaseView {

    CharSequence contentText;
    CharSequence dismissText;
    CharSequence skipText;

    public static class Builder {
        private final MaterialShowcaseView view = new MaterialShowcaseView();

        public Builder(Activity activity) {
        }

        public Builder setTarget(View target) {
            return this;
        }

        public Builder withRectangleShape() {
            return this;
        }

        public Builder withCircleShape() {
            return this;
        }

        public Builder setMaskColour(int color) {
            return this;
        }

        public Builder setContentTextColor(int color) {
            return this;
        }

        public Builder setDismissTextColor(int color) {
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText = text;
            return this;
        }

        public Builder setSkipText(CharSequence text) {
            view.skipText = text;
            return this;
        }

        public Builder setDismissStyle(Typeface typeface) {
            return this;
        }

        public Builder setSkipStyle(Typeface typeface) {
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText = text;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
