package com.obdera.oruxmaps.actividades;

import unnamed.MediaItem;
import unnamed.TrackDatabase;

/**
 * Runs TrackDatabase.resetPoiType for a removed type's id off the UI thread.
 */
public class DeleteTypeThread extends Thread {

    private final MediaItem type;
    private final ActivityWptTiposManager manager;

    public DeleteTypeThread(ActivityWptTiposManager manager, MediaItem type) {
        super();
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        TrackDatabase.getInstance().resetPoiType(type.id);
    }
}
