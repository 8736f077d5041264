/*
 * Copies each received broadcast's extras into an intent for MiIntentServiceDownload and starts
 * that service through WakefulBroadcastReceiver's wakeful-service helper.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MyWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MiIntentServiceDownload.class);
        service.putExtras(intent);
        WakefulBroadcastReceiver.startWakefulService(context, service);
    }
}
