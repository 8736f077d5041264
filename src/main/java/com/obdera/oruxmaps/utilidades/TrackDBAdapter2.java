/*
 * Track database adapter whose path is set, after super(), to oruxmapstracks.db in the overlay
 * folder.
 */
package com.obdera.oruxmaps.utilidades;

public class TrackDBAdapter2 extends TrackDBAdapter
{

    public TrackDBAdapter2()
    {
        super();
        path = status.sdcard + "/oruxmaps/overlay/";
        path += "oruxmapstracks.db";
    }

}
