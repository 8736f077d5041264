/*
 * Backs a form field with a button whose text is the owner's value for this key, formatted with
 * the given DateFormat. Tapping it opens a DatePickerDialog that starts on the stored date, or on
 * today. Picking a date writes it to the owner and redraws the text. An initial value is written
 * only into an owner that holds no value for the key yet.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** A date field: a button showing the date that opens a date picker; the value is a Date. */
public class DateItem extends FormField {
    private final DateFormat format;
    private final Date initialValue;

    public DateItem(Context context, String key, String label, boolean required, DateFormat format, Date initialValue) {
        super(context, key, label, required);
        this.format = format;
        this.initialValue = initialValue;
    }

    @Override
    public View createFieldView() {
        Button button = new Button(getContext());
        // Only an empty owner slot takes the initial value, so a value already set for this key is
        // kept.
        if (initialValue != null && getOwner().getValue(getKey()) == null) getOwner().setValue(getKey(), initialValue);
        button.setOnClickListener(v -> pick(button));
        show(button);
        return button;
    }

    private void pick(Button button) {
        Calendar c = Calendar.getInstance();
        Object value = getOwner().getValue(getKey());
        // A stored value that is not a Date leaves the picker on today's date.
        if (value instanceof Date) c.setTime((Date) value);
        new DatePickerDialog(getContext(), (view, y, m, d) -> {
            Calendar picked = Calendar.getInstance();
            // The picker's month is 0-based, as Calendar expects. Hour, minute and second keep the
            // current time of day, since only the date fields are set.
            picked.set(y, m, d);
            getOwner().setValue(getKey(), picked.getTime());
            show(button);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void show(Button button) {
        Object value = getOwner().getValue(getKey());
        // Anything but a Date, including null, shows as empty text.
        button.setText(value instanceof Date ? format.format((Date) value) : "");
    }

    @Override
    public void refresh() {
        // Works only while getFieldContainer returns the Button from createFieldView; any other
        // view type would throw ClassCastException.
        show((Button) getFieldContainer());
    }
}
