/*
 * Base class for a labelled form input. It inflates a shared layout holding a label, an error line
 * and a container. The subclass supplies the actual input through createFieldView, and that view
 * is built once and cached. The field's value is read back through its owner by key for
 * required-value checks.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class FormField extends BaseView {


    public final String label;
    public boolean required;

    public TextView errorView;

    public View cachedView;

    public FormField(Context context, String key, String caption, boolean _required) {
        super(context, key);
        label = caption;
        required = _required;
    }


    @Override
    public View createView() {

        LayoutInflater i = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent leaves the layout parameters to whoever attaches the
        // returned view.
        View v = i.inflate(LayoutConstants.form_labeled_element, null);

        // errorView is assigned only here, so createView must run before showMessage or
        // showMessage will throw.
        errorView = (TextView) v.findViewById(IdConstants.field_error);

        TextView labelView = (TextView) v.findViewById(IdConstants.field_label);
        // A null caption hides the label row completely, while an empty string still shows an
        // empty label.
        if (label == null)
            labelView.setVisibility(View.GONE);
        else
            labelView.setText(label);

        FrameLayout container = (FrameLayout) v.findViewById(IdConstants.field_container);

        container.addView(getFieldContainer());

        return v;

    }

    /**
     * Passing null clears the error by hiding the line, and any other text, including an empty
     * string, shows it.
     */
    @Override
    public void showMessage(String message) {

        if (message == null) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    // Creates the field view lazily and reuses it afterwards.
    public View getFieldContainer() {
        if (cachedView == null)
            cachedView = createFieldView();
        return cachedView;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public abstract View createFieldView();

    public List<StringPair> validate() {

        List<StringPair> failed = new ArrayList<>();

        if (isRequired()) {
            // The value comes from the owner's store under this field's key, not from the view.
            Object v = getOwner().getValue(getKey());

            // For example, null or "" adds a MissingValueError, while " " or Integer 0 pass
            // because only empty Strings count as missing.
            if (v == null || ((v instanceof String) && TextUtils.isEmpty((String) v))) {
                failed.add(new MissingValueError(getKey(), getLabel()));
            }
        }

        return failed;

    }
}
