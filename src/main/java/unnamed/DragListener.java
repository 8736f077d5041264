package unnamed;

import android.view.View;
import android.widget.ListView;

/** Drag callbacks of the drag-and-drop list (DragNDropListView). */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
