package unnamed;

/** Drop callback: the row moved from one position to another of the drag-and-drop list (DragNDropListView). */
public interface DropListener {
    void onDrop(int from, int to);
}
