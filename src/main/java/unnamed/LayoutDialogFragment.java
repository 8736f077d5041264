/*
 * Builds an AlertDialog around a layout resource chosen by the caller, configured through the
 * arguments bundle written by the two factory methods. onCreateDialog reads those arguments,
 * inflates the layout inside a shared container view, adds an accept button and an optional cancel
 * button, and then passes the inflated view to contentInflatedListener. Both listeners are read
 * from fields, so they must be set before the dialog is created. The content view stays reachable
 * through the getters afterwards.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

public class LayoutDialogFragment extends FragmentView {
    public OkListener okListener;
    public ContentInflatedListener contentInflatedListener;

    public View contentView;
    public boolean cancelable;

    /**
     * Options go into the fragment arguments rather than fields, so onCreateDialog can read them
     * again when the fragment is re-created.
     */
    public static LayoutDialogFragment newInstance(int layout, boolean cancelOnPause, boolean cancelable, boolean hasCancel) {
        final LayoutDialogFragment newFragment = new LayoutDialogFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        args.putBoolean("cancel", hasCancel);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("cancelOnPause", cancelOnPause);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Uses the same keys as newInstance plus "title". Without that key, onCreateDialog reads a
     * null title.
     */
    public static LayoutDialogFragment newInstanceWithTitle(String title, int layout, boolean cancelOnPause, boolean cancelable, boolean hasCancel) {
        final LayoutDialogFragment newFragment = new LayoutDialogFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        args.putBoolean("cancel", hasCancel);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("cancelOnPause", cancelOnPause);
        args.putString("title", title);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Widens the dialog window to its parent while its height wraps the content. Returning
        // null keeps the view built in onCreateDialog, which requires getDialog() to be non-null
        // here.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int layout = getArguments().getInt("layout");
        cancelable = getArguments().getBoolean("cancelable");
        // The "cancelOnPause" argument is stored in the inherited autoStart field.
        autoStart = getArguments().getBoolean("cancelOnPause");
        boolean hasCancel = getArguments().getBoolean("cancel");
        String title = getArguments().getString("title");
        // Inflated without a parent because it is attached to the container right below.
        contentView = View.inflate(getActivity(), layout, null);

        ViewGroup dialogContainer = (ViewGroup) View.inflate(getActivity(), R.layout.dialog_container, null);
        dialogContainer.addView(contentView);

        final LayoutDialogFragment layoutDialog = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme);
        builder.setView(dialogContainer);
        builder.setTitle(title);
        // The accept button always exists. It calls okListener only if one was set.
        builder.setPositiveButton(R.string.aceptar, (dialog, whichButton) -> layoutDialog.onPositiveClicked(dialog, whichButton));

        if (hasCancel)
            builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> layoutDialog.onNegativeClicked(dialog, whichButton));

        // Back-key cancellation is reported only for cancelable dialogs.
        if (cancelable)
            builder.setOnCancelListener(dialog -> onDismissRequest(dialog));

        Dialog dialog = builder.create();
        // Touches outside never dismiss the dialog, even when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        // Fires synchronously during creation, so it can fill in the inflated views before the
        // dialog is shown.
        if (this.contentInflatedListener != null) contentInflatedListener.onContentInflated(contentView);
        return dialog;
    }

    private void onPositiveClicked(DialogInterface dialog, int whichButton) {
        if (okListener != null)
            okListener.onOk();
    }

    private void onNegativeClicked(DialogInterface dialog, int whichButton) {
    }

    public static void onDismissRequest(DialogInterface dialog) {
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Valid only after onCreateDialog has assigned contentView. Before that, this call throws a
     * NullPointerException.
     */
    public View getContentViewById(int id) {
        return contentView.findViewById(id);
    }

    public void setOkListener(OkListener okListener) {
        this.okListener = okListener;
    }

    public void setContentInflatedListener(ContentInflatedListener contentInflatedListener) {
        this.contentInflatedListener = contentInflatedListener;
    }

    public interface OkListener {
        void onOk();
    }

    public interface ContentInflatedListener{
        void onContentInflated(View contentView);
    }
}
