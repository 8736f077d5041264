/*
 * Bridges this phone app and connected Wear devices through the Google Play services Wearable
 * APIs. onCreate builds and connects a GoogleApiClient. Once it connects, the service subscribes
 * to the app's event bus and dashboard model. It then pushes recording status and location as
 * messages, and dashboard values, the route polyline and the waypoints as data items. Watch
 * messages are turned into explicit broadcasts to TaskIntentReceiver, or answered with status,
 * route and waypoint data. Connection loss, connection failure and onDestroy all go through
 * onConnectionSuspended to undo the subscriptions.
 */
package com.obdera.oruxmaps.wearable;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.TaskIntentReceiver;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import unnamed.AbstractLogger;
import unnamed.AppSettings;
import unnamed.DashboardModel;
import unnamed.EventBus;
import unnamed.EventSubscriber;
import unnamed.FnVisitorAdapter;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.RouteEvent;
import unnamed.RouteListener;
import unnamed.RouteTracker;
import unnamed.StateEvent;
import unnamed.Track;
import unnamed.TrackHandle;
import unnamed.TrackLogger;
import unnamed.TrackPoint2;
import unnamed.Waypoint3;

public class WearableMobileListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DashboardModel.MapListener {

    /**
     * Null until onCreate builds it; the send methods dereference it without a null check.
     */
    public GoogleApiClient apiClient;



    /**
     * The listener fields are final so that the same instances registered in onConnected can be
     * passed to unregister in onConnectionSuspended.
     */
    public final TrackHandle waypointListener;

    /**
     * The same object that registerDataFields and unregisterDataFields reach through
     * Aplicacion.instance.prefsHelper; sendDataMap reads the current cells from it.
     */
    public final DashboardModel dataStore;

    public final RouteListener statusListener;

    public final LocationListener2 locationListener;

    /**
     * Keys of the "/oruxmaps-data" map, paired by index with valores: slot 3 holds the PULSO cell,
     * and slots 0-2 and 4-11 hold the other fields in the order sendDataMap fills them.
     */
    public final String[] claves = {"0", "1", "2", "3", "4", "5","6","7","8","9","10","11"};
    /**
     * Last text sent for each key; every slot starts empty and keeps its previous text whenever
     * its cell lookup returns null.
     */
    public final String[]valores = {"", "", "", "", "","","","","","","","",};

    public final EventSubscriber gpsListener;

    /**
     * Shared app-wide bus; this service registers on it only in onConnected.
     */
    public final EventBus eventBus;




    /**
     * Runs before onCreate, so it only wires lambdas and reads Aplicacion.instance, which must
     * already be set or construction fails.
     */
    public WearableMobileListenerService() {

        waypointListener = e -> onWaypointEvent(e);
        dataStore = Aplicacion.instance.prefsHelper;
        eventBus = Aplicacion.instance.initNotifier;
        gpsListener = e -> onStateChanged(e);
        locationListener = e -> onLocationChanged(e);
        statusListener = e -> onRouteChanged(e);
    }

    /**
     * Only state changes whose holder is a TrackLogger or RouteTracker resend the status byte;
     * changes from any other logger are ignored.
     */
    private void onStateChanged(StateEvent e) {
        final AbstractLogger l = e.holder;
        if (l instanceof TrackLogger || l instanceof RouteTracker) {
            sendStatus();
        }
    }

    /**
     * Each location fix sends both the raw position and a fresh snapshot of the dashboard fields,
     * so dashboard values on the watch refresh at the rate of location events.
     */
    private void onLocationChanged(LocationEvent e) {
        sendLocation(e.location);
        sendDataMap();
    }

    /**
     * Waypoints are read from the current route, so a route change resends both the polyline and
     * its waypoints.
     */
    private void onRouteChanged(RouteEvent e) {
        sendRoute();
        sendWaypoints();
    }

    private void  onWaypointEvent(FnVisitorAdapter e) {

            sendWaypoints();
    }

