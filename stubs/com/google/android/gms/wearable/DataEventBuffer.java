package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for play-services-wearable's DataEventBuffer (not served): the events of one delivery.
 * Its events may be read until it is closed; copies made with freeze() stay usable after that.
 */
public class DataEventBuffer implements Iterable<DataEvent>, Result {
    private final List<DataEvent> events;
    private boolean closed;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        if (closed) throw new IllegalStateException("DataEventBuffer is closed");
        return events.iterator();
    }

    public void close() {
        closed = true;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
