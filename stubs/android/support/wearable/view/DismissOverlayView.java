/*
 * Starts hidden. showIntroIfNecessary shows the intro once, flagged in its own SharedPreferences,
 * and hides it after 3 s unless show() has switched to the Exit button, which finishes an Activity
 * context; tapping the overlay hides it.
 */
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the support wearable library's DismissOverlayView (not served): an overlay that
 * shows an intro text for a few seconds the first time and, on show(), a button that closes the
 * activity.
 */
public class DismissOverlayView extends FrameLayout {
    private static final String PREFS = "android.support.wearable.DismissOverlay";
    private static final String INTRO_SHOWN = "intro_shown";
    private static final long INTRO_MS = 3000;
    private final TextView intro;
    private final Button dismiss;

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setClickable(true);
        intro = new TextView(context);
        intro.setGravity(Gravity.CENTER);
        intro.setTextColor(Color.WHITE);
        intro.setBackgroundColor(0xc0000000);
        addView(intro, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dismiss = new Button(context);
        dismiss.setText("Exit");
        addView(dismiss, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) ((Activity) getContext()).finish();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    public void setIntroText(int textResId) {
        intro.setText(textResId);
    }

    public void showIntroIfNecessary() {
        final SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(INTRO_SHOWN, false)) {
            prefs.edit().putBoolean(INTRO_SHOWN, true).apply();
            intro.setVisibility(VISIBLE);
            dismiss.setVisibility(GONE);
            setVisibility(VISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (intro.getVisibility() == VISIBLE) setVisibility(GONE);
                }
            }, INTRO_MS);
        }
    }

    public void show() {
        intro.setVisibility(GONE);
        dismiss.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
