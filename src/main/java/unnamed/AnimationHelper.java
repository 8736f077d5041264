package unnamed;

import android.view.View;
import android.view.animation.AlphaAnimation;

/** Shows a panel that was hidden, fading it in when asked to be smooth. */
public class AnimationHelper {

    public static void animate(View view, boolean smooth) {
        if (smooth) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
            fadeIn.setDuration(300L);
            view.startAnimation(fadeIn);
        }
        view.setVisibility(View.VISIBLE);
    }
}
