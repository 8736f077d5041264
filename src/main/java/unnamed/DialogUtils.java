/*
 * Static helpers that show alert-style confirmation and error dialogs and short toast messages on
 * Android. The dialog helpers catch any exception raised while building or showing, print its
 * stack trace, and leave the dialog unshown. The toast helper keeps the last toast in a shared
 * static field so that each new toast cancels the one before it. The resource-id variants resolve
 * the text through the context and then delegate.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogUtils {
    /**
     * Shared by every caller; holds the most recent toast so the next showToast call can cancel
     * it.
     */
    public static Toast lastToast;

    public static void showConfirmDialog(final Context context, CharSequence message, DialogInterface.OnClickListener onConfirm) {
        try {
            // The negative button has no listener, so pressing it only closes the dialog;
            // onConfirm runs only for the positive button.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(StringResources.afc_title_confirmation)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, onConfirm)
                    .setNegativeButton(android.R.string.no, null);
            builder.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog ends here, so callers get no dialog
            // and no exception.
            e.printStackTrace();
        }
    }

    public static void showErrorDialog(final Context context, CharSequence message, DialogInterface.OnCancelListener onCancel) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(StringResources.afc_title_error)
                    .setMessage(message);
            // A null onCancel leaves the builder without a cancel listener; the dialog still
            // shows.
            if (onCancel != null) {
                builder.setOnCancelListener(onCancel);
            }
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(final Context context, CharSequence message, int duration) {
        // Cancelling the previous toast stops rapid calls from queueing messages one after
        // another.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(context, message, duration);
        lastToast.show();
    }

    public static void showErrorDialogRes(final Context context, int messageResId, DialogInterface.OnCancelListener onCancel) {
        // The id is resolved with context.getString before delegating, so an unknown id fails
        // here, outside the try block in showErrorDialog.
        showErrorDialog(context, context.getString(messageResId), onCancel);
    }

    public static void showToastRes(final Context context, int messageResId, int duration) {
        showToast(context, context.getString(messageResId), duration);
    }
}
