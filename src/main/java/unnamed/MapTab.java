package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.obdera.oruxmaps.R;

/**
 * Hosts a MapView inside R.id.mapViewHolder. A null mapView means no map is shown, and every
 * lifecycle method then does nothing.
 */
public class MapTab extends LifecycleHelper {

    public MapView mapView;
    public GoogleMapHelper mapHelper;

    @Override
    public void showMap(Activity activity, MapController mapListener, final String mapType, final boolean hasInstanceState) {

        ViewGroup viewHolder = (ViewGroup)activity.findViewById(R.id.mapViewHolder);

        // The old view is released and the holder emptied before a new one is added, so the holder
        // only ever holds one map view.
        if(mapView != null){
            mapView.c();
            mapView = null;
            viewHolder.removeAllViews();
        }

        mapView = new MapView(activity);
        mapView.b(null);

        // These two calls run only on a fresh start, not when restoring from saved state.
        if(!hasInstanceState) {
            mapView.h();
            mapView.f();
        }

        viewHolder.addView(mapView);

        // setupMap runs with the GoogleMap passed to this callback. mapHelper stays unset until
        // then.
        mapView.a(googleMap -> setupMap(mapType, mapListener, hasInstanceState, googleMap));

        mapView.setVisibility(View.VISIBLE);
    }

    private void setupMap(String mapType, MapController mapListener, boolean hasInstanceState, GoogleMap googleMap) {
        mapHelper = new GoogleMapHelper(googleMap);

        // Matches on the prefix only. Any other string, including a non-google one, gets the
        // normal type. mapType must be non-null.
        if(mapType.startsWith("google://hybrid")){
            googleMap.e(GoogleMap.MAP_TYPE_HYBRID);
        }
        else if(mapType.startsWith("google://terrain")){
            googleMap.e(GoogleMap.MAP_TYPE_TERRAIN);
        }
        else if(mapType.startsWith("google://satellite")){
            googleMap.e(GoogleMap.MAP_TYPE_SATELLITE);
        }else{
            googleMap.e(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Registers this tab and its helper with the controller. closeMap undoes this by passing
        // nulls.
        mapListener.setMapListener(this, mapHelper);

        if(!hasInstanceState){
            refresh();
        }
    }

    @Override
    public void refresh() {
        if(mapView != null){
            mapView.invalidate();
        }
    }

    @Override
    public void destroyMap() {
        if(mapView != null){
            mapView.c();
        }
    }

    @Override
    public void pauseMap() {
        if(mapView != null){
            mapView.d();
        }
    }

    @Override
    public void resumeMap() {
        if(mapView != null){
            mapView.e();
        }
    }

    @Override
    public void startMap() {
        if(mapView != null){
            mapView.f();
        }
    }

    @Override
    public void createMap(Bundle savedInstanceState) {
        if(mapView != null){
            mapView.g(savedInstanceState);
        }
    }

    @Override
    public void stopMap() {
        if(mapView != null){
            mapView.h();
        }
    }

    @Override
    public void lowMemoryMap() {
        if(mapView != null){
            mapView.i();
        }
    }

    @Override
    public boolean closeMap(MapController mapController) {
        // Only a visible map is closed. The return value tells the caller whether anything was
        // closed.
        if(mapView != null && mapView.getVisibility() == View.VISIBLE) {
            mapController.setMapListener(null, null);

            if(mapView != null){
                ViewGroup parent = (ViewGroup)mapView.getParent();
                mapView.c();
                parent.removeAllViews();
                mapView = null;
            }

            return true;
        }
        return false;

    }
}
