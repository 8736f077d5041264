package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for play-services-wearable's WearableListenerService (not served): while it runs it
 * receives the messages and data items the watch sends to the phone (see WearableLink), which
 * creates and binds it when the manifest declares it as a listener.
 */
public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener {

    @Override
    public void onCreate() {
        super.onCreate();
        WearableLink.INSTANCE.register(this);
    }

    @Override
    public void onDestroy() {
        WearableLink.INSTANCE.unregister(this);
        super.onDestroy();
    }

    /** Play services' binding of a declared listener (see WearableLink): created on the application's context, then bound. */
    final void bind(Context application, Intent intent) {
        attachBaseContext(application);
        onCreate();
        onBind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
