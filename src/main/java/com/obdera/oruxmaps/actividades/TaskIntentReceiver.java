package com.obdera.oruxmaps.actividades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdera.oruxmaps.R;

/**
 * The public recording intents (start, continue, new segment, waypoint, stop), sent by the
 * widget, the notification, the watch or other apps. Each is handed on to TaskIntentService,
 * which does the work once the app has started. The actions are the ones TaskIntentService
 * handles: the app's package name followed by the intent name.
 */
public class TaskIntentReceiver extends BroadcastReceiver {

    private static final String PREFIX = R.class.getName().substring(0, R.class.getName().length() - 2).replace(".orux.", ".");

    public static final String ACTION_START_RECORDING = PREFIX + ".INTENT_START_RECORD_NEWTRACK";
    public static final String ACTION_CONTINUE_RECORDING = PREFIX + ".INTENT_START_RECORD_CONTINUE";
    public static final String ACTION_NEW_SEGMENT = PREFIX + ".INTENT_START_RECORD_NEWSEGMENT";
    public static final String ACTION_NEW_WAYPOINT = PREFIX + ".INTENT_NEW_WAYPOINT";
    public static final String ACTION_STOP_RECORDING = PREFIX + ".INTENT_STOP_RECORD";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_START_RECORDING.equals(action) || ACTION_CONTINUE_RECORDING.equals(action)
                || ACTION_NEW_SEGMENT.equals(action) || ACTION_NEW_WAYPOINT.equals(action)
                || ACTION_STOP_RECORDING.equals(action)) {
            Intent service = new Intent(action);
            service.setClassName(context, TaskIntentReceiver.class.getName().replace("TaskIntentReceiver", "TaskIntentService"));
            context.startService(service);
        }
    }
}
