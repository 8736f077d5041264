package unnamed;

import unnamed.DashboardModel.DashboardFieldType;

/**
 * What the confirm dialogs of the map and trip computer screens tell the fragments they host.
 */
public class ConfirmDialogs {

    /** A dialog of the map screen was answered. */
    public interface Listener {
        void onDialogEvent();
    }

    /** The dashboard fields were changed in a dialog. */
    public interface FieldListener {
        void onFieldsChanged();

        void onFieldChanged(DashboardFieldType fieldType);
    }
}
