package com.obdera.oruxmaps;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's end of the link for the watch screens' tests: records the paths the watch sends,
 * answers a status query with {@link #flags}, and sends what a test gives it.
 */
public class TestPhone extends WearableListenerService {
    final List<String> received = new ArrayList<>();
    int flags;
    private GoogleApiClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        client.connect();
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        received.add(event.getPath());
        if (event.getPath().equals(PreferencesConstants.QUERY_STATUS_PATH)) send(PreferencesConstants.STATUS_PATH, new byte[]{(byte) flags});
    }

    /** Runs the main looper until the watch has connected and asked for the status (the connection is made on another thread). */
    void awaitQuery() throws InterruptedException {
        for (int i = 0; i < 750 && !received.contains(PreferencesConstants.QUERY_STATUS_PATH); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    void send(final String path, final byte[] data) {
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(nodes -> {
            for (Node node : nodes.getNodes()) Wearable.MessageApi.sendMessage(client, node.getId(), path, data);
        });
    }

    void put(PutDataMapRequest request) {
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest());
    }
}
