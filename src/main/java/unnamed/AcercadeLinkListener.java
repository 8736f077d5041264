package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.obdera.oruxmaps.R;

/** The link button of the about dialog: opens the app's website. */
public class AcercadeLinkListener implements View.OnClickListener {
    private final Activity activity;

    public AcercadeLinkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }
}
