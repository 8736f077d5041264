package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The model and sections of a form: each field reads and writes its value here by key. */
public class ViewManager implements ViewOwner {
    private final Map<String, Object> values = new HashMap<>();
    private final List<FormSection> sections = new ArrayList<>();

    /** A view id for a widget built in code. */
    public static synchronized int generateId() {
        return View.generateViewId();
    }

    public void addSection(FormSection section) {
        section.setOwner(this);
        sections.add(section);
    }

    public List<FormSection> getSections() {
        return sections;
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /** The missing required fields. */
    public List<StringPair> validateInput() {
        List<StringPair> errors = new ArrayList<>();
        for (FormSection s : sections) collect(s, errors);
        return errors;
    }

    private static void collect(FormSection section, List<StringPair> errors) {
        for (BaseView v : section.getChildren()) {
            if (v instanceof FormSection) collect((FormSection) v, errors);
            else if (v instanceof FormField) errors.addAll(((FormField) v).validate());
        }
    }

    public boolean isValidInput() {
        return validateInput().isEmpty();
    }

    /** Shows each field's error line, or hides it when the field is valid. */
    public void showValidationErrors() {
        List<StringPair> errors = validateInput();
        for (FormSection s : sections) show(s, errors);
    }

    private static void show(FormSection section, List<StringPair> errors) {
        for (BaseView v : section.getChildren()) {
            if (v instanceof FormSection) {
                show((FormSection) v, errors);
                continue;
            }
            String message = null;
            for (StringPair e : errors) if (e.key.equals(v.getKey())) message = e.message;
            if (v.view != null) v.showMessage(message);
        }
    }
}
