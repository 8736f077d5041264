package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityDialog;

/**
 * Tells the user that a feature needs a donation and offers the donation page (ActivityDialog 34).
 * It never unlocks anything itself; onClose runs when the dialog closes, whatever the answer.
 */
public final class DonateDialog {

    /** The ActivityDialog that opens the donation app's store page. */
    public static final int DIALOG_DONATE = 34;

    private DonateDialog() {
    }

    /** free: this is the free edition (the text asks to donate rather than to upgrade). */
    public static void show(final Activity activity, final Runnable onClose, boolean free, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Aplicacion.instance.settings.dialogTheme)
                .setMessage(text)
                .setPositiveButton(free ? R.string.donate_opt : R.string.donate_opt2, (d, which) ->
                        activity.startActivity(new Intent(activity, ActivityDialog.class).putExtra("dialogo", DIALOG_DONATE)))
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (onClose != null) {
                onClose.run();
            }
        });
        dialog.show();
    }
}
