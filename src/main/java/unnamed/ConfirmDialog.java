/*
 * Every setting lives in the arguments Bundle, which the newInstance factories write and
 * onCreateDialog reads back. The OK and cancel Runnables are plain fields set after creation. The
 * button handlers and onCancel run them through onOk and onCancelled, which skip a null listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/**
 * A message with an OK button and, when asked for, a cancel button; sibling of LayoutDialogFragment.
 * The OK listener runs on OK, the cancel listener on the cancel button and on back.
 */
public class ConfirmDialog extends FragmentView {
    public Runnable okListener;
    public Runnable cancelListener;

    public static ConfirmDialog newInstance(String message, boolean hasCancel) {
        return newInstance(null, message, hasCancel, true);
    }

    /** With the given labels (string resources) for the OK and cancel buttons. */
    public static ConfirmDialog newInstance(String message, boolean hasCancel, int okText, int cancelText) {
        // Starts from the default labels the four-argument factory stores, then overwrites them in
        // the same Bundle that factory passed to setArguments.
        ConfirmDialog dialog = newInstance(null, message, hasCancel, true);
        dialog.getArguments().putInt("okText", okText);
        dialog.getArguments().putInt("cancelText", cancelText);
        return dialog;
    }

    /**
     * hasCancel only adds the negative button; cancelable decides, through setCancelable, whether
     * back may dismiss the dialog.
     */
    public static ConfirmDialog newInstance(String title, String message, boolean hasCancel, boolean cancelable) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancel", hasCancel);
        args.putBoolean("cancelable", cancelable);
        // Default labels; the overload taking okText and cancelText replaces them.
        args.putInt("okText", R.string.aceptar);
        args.putInt("cancelText", R.string.cancel);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOkListener(Runnable okListener) {
        this.okListener = okListener;
    }

    public void setOnCancel(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    /** Shows the dialog; allowLoss: commit even after the screen saved its state. */
    public int show(FragmentTransaction transaction, String tag, boolean allowLoss) {
        return requestWithFlag(transaction, tag, allowLoss);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean cancelable = args.getBoolean("cancelable");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme)
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("okText"), (dialog, which) -> onOk());
        // With a null title no title is set, so the dialog shows only the message.
        if (args.getString("title") != null) {
            builder.setTitle(args.getString("title"));
        }
        if (args.getBoolean("cancel")) {
            // The negative button and back both end in onCancelled, so a caller handles a single
            // cancel path.
            builder.setNegativeButton(args.getInt("cancelText"), (dialog, which) -> onCancelled());
        }
        Dialog dialog = builder.create();
        // Touches outside never dismiss, even when cancelable is true; only back can cancel then.
        dialog.setCanceledOnTouchOutside(false);
        // With false, back does nothing, so onCancel and the cancel listener never run from back.
        setCancelable(cancelable);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Calls super first so DialogFragment's own cancel handling runs before the listener.
        super.onCancel(dialog);
        onCancelled();
    }

    /**
     * With no listener set, OK just dismisses the dialog.
     */
    private void onOk() {
        if (okListener != null) {
            okListener.run();
        }
    }

    private void onCancelled() {
        if (cancelListener != null) {
            cancelListener.run();
        }
    }
}
