/*
 * On each received broadcast, queues work on DriveJobIntent with a new intent; the received
 * intent's action and extras are not passed on.
 */
package com.obdera.oruxmaps.actividades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * ".orux." in the package name collapses to ".". A package com.obdera.oruxmaps gives
     * "com.oruxmaps.INTENT_ALARM".
     */
    public static final String ALARM_ACTION = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is not used.
        Intent jobIntent = new Intent(context, DriveJobIntent.class);
        DriveJobIntent.enqueueWork(jobIntent);
    }
}
