package unnamed;

import android.app.Activity;
import android.view.View;

/** The close button of the about, changelog and tutorial dialogs. */
public class AcercadeCloseListener implements View.OnClickListener {
    private final Activity activity;

    public AcercadeCloseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
