package unnamed;

import android.widget.ListView;

/**
 * Abstract representation of a popup list view.
 */
public interface ListPopup {


    /**
     * The list view displayed inside the popup.
     */
    ListView getListView();


    void update();


    void dismiss();


    boolean isShowing();

}
