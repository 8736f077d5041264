/*
 * Builds themed list dialogs. Each public method funnels into createDialog, which sets the item
 * labels, the click listener and an optional title on a builder that uses the application's
 * current dialog theme.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.obdera.oruxmaps.Aplicacion;

public class DialogHelper {
    public DialogHelper() {
    }

    public Dialog createDialog(Activity activity, DialogInterface.OnClickListener listener, String[] nombres, String title) {
        // The listener receives the position of the tapped label in nombres, so callers map clicks
        // back by index.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, Aplicacion.instance.settings.dialogTheme).setItems(nombres, listener);
        builder.setTitle(title);
        return builder.create();
    }

    public Dialog createDialogFromResource(Activity activity, DialogInterface.OnClickListener listener, int resId) {
        // A null title means the dialog is built without any title text.
        return createDialog(activity, listener, activity.getResources().getStringArray(resId), null);
    }

    public Dialog createTitledDialogFromResource(Activity activity, DialogInterface.OnClickListener listener, int resId, String title) {
        return createDialog(activity, listener, activity.getResources().getStringArray(resId), title);
    }

    public Dialog createItemsDialog(Activity activity, DialogInterface.OnClickListener listener, String[] items) {
        return createDialog(activity, listener, items, null);
    }
}
