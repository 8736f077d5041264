package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Stand-in for DragSortListView (not served): a long press on a row picks it up and lifting the
 * finger over another row drops it there through the DropListener; moveCheckState keeps the
 * rows' check marks with the moved row.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    private DropListener dropListener;
    private DragScrollProfile scrollProfile;
    private int from = AdapterView.INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener((parent, view, position, id) -> {
            from = position;
            return true;
        });
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setDragScrollProfile(DragScrollProfile p) {
        scrollProfile = p;
    }

    /** Moves the check state of the row at from to to, shifting the rows between. */
    public void moveCheckState(int from, int to) {
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked == null) return;
        boolean moved = checked.get(from);
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) setItemChecked(i, checked.get(i + step));
        setItemChecked(to, moved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (from == AdapterView.INVALID_POSITION) return super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (dropListener != null && to != AdapterView.INVALID_POSITION) dropListener.drop(from, to);
            from = AdapterView.INVALID_POSITION;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            from = AdapterView.INVALID_POSITION;
        }
        return true;
    }
}
