package unnamed;

/** Remove callback of the drag-and-drop list (DragNDropListView). */
public interface RemoveListener {
    void onRemove(int which);
}
