/*
 * Builds a Toast whose view is a padded TextView on a rounded background, made with the
 * application context, and passes gravity and show through to it. The view carries
 * android.R.id.message, so code that looks up the standard message view finds this one and can
 * restyle it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A Toast with its own message view (a TextView with the id android.R.id.message), so callers can
 * restyle it on every Android version.
 */
public class Toast2 {
    private final Toast toast;
    private final TextView view;

    private Toast2(Context context, CharSequence text, int duration) {
        // Falls back to the given context when it returns no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        toast = new Toast(app);
        view = new TextView(app);
        view.setId(android.R.id.message);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        float density = app.getResources().getDisplayMetrics().density;
        // Padding and corner radius scale with screen density: at density 2 the text gets 24 px at
        // the sides, 12 px above and below, and 32 px corners.
        int pad = (int) (12 * density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0333333);
        background.setCornerRadius(16 * density);
        view.setBackground(background);
        toast.setView(view);
        toast.setDuration(duration);
    }

    public static Toast2 makeText(Context context, CharSequence text, int duration) {
        return new Toast2(context, text, duration);
    }

    public static Toast2 makeText(Context context, int resId, int duration) {
        return new Toast2(context, context.getString(resId), duration);
    }

    public View getView() {
        return view;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }
}
