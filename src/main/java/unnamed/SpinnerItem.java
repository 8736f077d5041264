/*
 * Renders a Spinner whose first row is a "nothing selected" header added by HeaderSpinnerAdapter.
 * Each selection is written to the owner under the field key, and restoreSelection maps the stored
 * value back to a row position when the view is created or refreshed. With selectedValues, the
 * stored value is the list element for the chosen row; without it, the stored value is the raw
 * position.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class SpinnerItem extends FormField {

    public final String prompt;
    public final int viewId;
    public final List<String> items;
    public final List<?> selectedValues;
    public final String initialValue;


    public SpinnerItem(Context context, String key, String label, boolean required, String prompt, List<String> items, List<?> selectedValues, String initialValue) {
        super(context, key, label, required);
        // The generated id lets findSpinner locate this spinner inside the owner's view later.
        this.viewId = ViewManager.generateId();
        this.prompt = prompt;
        this.items = items;
        this.selectedValues = selectedValues;
        this.initialValue = initialValue;

    }

    @Override
    public View createFieldView() {
        Spinner spinner = new Spinner(this.getContext());
        spinner.setId(viewId);
        spinner.setPrompt(this.prompt);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext()
                , android.R.layout.simple_spinner_item, this.items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(new HeaderSpinnerAdapter(adapter, AppStrings.nothing_selected, getContext()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // With selectedValues, position 0 (the header) stores null and position n stores
                // selectedValues.get(n - 1), so position 2 maps to index 1. Without
                // selectedValues, the position itself is stored, with the header counted as 0.
                Object value = (selectedValues == null) ? pos : ((pos == 0) ? null : selectedValues.get(pos - 1));
                getOwner().setValue(getKey(), value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The initial value is written before restoreSelection, so it overwrites the stored value
        // each time the view is created and the spinner opens on it.
        if (initialValue != null) {
            this.getOwner().setValue(this.getKey(), this.initialValue);
        }

        this.restoreSelection(spinner);
        return spinner;
    }

    public final void restoreSelection(final Spinner spinner) {
        Object currentValue = this.getOwner().getValue(this.getKey());
        int result = 0;

        if (this.selectedValues != null) {
            for (int idx = 0; idx < this.selectedValues.size(); idx++) {
                // The match uses equals on each list element; when nothing matches, the result
                // stays 0 and the header is shown.
                if (this.selectedValues.get(idx).equals(currentValue)) {
                    // Position, not value: the first entry is the "nothing selected"
                    // header, so the position is the index + 1.
                    result = idx + 1;
                    break;
                }
            }
        } else {
            // In position mode, a stored Integer is used directly as the row position.
            if (currentValue instanceof Integer) {
                result = (Integer) currentValue;
            }
        }
        spinner.setSelection(result);
    }


    @Override
    public void refresh() {
        this.restoreSelection(this.findSpinner());
    }

    public Spinner findSpinner() {
        return (Spinner) this.getView().findViewById(this.viewId);
    }
}
