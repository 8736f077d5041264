/*
 * Shows a themed multi-choice AlertDialog built from the arguments that newInstance stores in a
 * Bundle, and reports the outcome to a Callback. onCreateDialog reads back the values, the initial
 * checked states, the id and the cancel flags. Each checkbox tap writes into checkedStates, and
 * the accept button passes that same array to onAccept. The negative button, dismissal and, when
 * cancelable, cancellation are forwarded with the dialog id. The receiver is the callback set
 * through setCallback, or else the hosting activity.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

// Multi-choice dialog to accept or cancel a selection of checkboxes
public class ChoiceDialogFragment extends FragmentView {

    /**
     * Edited in place by onItemChecked, so onAccept receives the user's current choices, not the
     * initial ones.
     */
    public boolean[] checkedStates;
    public String[] choiceValues;
    public String dialogId;
    public Callback callback;

    /**
     * autoStart is saved under the "cancelOnPause" key and read back into the autoStart field
     * inherited from FragmentView.
     */
    public static ChoiceDialogFragment newInstance(String dialogId, String title, String[] values, boolean[] checkedStates, boolean autoStart, boolean outCancel, boolean cancelable) {
        ChoiceDialogFragment frag = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("values", values);
        args.putBooleanArray("def", checkedStates);
        args.putString("id", dialogId);
        args.putString("title", title);
        args.putBoolean("cancelOnPause", autoStart);
        args.putBoolean("cancelOut", outCancel);
        args.putBoolean("cancelable", cancelable);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        choiceValues = args.getStringArray("values");
        checkedStates = args.getBooleanArray("def");
        dialogId = args.getString("id");
        autoStart = args.getBoolean("cancelOnPause");
        boolean cancelOut = args.getBoolean("cancelOut");
        boolean cancelable = args.getBoolean("cancelable");
        String title = args.getString("title");
        // The builder uses the application's configured dialog theme.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme)
                .setMultiChoiceItems(choiceValues, checkedStates, (dialog, which, isChecked) -> ChoiceDialogFragment.this.onItemChecked(dialog, which, isChecked))
                .setPositiveButton(R.string.aceptar, (dialog, which) -> ChoiceDialogFragment.this.onPositiveClick(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> ChoiceDialogFragment.this.onNegativeClick(dialog, which));
        builder.setTitle(title);
        // AlertDialog buttons also dismiss the dialog, so onAccept or onCancel is followed by
        // onDismiss for the same id.
        builder.setOnDismissListener(dialog -> onDismissed(dialog));
        // The cancel listener is attached only when the dialog may be cancelled, for example by
        // Back, and then reports onCancel.
        if (cancelable)
            builder.setOnCancelListener(dialog -> onCancelled(dialog));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOut);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * A callback set explicitly wins. Otherwise the result of getActivity() is cast to Callback, which
     * throws ClassCastException if it does not implement it.
     */
    public final Callback getCallback() {
        return callback == null ? (Callback) getActivity() : callback;
    }

    private void onItemChecked(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes choiceValues, so the "def" array must be at least as long as the "values"
        // array.
        checkedStates[which] = isChecked;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        getCallback().onAccept(dialogId, choiceValues, checkedStates);
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        getCallback().onCancel(dialogId);
    }

    private void onDismissed(DialogInterface dialog) {
        getCallback().onDismiss(dialogId);
    }

    private void onCancelled(DialogInterface dialog) {
        getCallback().onCancel(dialogId);
    }

    public void setCallback(Callback back) {
        callback = back;
    }

    public interface Callback {
        public void onDismiss(String dialogId);

        public void onAccept(String dialogId, String[] choiceValues, boolean[] checkedStates);

        public void onCancel(String dialogId);
    }
}
