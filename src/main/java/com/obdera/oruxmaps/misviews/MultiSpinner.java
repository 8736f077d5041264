/*
 * A spinner that opens a multi-choice dialog instead of a dropdown and then shows the chosen items
 * as its one-line text. setItems must be called before the first click: it stores the labels and a
 * selection array of the same size and shows the all-items text. Checkbox clicks write into the
 * array through onClick, and both OK and cancelling end in onCancel, which rebuilds the spinner
 * text.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    public List<String> items;
    /**
     * Parallel to items: selected[i] is true when items.get(i) is checked.
     */
    public boolean[] selected;
    public String defaultText;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        StringBuilder spinnerBuffer = new StringBuilder();
        // Tracks whether at least one item is left unchecked, which decides between the list and
        // the default text.
        boolean someUnselected = false;
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            } else {
                someUnselected = true;
            }
        }
        String spinnerText;
        // With A, B and C and only A and C checked, the text is "A, C"; with all checked it is
        // defaultText, and with none checked it is empty.
        if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length()-2);
        } else {
            spinnerText = defaultText;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[] { spinnerText });
        setAdapter(adapter);
    }

    @Override
    public boolean performClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), Aplicacion.instance.settings.dialogTheme);
        List<String> times = this.items;

        // Passing the live array opens the dialog with the current choices, and onClick updates
        // that same array.
        builder.setMultiChoiceItems(times.toArray(new CharSequence[times.size()]),
                selected, this);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> dismissDialog(dialog, which));
        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public void setItems(List<String> items, String allText, ItemsListener listener) {
        this.items = items;
        this.defaultText = allText;
        // Every item starts unchecked while the spinner shows allText.
        selected = new boolean[items.size()];

        // all text on the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, new String[] { allText });
        setAdapter(adapter);
    }

    public interface ItemsListener {
    }

    public boolean[] getSelected() {
        // Returns the live array that the dialog writes into, not a copy.
        return selected;
    }
}