    @Override
    public void onPeerConnected(Node node) {
    }
    @Override
    public void onPeerDisconnected(Node node) {
    }
    /**
     * Each recognised path triggers one action and any other path is ignored; the start-recording
     * path toggles recording instead of only starting it.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        AppSettings s = Aplicacion.instance.settings;

        if (messageEvent.getPath().equals("/oruxmaps-start-recording")) {
            Intent intent;

            // si ya se está grabando, el mensaje detiene la grabación
            if (s.loggingActive)
                intent = new Intent(TaskIntentReceiver.ACTION_STOP_RECORDING);

            else
                intent = new Intent(TaskIntentReceiver.ACTION_START_RECORDING);

            // An explicit class keeps the broadcast targeted at TaskIntentReceiver rather than any
            // receiver matching the action.
            intent.setClass(this, TaskIntentReceiver.class);
            sendBroadcast(intent);

        } else if (messageEvent.getPath().equals("/oruxmaps-create-wpt")) {

            // Waypoint and new-segment requests that arrive while logging is off are dropped
            // without a reply.
            if (s.loggingActive) {
                Intent intent = new Intent(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
                intent.setClass(this, TaskIntentReceiver.class);
                sendBroadcast(intent);
            }
        } else if (messageEvent.getPath().equals("/oruxmaps-new_seg")) {

            if (s.loggingActive) {
                Intent intent = new Intent(TaskIntentReceiver.ACTION_NEW_SEGMENT);
                intent.setClass(this, TaskIntentReceiver.class);
                sendBroadcast(intent);
            }
        } else if (messageEvent.getPath().equals("/oruxmaps-query-status")) {
            s = Aplicacion.instance.settings;
            // The reply carries only bit 1 (GPS) and bit 2 (logging): GPS on and not recording
            // gives 1, both gives 3. Unlike sendStatus, bits 4 and 8 are never set here and there
            // is no connection check.
            byte flags = (byte)(
                    (s.gpsOn ? 1 : 0) |
                            (s.loggingActive ? 2 : 0)
            );
            sendToConnectedNodes("/oruxmaps-status", new byte[] { flags });
        } else if (messageEvent.getPath().equals("/oruxmaps-query-status2")) {

            sendRoute();
            sendWaypoints();

        }
    }

    /**
     * Builds the full flag byte. For example, GPS on, logging on and waypoint navigation on give
     * 1|2|8 = 11. The byte is skipped entirely when the client is not connected.
     */
    public final void sendStatus() {
        if (apiClient.isConnected()) {
            AppSettings s = Aplicacion.instance.settings;
            byte flags = (byte)(
                    (s.gpsOn ? 1 : 0) |
                            (s.loggingActive ? 2 : 0) |
                            (s.trackingActive ? 4 : 0) |
                            (s.wptNavActive ? 8 : 0)
            );
            sendToConnectedNodes("/oruxmaps-status", new byte[] {flags});
        }

    }

    public final void sendLocation(Location l) {
        if (apiClient.isConnected()) {
            // latitud y longitud como dos floats
            byte[] data = ByteBuffer.allocate(8).putFloat(0, (float)l.getLatitude()).array();
            // wrap shares the array from the line above, so this writes the longitude into bytes
            // 4-7 of data.
            ByteBuffer.wrap(data).putFloat(4, (float)l.getLongitude());

            sendToConnectedNodes("/oruxmaps-status2", data);
        }

    }

