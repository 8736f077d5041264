package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the wireless link between the phone and a paired watch (play-services-wearable is
 * not served). Both ends live in this process: a client built from a WearableListenerService is on
 * the phone, any other client (the watch screens) is on the watch. The pair is always connected;
 * a message or data item put on one end is delivered, as sent, to the listeners of the other end
 * on the main thread. As Play services does, what reaches the phone first brings up the listener
 * services that the phone app's manifest declares for it (MESSAGE_RECEIVED, DATA_CHANGED), created
 * and bound on the application's context. A new Application (a new process) starts with an empty link.
 */
final class WearableLink implements DataApi, MessageApi, NodeApi {
    static final WearableLink INSTANCE = new WearableLink();
    static final Api.ClientKey<Client> KEY = new Api.ClientKey<>();

    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    private final End phone = new End("phone");
    private final End watch = new End("watch");
    private Context application;

    /** One end of the link and the listeners registered on it. */
    private static final class End implements Node {
        private final String id;
        private final List<Object[]> dataListeners = new ArrayList<>();
        private final List<Object[]> messageListeners = new ArrayList<>();

        End(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        void clear() {
            dataListeners.clear();
            messageListeners.clear();
        }
    }

    /** The connection of one GoogleApiClient to its end of the link. */
    static final class Client implements Api.Client {
        final End end;
        private final Looper looper;
        private final GoogleApiClient.ConnectionCallbacks connection;
        private boolean connected;

        Client(End end, Looper looper, GoogleApiClient.ConnectionCallbacks connection) {
            this.end = end;
            this.looper = looper;
            this.connection = connection;
        }

