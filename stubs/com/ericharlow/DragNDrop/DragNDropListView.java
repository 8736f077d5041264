/*
 * While a drag is on, every touch is consumed without reaching the list; up or cancel always ends
 * the drag, but only an up over a row reports a drop.
 */
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import unnamed.DragListener;
import unnamed.DropListener;
import unnamed.RemoveListener;

/**
 * Stand-in for the DragNDrop sample's list (not served): a long press on a row starts a drag,
 * moving reports it, and lifting the finger over another row drops it there.
 */
public class DragNDropListView extends ListView {
    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;
    private int from = AdapterView.INVALID_POSITION;
    private View dragged;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener((parent, view, position, id) -> {
            from = position;
            dragged = view;
            if (dragListener != null) dragListener.onStartDrag(view);
            return true;
        });
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (from == AdapterView.INVALID_POSITION) return super.onTouchEvent(ev);
        int to = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragListener != null) dragListener.onDrag((int) ev.getX(), (int) ev.getY(), this);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (dragListener != null) dragListener.onStopDrag(dragged);
            if (dropListener != null && to != AdapterView.INVALID_POSITION && ev.getAction() == MotionEvent.ACTION_UP) dropListener.onDrop(from, to);
            from = AdapterView.INVALID_POSITION;
            dragged = null;
        }
        return true;
    }
}
