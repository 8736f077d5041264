package unnamed;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Moves a Google map's camera with the map controller.
 */
public class GoogleMapHelper implements MapListener {
    public final GoogleMap map;

    public GoogleMapHelper(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void onViewChanged(double lat, double lon, double zoom, float rotation) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), (float) zoom, 0f, -rotation)));
    }

    @Override
    public void onCenterChanged(double lat, double lon) {
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
    }

    @Override
    public void onAngleChanged(float angle) {
        CameraPosition p = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(p.target, p.zoom, p.tilt, -angle)));
    }

    @Override
    public void onZoomChanged(double zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo((float) zoom));
    }

    @Override
    public double getPixelSize() {
        return 256;
    }

    @Override
    public double getMinZoom() {
        return map.getMinZoomLevel();
    }

    @Override
    public double getMaxZoom() {
        return map.getMaxZoomLevel();
    }
}