    public final void sendDataMap() {
        if (apiClient.isConnected()) {

            // Each slot is overwritten only when its cell exists, so a field missing from the
            // dashboard keeps sending its last value or the initial empty string.
            DashboardModel.DashboardCell cel =  dataStore.getCell(DashboardModel.DashboardFieldType.ALTITUD);
            if (cel !=null)valores[0] = cel.toString();

            cel = dataStore.getCell(DashboardModel.DashboardFieldType.VELOCIDAD );
            if (cel !=null)valores[1] = cel.toString();

            cel = dataStore.getCell(DashboardModel.DashboardFieldType.RUMBO_GPS);
            if (cel !=null)valores[2] = cel.toString();

            cel =  dataStore.getCell(DashboardModel.DashboardFieldType.DISTANCIA_RECORRIDA);
            if (cel !=null)valores[4] = cel.toString();

            cel = dataStore.getCell(DashboardModel.DashboardFieldType.TIEMPO_GRABANDO );
            if (cel !=null)valores[5] = cel.toString();

            cel =  dataStore.getCell(DashboardModel.DashboardFieldType.VELOCIDAD_MEDIA );
            if (cel !=null)valores[6] = cel.toString();

            cel = dataStore.getCell(DashboardModel.DashboardFieldType.ALTURA_SUBIDA  );
            if (cel !=null)valores[7] = cel.toString();

            cel =  dataStore.getCell(DashboardModel.DashboardFieldType.DISTANCIA_DESTINO );
            if (cel !=null)valores[8] = cel.toString();

            cel =   dataStore.getCell(DashboardModel.DashboardFieldType.ETE );
            if (cel !=null)valores[9] = cel.toString();

            cel = dataStore.getCell(DashboardModel.DashboardFieldType.RUMBO_DESTINONORTEVERDADERO );
            if (cel !=null)valores[10] = cel.toString();

            cel =  dataStore.getCell(DashboardModel.DashboardFieldType.PORCENTAJE_RUTA );
            if (cel !=null)valores[11] = cel.toString();

            // Pulsometro
            cel = dataStore.getCell(DashboardModel.DashboardFieldType.PULSO);

            if (cel !=null)valores[3] = cel.toString();



            // The whole twelve-key map is rebuilt and put at "/oruxmaps-data" on every call, not
            // only the keys that changed.
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/oruxmaps-data");

            for (int pos = 0; pos < claves.length; pos++){

                putDataMapReq.getDataMap().putString(claves[pos], valores[pos]);
            }



            PutDataRequest putDataRequest = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataRequest).setResultCallback(result ->
                    onStatusDataDone(result)
            );
        }
    }
    public static void onStatusDataDone(final DataApi.DataItemResult result) {
    }

    /**
     * Does nothing unless the client is connected and Aplicacion is in state INICIADA. Two puts go
     * to "/oruxmaps-send-ruta" in order: first one with no entries, then one holding the polyline
     * rows.
     */
    public final void sendRoute() {

        if (apiClient.isConnected() && Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA) {

            PutDataRequest putDataRequest = PutDataMapRequest.create("/oruxmaps-send-ruta").asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataRequest).setResultCallback(result ->
                    onRouteRequestDone(result)
            );
            RouteTracker rt = RouteTracker.getInstance();
            // Stays empty when neither tracking nor waypoint navigation is active or there is no
            // current route, so the second put then carries no arrays.
            float[][] data = new float[0][];
            if (rt.tracking || rt.wptNav) {
                Track polyline = rt.currentRoute;
                if (polyline != null) {
                    ArrayList<Track.Segment> trkseg = polyline.getSegments();
                    // cada segmento ocupa dos filas: latitudes y longitudes
                    data = new float[trkseg.size() * 2][];
                    for (int pos = 0; pos < data.length; pos += 2) {
                        Track.Segment seg = trkseg.get(pos / 2);
                        try {
                            // The segment's read lock is held while its points are copied, and
                            // finally releases it even if the copy throws.
                            seg.lock.readLock().lock();
                            ArrayList<TrackPoint2> pts = seg.points;
                            data[pos] = new float[pts.size()];
                            data[pos + 1] = new float[data[pos].length];
                            TrackPoint2 pt;
                            for (int subpos = 0; subpos < data[pos].length; subpos++) {
                                pt = pts.get(subpos);
                                data[pos][subpos] = (float) pt.latitude;
                                data[pos + 1][subpos] = (float) pt.longitude;
                            }
                        } finally {
                            seg.lock.readLock().unlock();
                        }
                    }
                }
            }
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/oruxmaps-send-ruta");
            // The pos++ inside the key moves pos to the longitude row before data[pos] is read,
            // and the loop's own pos++ then skips to the next segment. Keys are numbered by the
            // latitude row: segment 0 gives lat0/lon0, and segment 1 gives lat2/lon2.
            for (int pos = 0; pos < data.length; pos++) {
                putDataMapReq.getDataMap().putFloatArray("lat" + pos, data[pos]);
                putDataMapReq.getDataMap().putFloatArray("lon" + (pos++), data[pos]);
            }
            PutDataRequest routeDataRequest = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, routeDataRequest).setResultCallback(result ->
                    onRouteDataDone(result)
            );
        }
    }
    public static void onRouteRequestDone(final DataApi.DataItemResult result) {
    }
    public static void onRouteDataDone(final DataApi.DataItemResult result) {
    }

    /**
     * Uses the same gate as sendRoute and the same two-put order, here at "/oruxmaps-send-wpt":
     * first an empty item, then one with the waypoint arrays.
     */
    public final void sendWaypoints() {

        if (apiClient.isConnected() && Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA) {

            PutDataRequest putDataRequest = PutDataMapRequest.create("/oruxmaps-send-wpt").asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataRequest).setResultCallback(result ->
                    onWptRequestDone(result)
            );

            RouteTracker rt = RouteTracker.getInstance();
            float[] lat = new float[0];
            float[] lon = new float[0];
            String[] names = new String[0];
            // Float.MAX_VALUE coordinates and a null name are what the map carries when there is
            // no destination waypoint.
            float dlat = Float.MAX_VALUE;
            float dlon = Float.MAX_VALUE;
            String dname = null;
            if (rt.tracking || rt.wptNav) {
                Track poly = rt.currentRoute;
                if (poly != null) {
                    ArrayList<Waypoint3> wpts = poly.getWaypoints();
                    lat = new float[wpts.size()];
                    lon = new float[lat.length];
                    names = new String[lat.length];
                    for (int pos = 0; pos < lat.length; pos++) {
                        Waypoint3 wpt = wpts.get(pos);
                        lat[pos] = (float) wpt.latitude;
                        lon[pos] = (float) wpt.longitude;
                        names[pos] = wpt.getName();
                    }
                    // A destination is filled in only during waypoint navigation on a non-null
                    // route that has a non-null currentWpt.
                    if (rt.wptNav) {
                        Waypoint3 wptd = rt.currentWpt;
                        if (wptd != null) {
                            dlat = (float) wptd.latitude;
                            dlon = (float) wptd.longitude;
                            dname = wptd.getName();
                        }
                    }
                }
            }
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/oruxmaps-send-wpt");
            putDataMapReq.getDataMap().putFloatArray("lat", lat);
            putDataMapReq.getDataMap().putFloatArray("lon", lon);
            putDataMapReq.getDataMap().putStringArray("name", names);
            putDataMapReq.getDataMap().putFloat("latD", dlat);
            putDataMapReq.getDataMap().putFloat("lonD", dlon);
            putDataMapReq.getDataMap().putString("nameD", dname);

            PutDataRequest wptDataRequest = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, wptDataRequest).setResultCallback(result ->
                    onWptDataDone(result));
        }
    }

    public static void onWptRequestDone(final DataApi.DataItemResult result) {
    }

    public static void onWptDataDone(final DataApi.DataItemResult result) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // connect() is asynchronous; the outcome arrives later in onConnected or
        // onConnectionFailed, and nothing is subscribed before then.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new intents are delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On shutdown the watch gets a final status, and the client is disconnected from each
        // node's send callback, or right away when it is not connected or no node is connected.
        if (apiClient.isConnected()) {
            AppSettings s = Aplicacion.instance.settings;
            byte flags = (byte)(
                    (s.gpsOn ? 1 : 0) |
                            (s.loggingActive ? 2 : 0)
            );
            sendToConnectedNodesAndDisconnect("/oruxmaps-status", new byte[] { flags });
        } else {
            apiClient.disconnect();
        }
        // Runs whether or not the client was connected, so the event-bus and dashboard listeners
        // are always removed on destroy.
        onConnectionSuspended(-1);
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The listeners are registered before the initial sends, and those sends give a newly
        // connected watch the full status, route and waypoint state.
        eventBus.register(StateEvent.TYPE, gpsListener);
        eventBus.register(LocationEvent.TYPE, locationListener);
        eventBus.register(RouteEvent.TYPE, statusListener);
        eventBus.register(FnVisitorAdapter.KEY, waypointListener);

        sendStatus();
        sendRoute();
        sendWaypoints();
        // The dashboard listener's updateText is empty, so dashboard values reach the watch only
        // through sendDataMap on location events.
        registerDataFields();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        // Also reached from onConnectionFailed and onDestroy with -1; the cause value is never
        // read.
        eventBus.unregister(StateEvent.TYPE, gpsListener);
        eventBus.unregister(LocationEvent.TYPE, locationListener);
        eventBus.unregister(RouteEvent.TYPE, statusListener);
        eventBus.unregister(FnVisitorAdapter.KEY, waypointListener);

        unregisterDataFields();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        onConnectionSuspended(-1);
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
    }

    public static void closeResult(MessageApi.SendMessageResult result) {
        result.getStatus().isSuccess();
    }

    public final ResultCallback<MessageApi.SendMessageResult> sentMessageCallback() {
        return result -> { closeResult(result); };
    }

    /**
     * Sends one message per node in the lookup result; a null result or a null node list sends
     * nothing.
     */
    private void sendMessage(String path, byte[] data, NodeApi.GetConnectedNodesResult nodes) {


        if (nodes != null) {
            if (nodes.getNodes() != null) {
                for (final Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(
                            apiClient,
                            node.getId(),
                            path,
                            data).setResultCallback(sentMessageCallback());
                }
            }
        }
    }

    private void sendMessageAndDisconnect(String path, byte[] data, NodeApi.GetConnectedNodesResult nodes) {
        // This check runs before the loop, so a lookup with no nodes still disconnects instead of
        // waiting for a send callback that never comes.
        if (nodes == null || nodes.getNodes() == null || nodes.getNodes().isEmpty()) {
            apiClient.disconnect();
        }
        if (nodes != null) {
            if (nodes.getNodes() != null) {
                for (final Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(
                            apiClient,
                            node.getId(),
                            path,
                            data).setResultCallback((MessageApi.SendMessageResult result) -> { disconnectOnSent(result); });
                }
            }
        }
    }

    private void disconnectOnSent(MessageApi.SendMessageResult result) {
        apiClient.disconnect();
    }

    /**
     * The node lookup is asynchronous and the messages go out from its callback, so this returns
     * before anything is sent.
     */
    public final void sendToConnectedNodes(String path, byte[] data) {
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback((NodeApi.GetConnectedNodesResult nodes) -> { sendMessage(path, data, nodes); });
    }

    public final void sendToConnectedNodesAndDisconnect(String path, byte[] data) {
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback( (nodes) -> sendMessageAndDisconnect(path, data, nodes));
    }

    @Override
    public void updateText(DashboardModel.DashboardCell cell) {

    }

    /**
     * Registers for the same twelve field types that sendDataMap reads; unregisterDataFields
     * passes the identical list of ids.
     */
    public final void registerDataFields() {
        Aplicacion.instance.prefsHelper.addListener(this,
                DashboardModel.DashboardFieldType.VELOCIDAD.id,
                DashboardModel.DashboardFieldType.ALTITUD.id,
                DashboardModel.DashboardFieldType.RUMBO_GPS.id,
                DashboardModel.DashboardFieldType.DISTANCIA_RECORRIDA.id,
                DashboardModel.DashboardFieldType.TIEMPO_GRABANDO.id,
                DashboardModel.DashboardFieldType.VELOCIDAD_MEDIA .id,
                DashboardModel.DashboardFieldType.ALTURA_SUBIDA.id,
                DashboardModel.DashboardFieldType.DISTANCIA_DESTINO.id,
                DashboardModel.DashboardFieldType.ETE.id,
                DashboardModel.DashboardFieldType.RUMBO_DESTINONORTEVERDADERO.id,
                DashboardModel.DashboardFieldType.PORCENTAJE_RUTA.id,
                DashboardModel.DashboardFieldType.PULSO.id
        );

    }

    public final void unregisterDataFields() {
        Aplicacion.instance.prefsHelper.removeListener(this,
                DashboardModel.DashboardFieldType.VELOCIDAD.id,
                DashboardModel.DashboardFieldType.ALTITUD.id,
                DashboardModel.DashboardFieldType.RUMBO_GPS.id,
                DashboardModel.DashboardFieldType.DISTANCIA_RECORRIDA.id,
                DashboardModel.DashboardFieldType.TIEMPO_GRABANDO.id,
                DashboardModel.DashboardFieldType.VELOCIDAD_MEDIA .id,
                DashboardModel.DashboardFieldType.ALTURA_SUBIDA.id,
                DashboardModel.DashboardFieldType.DISTANCIA_DESTINO.id,
                DashboardModel.DashboardFieldType.ETE.id,
                DashboardModel.DashboardFieldType.RUMBO_DESTINONORTEVERDADERO.id,
                DashboardModel.DashboardFieldType.PORCENTAJE_RUTA.id,
                DashboardModel.DashboardFieldType.PULSO.id
        );
    }

}