        /** Binding succeeds at once; it and the connection are reported on the client's thread, as the real binding does. */
        @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Connecting never fails here; with the library it can, for instance when the Wearable
            // API is unavailable on the device.
            connected = true;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    connection.onConnected(null);
                }
            });
        }

        @Override public void disconnect() {
            connected = false;
            INSTANCE.removeAll(this);
        }

        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public android.content.Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public android.os.IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return null; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }

    static final class ClientBuilder extends Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions> {
        @Override
        public Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                  GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
            INSTANCE.join(context);
            // A client's end depends only on whether its Context is a WearableListenerService, so
            // phone and watch code share one process here.
            return new Client(context instanceof WearableListenerService ? INSTANCE.phone : INSTANCE.watch, looper, callbacks);
        }
    }

    /** Starts an empty link when the code runs in a new Application. */
    synchronized void join(Context context) {
        final Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            phone.clear();
            watch.clear();
        }
    }

    private End other(End end) {
        return end == phone ? watch : phone;
    }

    private static Client client(GoogleApiClient apiClient) {
        return apiClient.getClient(KEY);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A WearableListenerService receives what is sent to the phone. */
    void register(WearableListenerService service) {
        join(service);
        add(phone.dataListeners, null, service);
        add(phone.messageListeners, null, service);
    }

    void unregister(WearableListenerService service) {
        remove(phone.dataListeners, service);
        remove(phone.messageListeners, service);
    }

    /**
     * Creates and binds each listener service of the application that the manifest declares for
     * the action and uri (wear://node/path) and that is not running yet, as Play services does
     * before it delivers to the phone.
     */
    private void wake(End to, String action, Uri uri) {
        if (to != phone || application == null) return;
        final Intent intent = new Intent(action, uri).setPackage(application.getPackageName());
        for (ResolveInfo info : application.getPackageManager().queryIntentServices(intent, 0)) {
            boolean running = false;
            for (Object l : listeners(phone.messageListeners))
                running |= l.getClass().getName().equals(info.serviceInfo.name);
            if (running) continue;
            try {
                ((WearableListenerService) application.getClassLoader().loadClass(info.serviceInfo.name).newInstance())
                        .bind(application, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private synchronized void add(List<Object[]> list, Client owner, Object listener) {
        remove(list, listener);
        list.add(new Object[]{owner, listener});
    }

    private synchronized void remove(List<Object[]> list, Object listener) {
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i)[1] == listener) list.remove(i);
    }

    private synchronized void removeAll(Client owner) {
        for (List<Object[]> list : new List[]{owner.end.dataListeners, owner.end.messageListeners})
            for (int i = list.size() - 1; i >= 0; i--)
                if (list.get(i)[0] == owner) list.remove(i);
    }

    private synchronized List<Object> listeners(List<Object[]> list) {
        final List<Object> copy = new ArrayList<>();
        for (Object[] entry : list) copy.add(entry[1]);
        return copy;
    }

    private synchronized boolean registered(List<Object[]> list, Object listener) {
        for (Object[] entry : list)
            if (entry[1] == listener) return true;
        return false;
    }

    // NodeApi

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient apiClient) {
        // Always one node, the other end, even before any code runs there; the library lists only
        // nodes actually connected.
        final List<Node> nodes = Collections.<Node>singletonList(other(client(apiClient).end));
        return PendingResults.immediatePendingResult((GetConnectedNodesResult) new GetConnectedNodesResult() {
            @Override public List<Node> getNodes() { return nodes; }
            @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
        }, apiClient);
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient apiClient, NodeListener listener) {
        // The pair never parts, so node listeners are never called.
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient apiClient, NodeListener listener) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
    }

    // MessageApi

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient apiClient, String nodeId, final String path, byte[] data) {
        final End from = client(apiClient).end;
        final End to = other(from);
        final Status status;
        if (to.id.equals(nodeId)) {
            status = Status.RESULT_SUCCESS;
            final byte[] payload = data == null ? null : data.clone();
            final MessageEvent event = new MessageEvent() {
                @Override public String getPath() { return path; }
                @Override public byte[] getData() { return payload; }
            };
            post(new Runnable() {
                @Override
                public void run() {
                    wake(to, MESSAGE_RECEIVED, new Uri.Builder().scheme("wear").authority(from.id).path(path).build());
                    for (Object l : listeners(to.messageListeners))
                        if (registered(to.messageListeners, l)) ((MessageListener) l).onMessageReceived(event);
                }
            });
        } else {
            status = new Status(TARGET_NODE_NOT_CONNECTED);
        }
        return PendingResults.immediatePendingResult((SendMessageResult) new SendMessageResult() {
            @Override public Status getStatus() { return status; }
        }, apiClient);
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient apiClient, MessageListener listener) {
        add(client(apiClient).end.messageListeners, client(apiClient), listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient apiClient, MessageListener listener) {
        remove(client(apiClient).end.messageListeners, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
    }

    // DataApi

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient apiClient, PutDataRequest request) {
        final End from = client(apiClient).end;
        final End to = other(from);
        final Item item = new Item(new Uri.Builder().scheme("wear").authority(from.id).path(request.path).build(), request.data.clone());
        // Every put reaches the listeners, even when its bytes are unchanged, and no item is
        // stored for later reads; the Data Layer stores items and reports only real changes.
        post(new Runnable() {
            @Override
            public void run() {
                wake(to, DATA_CHANGED, item.uri);
                for (Object l : listeners(to.dataListeners)) {
                    if (!registered(to.dataListeners, l)) continue;
                    final List<DataEvent> events = new ArrayList<>();
                    events.add(new Event(item));
                    ((DataListener) l).onDataChanged(new DataEventBuffer(events));
                }
            }
        });
        // The result is complete at once, before any listener has run; with the library it
        // completes asynchronously.
        return PendingResults.immediatePendingResult((DataItemResult) new DataItemResult() {
            @Override public DataItem getDataItem() { return item; }
            @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
        }, apiClient);
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient apiClient, DataListener listener) {
        add(client(apiClient).end.dataListeners, client(apiClient), listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient apiClient, DataListener listener) {
        remove(client(apiClient).end.dataListeners, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
    }

    private static final class Item implements DataItem {
        private final Uri uri;
        private final byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override public Uri getUri() { return uri; }
        @Override public byte[] getData() { return data.clone(); }
        @Override public DataItem freeze() { return new Item(uri, data); }
        @Override public boolean isDataValid() { return true; }
    }

    private static final class Event implements DataEvent {
        private final DataItem item;

        Event(DataItem item) {
            this.item = item;
        }

        /**
         * Items are never deleted here, so no event ever reports TYPE_DELETED.
         */
        @Override public int getType() { return TYPE_CHANGED; }
        @Override public DataItem getDataItem() { return item; }
        @Override public DataEvent freeze() { return new Event(item.freeze()); }
        @Override public boolean isDataValid() { return true; }
    }
}
