/*
 * Shows a map on a watch and mirrors state sent from a paired phone over the Wearable data and
 * message APIs. onCreate builds the layout, requests the map and builds the API client. onResume
 * connects the client, and onConnected registers listeners and asks each connected node for status
 * and position. Incoming route and waypoint data items are turned into overlay lists, and status
 * messages become flags and camera moves. Each is applied on the UI thread and drawn only while
 * the activity is resumed and the map exists. onPause saves the camera, removes the listeners and
 * disconnects.
 */
package com.obdera.oruxmaps;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DismissOverlayView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static com.obdera.oruxmaps.PreferencesConstants.*;

public class MainMapActivity extends WearableActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener,
        DataApi.DataListener,
        MessageApi.MessageListener,
        NodeApi.NodeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    private static final String TAG="OM-Wear Map";
    private DismissOverlayView mDismissOverlay;
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Flags decoded from the first byte of a STATUS_PATH message; only tracking and logging affect
     * the map, through changeStatus.
     */
    private boolean tracking,logging,routing,wptNav;
    /**
     * Last known centre: read from preferences in onMapReady, overwritten by STATUS_PATH2 messages
     * and written back in onPause.
     */
    private float lat,lon;
    /**
     * Starts true so nothing is drawn before onResume; every draw helper checks it together with
     * mMap.
     */
    private boolean paused=true;

    /**
     * Overlay lists are replaced whole on the UI thread, never edited in place, and are redrawn
     * from scratch by updateRoute and updateWpts.
     */
    private ArrayList<PolylineOptions> lines=new ArrayList<PolylineOptions>();
    private ArrayList<MarkerOptions> wpts=new ArrayList<MarkerOptions>();

    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        setContentView(R.layout.activity_main_map);

        setAmbientEnabled();
        final FrameLayout topFrameLayout = (FrameLayout) findViewById(R.id.root_container);
        final FrameLayout mapFrameLayout = (FrameLayout) findViewById(R.id.map_container);
        // Applies the system window insets as margins on the map container, so the map stays
        // inside the insets while the root frame still fills the screen.
        topFrameLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){
            @Override
            public WindowInsets onApplyWindowInsets(View v,WindowInsets insets){
                insets=topFrameLayout.onApplyWindowInsets(insets);
                FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) mapFrameLayout.getLayoutParams();
                params.setMargins(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()
                );
                mapFrameLayout.setLayoutParams(params);
                return insets;
            }
        });
        mDismissOverlay=(DismissOverlayView) findViewById(R.id.dismiss_overlay);
        mDismissOverlay.setIntroText(R.string.intro_text);
        mDismissOverlay.showIntroIfNecessary();
        mMapFragment=(MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then mMap is null and every map call
        // below is skipped.
        mMapFragment.getMapAsync(this);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .build();
    }
    @Override
    public void onEnterAmbient(Bundle ambientDetails){
        super.onEnterAmbient(ambientDetails);
        mMapFragment.onEnterAmbient(ambientDetails);
    }
    @Override
    public void onExitAmbient(){
        super.onExitAmbient();
        mMapFragment.onExitAmbient();
    }
    @Override
    public void onMapReady(GoogleMap googleMap){
        mMap=googleMap;
        mMap.setOnMapLongClickListener(this);
        UiSettings mUiSettings = mMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setAllGesturesEnabled(true);
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        // The map type is stored as a string preference and parsed here, so a non-numeric stored
        // value throws NumberFormatException.
        int tipo=Integer.parseInt(sp.getString(PREF_map_type, "3"));
        lat=sp.getFloat(PREF_last_lat, 0);
        lon=sp.getFloat(PREF_last_lon, 0);
        float zoom=sp.getFloat(PREF_last_zoom, 17);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lon), zoom));
        mMap.setMapType(tipo);

        // Location fixes from the map layer only recentre the camera; they do not update the lat
        // and lon fields that onPause saves.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){
            @Override
            public void onMyLocationChange(Location location){
                onLocationChanged(location.getLatitude(), location.getLongitude());
            }
        });
        // Route before waypoints, because updateRoute clears the whole map, markers included.
        updateRoute();
        updateWpts();
        changeStatus();
    }
    @Override
    public void onMapLongClick(LatLng latLng){
        // A long press is the exit gesture: it shows the dismiss overlay instead of acting on the
        // map.
        mDismissOverlay.show();
    }
    @Override
    protected void onResume(){
        // Cleared before connecting, so status replies that come back after onConnected are drawn.
        paused=false;
        super.onResume();
        mGoogleApiClient.connect();
    }
    @Override
    protected void onPause(){
        paused=true;
        super.onPause();
        if(mMap!=null){
            mMap.setMyLocationEnabled(false);
            SharedPreferences.Editor sp=PreferenceManager.getDefaultSharedPreferences(this).edit();
            sp.putFloat(PREF_last_lat, lat);
            sp.putFloat(PREF_last_lon, lon);
            sp.putFloat(PREF_last_zoom, mMap.getCameraPosition().zoom);
            sp.apply();
        }
        // Listeners are removed before disconnect so no callbacks arrive while the activity is
        // paused.
        onConnectionSuspended(-1);
        mGoogleApiClient.disconnect();
    }
    @Override
    public void onConnected(Bundle connectionHint){
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        Wearable.NodeApi.addListener(mGoogleApiClient, this);
        // Two empty queries: the first is answered on STATUS_PATH with the flag byte, the second
        // on STATUS_PATH2 with the position.
        sendMessageToCompanion(QUERY_STATUS_PATH, new byte[0]);
        sendMessageToCompanion(QUERY_STATUS_PATH2, new byte[0]);
    }
    @Override
    public void onConnectionSuspended(int cause){
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        Wearable.NodeApi.removeListener(mGoogleApiClient, this);
    }
    @Override
    public void onPeerConnected(Node peer){
    }
    @Override
    public void onPeerDisconnected(Node peer){
    }
    @Override
    public void onConnectionFailed(ConnectionResult result){
        onConnectionSuspended(-1);
    }
    /**
     * Looks up the connected nodes asynchronously and sends the same payload to each one; with no
     * connected node nothing is sent.
     */
    private void sendMessageToCompanion(final String path,final byte[] payload){
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>(){
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult){
                        for(Node node : getConnectedNodesResult.getNodes()){
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, payload )
                                    .setResultCallback(getSendMessageResultCallback());
                        }
                    }
                });
    }
    private ResultCallback<MessageApi.SendMessageResult> getSendMessageResultCallback(){
        return new ResultCallback<MessageApi.SendMessageResult>(){
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult){
                if(!sendMessageResult.getStatus().isSuccess()){
                    // Some error occured
                }
            }
        };
    }
    @Override
    public void onDataChanged(DataEventBuffer dataEvents){
        // The buffer is frozen into a list first because its items can't be used after close,
        // which must happen before the loop.
        final List<DataEvent> events=FreezableUtils
                .freezeIterable(dataEvents);
        dataEvents.close();
        for(DataEvent event : events){
            if(event.getType()==DataEvent.TYPE_CHANGED){
                String path=event.getDataItem().getUri().getPath();
                if(SEND_DATA_RUTA_PATH.equals(path)){
                    DataMapItem dataMapItem=DataMapItem
                            .fromDataItem(event.getDataItem());
                    final ArrayList<PolylineOptions> tmp=new ArrayList<PolylineOptions>();
                    if(dataMapItem!=null){
                        DataMap res=dataMapItem.getDataMap();
                        if(res!=null){
                            // Each pass reads "lat"+i and "lon"+i, then i advances twice (once in
                            // the key, once in the loop). Indices 0, 2, 4 and so on are therefore
                            // read while below the map's entry count; for example, 6 entries read
                            // pairs 0, 2 and 4.
                            int cont=res.size();
                            for(int i=0; i<cont; i++){
                                float[] lats=res.getFloatArray("lat"+String.valueOf(i));
                                float[] lons=res.getFloatArray("lon"+String.valueOf(i++));
                                PolylineOptions track=new PolylineOptions();
                                // Opaque red (ARGB), 4 pixels wide; a pair that is missing or of
                                // unequal length still adds an empty polyline.
                                track.color(0xffff0000);
                                track.width(4);
                                tmp.add(track);
                                if(lats!=null && lons!=null && lats.length==lons.length){
                                    for(int j=0; j<lats.length; j++)
                                        track.add(new LatLng(lats[j], lons[j]));
                                }
                            }
                        }
                    }
                    // The new list is built off the UI thread and swapped in on it. Waypoints are
                    // redrawn too, because updateRoute clears them.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            lines=tmp;
                            updateRoute();
                            updateWpts();
                        }
                    });
                }else if(SEND_DATA_WPT_PATH.equals(path)){
                    DataMapItem dataMapItem=DataMapItem
                            .fromDataItem(event.getDataItem());
                    final ArrayList<MarkerOptions> tmp=new ArrayList<MarkerOptions>();
                    if(dataMapItem!=null){
                        DataMap res=dataMapItem.getDataMap();
                        if(res!=null){
                            // Parallel arrays: the i-th entries of lat, lon and name make one
                            // default marker.
                            float[] lats=res.getFloatArray("lat");
                            float[] lons=res.getFloatArray("lon");
                            String[] names=res.getStringArray("name");
                            if(lats!=null){
                                for(int i=0; i<lats.length; i++){
                                    LatLng position=new LatLng(lats[i], lons[i]);
                                    MarkerOptions marker=new MarkerOptions()
                                            .position(position);
                                    marker.title(names[i]);
                                    tmp.add(marker);
                                }
                            }
                            // destino
                            float destLat= res.getFloat("latD",Float.MAX_VALUE);
                            if(destLat!=Float.MAX_VALUE){
                                float destLon=res.getFloat("lonD");
                                String name=res.getString("nameD");
                                LatLng position=new LatLng(destLat, destLon);
                                MarkerOptions marker=new MarkerOptions()
                                        .position(position)
                                        .icon(BitmapDescriptorFactory
                                                .defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                                marker.title(name);
                                tmp.add(marker);
                            }

                        }
                    }
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            wpts=tmp;
                            updateRoute();
                            updateWpts();
                        }
                    });
                }
            }
        }
    }
    @Override
    public void onMessageReceived(final MessageEvent messageEvent){
        //Received an answer from the mobile
        if(messageEvent.getPath().equals(STATUS_PATH)){
            runOnUiThread(new Runnable(){
                @Override
                public void run(){

                    byte data[]=messageEvent.getData();
                    if(data!=null && data.length>0){
                        // Bit 0 is tracking, 1 logging, 2 routing and 3 waypoint navigation; for
                        // example a byte of 5 sets tracking and routing and clears the rest.
                        tracking=(data[0] & 1)>0;
                        logging=(data[0] & 2)>0;
                        routing=(data[0] & 4)>0;
                        wptNav=(data[0] & 8)>0;
                        changeStatus();
                    }
                }
            });
        }else if(messageEvent.getPath().equals(STATUS_PATH2)){
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    byte data[]=messageEvent.getData();
                    if(data!=null && data.length>=8){
                        // Two floats in ByteBuffer's default big-endian order: latitude in bytes 0
                        // to 3 and longitude in bytes 4 to 7. The fields are stored before the
                        // camera moves, so onPause saves this point.
                        lat=ByteBuffer.wrap(data, 0, 4).getFloat();
                        lon=ByteBuffer.wrap(data, 4, 4).getFloat();
                        onLocationChanged(lat,lon);
                    }
                }
            });
        }
    }

    /**
     * Clears every overlay, markers included, so callers follow it with updateWpts.
     */
    private void updateRoute(){
        if(!paused && mMap!=null){
            mMap.clear();
            for(PolylineOptions track:lines)mMap.addPolyline(track);
        }
    }
    /**
     * Adds markers without clearing, so calling it twice without updateRoute in between draws
     * duplicates.
     */
    private void updateWpts(){
        if(!paused && mMap!=null){
            for(MarkerOptions wpt:wpts)mMap.addMarker(wpt);
        }
    }
    /**
     * The my-location layer is on only while resumed with tracking or logging set; when paused it
     * is forced off.
     */
    private void changeStatus(){
        if(paused || mMap==null){
            if(mMap!=null)mMap.setMyLocationEnabled(false);
            return;
        }
        // show my location
        if(!tracking && !logging)mMap.setMyLocationEnabled(false);
        else mMap.setMyLocationEnabled(true);
    }
    /**
     * Parameters shadow the fields; the camera pans to the point and keeps its zoom.
     */
    private void onLocationChanged(double lat,double lon){
        if(!paused && mMap!=null){
            LatLng latLng=new LatLng(lat, lon);
            CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLng(latLng);
            mMap.animateCamera(cameraUpdate);
        }
    }
}
