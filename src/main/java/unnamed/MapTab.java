/*
 * Hosts a Google Maps view inside the activity's mapViewHolder container and forwards lifecycle
 * callbacks to it. open replaces any earlier view with a fresh one. The map is then configured
 * asynchronously from the mapType prefix, and its helper is handed to the controller. Every
 * lifecycle forwarder does nothing while mapView is null, which is the state before open and after
 * a successful detach.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.obdera.oruxmaps.R;

public class MapTab extends LifecycleHelper {

    public MapView mapView;
    public GoogleMapHelper mapHelper;

    @Override
    public void open(Activity activity, MapController mapListener, final String mapType, final boolean hasInstanceState) {

        ViewGroup viewHolder = (ViewGroup)activity.findViewById(R.id.mapViewHolder);

        // Destroy and remove the earlier view first, so the holder ends up with only the new
        // MapView.
        if(mapView != null){
            mapView.onDestroy();
            mapView = null;
            viewHolder.removeAllViews();
        }

        mapView = new MapView(activity);
        // The view is created with null instead of any saved bundle.
        mapView.onCreate(null);

        if(!hasInstanceState) {
            mapView.onStop();
            mapView.onStart();
        }

        viewHolder.addView(mapView);

        // setupMap runs later, when the map is ready, so mapHelper stays unset and the controller
        // gets no listener until then.
        mapView.getMapAsync(googleMap -> setupMap(mapType, mapListener, hasInstanceState, googleMap));

        mapView.setVisibility(View.VISIBLE);
    }

    private void setupMap(String mapType, MapController mapListener, boolean hasInstanceState, GoogleMap googleMap) {
        mapHelper = new GoogleMapHelper(googleMap);

        if(mapType.startsWith("google://hybrid")){
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else if(mapType.startsWith("google://terrain")){
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
        else if(mapType.startsWith("google://satellite")){
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }else{
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // The listener is registered only after the map type is set.
        mapListener.setMapListener(this, mapHelper);

        if(!hasInstanceState){
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        if(mapView != null){
            mapView.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        if(mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if(mapView != null){
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        if(mapView != null){
            mapView.onResume();
        }
    }

    @Override
    public void onStart() {
        if(mapView != null){
            mapView.onStart();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(mapView != null){
            mapView.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onStop() {
        if(mapView != null){
            mapView.onStop();
        }
    }

    @Override
    public void onLowMemory() {
        if(mapView != null){
            mapView.onLowMemory();
        }
    }

    @Override
    public boolean detach(MapController mapController) {
        // Only an existing, visible map is detached. It returns false otherwise, so the caller can
        // tell nothing happened. The controller's listener is cleared before the view is destroyed
        // and removed from its parent.
        if(mapView != null && mapView.getVisibility() == View.VISIBLE) {
            mapController.setMapListener(null, null);

            if(mapView != null){
                ViewGroup parent = (ViewGroup)mapView.getParent();
                mapView.onDestroy();
                parent.removeAllViews();
                mapView = null;
            }

            return true;
        }
        return false;

    }
}
