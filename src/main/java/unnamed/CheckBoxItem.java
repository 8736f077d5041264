/*
 * A form field whose check box reads and writes a Boolean under its key in the owning form;
 * building the view seeds the owner's value, and refresh re-reads it.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/** A check box; the value is a Boolean. */
public class CheckBoxItem extends FormField {
    private final boolean initialValue;

    public CheckBoxItem(Context context, String key, String label, boolean checked) {
        super(context, key, label, false);
        this.initialValue = checked;
    }

    @Override
    public View createFieldView() {
        CheckBox box = new CheckBox(getContext());
        // Seeds only when the owner has no value yet, so a value set earlier wins over the
        // constructor's default.
        if (getOwner().getValue(getKey()) == null) getOwner().setValue(getKey(), initialValue);
        // Boolean.TRUE.equals treats a null or non-Boolean value as unchecked.
        box.setChecked(Boolean.TRUE.equals(getOwner().getValue(getKey())));
        box.setOnCheckedChangeListener((b, checked) -> getOwner().setValue(getKey(), checked));
        return box;
    }

    @Override
    public void refresh() {
        ((CheckBox) getFieldContainer()).setChecked(Boolean.TRUE.equals(getOwner().getValue(getKey())));
    }
}
