/*
 * Abstract callback that subclasses implement to receive an Android Location update.
 */
package com.obdera.oruxmaps.mapas.interfaces;

import android.location.Location;

public abstract class CallMeLocation {
    public abstract void callMe(Location location);
}
