/*
 * Builds an EditText bound to the owner's value under this field's key. The view starts from the
 * stored value, which is seeded once from initialValue, and each edit writes the text back to the
 * owner. refresh pulls the stored value into the view again.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** A text field; its text is the value. */
public class EditTextItem extends FormField {
    private final String hint;
    private final int inputType;
    private final String initialValue;

    public EditTextItem(Context context, String key, String label, String hint, boolean required, int inputType, String initialValue) {
        super(context, key, label, required);
        this.hint = hint;
        this.inputType = inputType;
        this.initialValue = initialValue;
    }

    @Override
    public View createFieldView() {
        EditText editText = new EditText(getContext());
        editText.setHint(hint);
        editText.setInputType(inputType);
        // Seeds the value only when the owner holds nothing for the key yet, so a value set
        // earlier is kept when the view is built again.
        if (initialValue != null && getOwner().getValue(getKey()) == null) getOwner().setValue(getKey(), initialValue);
        Object value = getOwner().getValue(getKey());
        editText.setText(value == null ? "" : value.toString());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs after refresh's setText, so the owner's value follows every change as
                // a String.
                getOwner().setValue(getKey(), s.toString());
            }
        });
        return editText;
    }

    @Override
    public void refresh() {
        Object value = getOwner().getValue(getKey());
        ((EditText) getFieldContainer()).setText(value == null ? "" : value.toString());
    }
}
