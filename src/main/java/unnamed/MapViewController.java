package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmaps.R;

import org.oscim.android.MapView;

public class MapViewController extends LifecycleHelper {
    public MapView mapView;
    public TileSource tileSource;
    public TileCache tileCache;

    @Override
    public void loadMap(Activity activity, MapController mapController, String path, boolean isHillshading) {
        // The first four characters of path are dropped, so path must have at least four
        // characters.
        String tilePath = path.substring(4);

        // The first load builds the view inside mapViewHolder and a tile cache of 524288. Later
        // loads reuse the view and close the previous tile source.
        if (this.mapView == null) {
            this.mapView = new MapView(activity);
            ViewGroup holder = (ViewGroup) activity.findViewById(R.id.mapViewHolder);
            holder.addView(this.mapView);
            this.mapView.a();
            tileCache = new TileCache(activity, null, "tile.db");
            tileCache.setCacheSize(524288);
        } else {
            if (tileSource!=null) tileSource.close();
            this.mapView.a();
            setPosition(null);
        }

        mapController.setMapListener(this, new DefaultScaler(null));

        if (tilePath.startsWith("mbtiles://")) {
            this.tileSource = new MbTilesSource(tilePath.replace("mbtiles://" , ""));
            throw null;
        } else if (tilePath.startsWith("openmaptiles://")) {
            OpenMapTilesSource.builder();
            throw null;
        }else {
            String url = "http://localhost/{Z}/{X}/{Y}.vtm";
            // The template starts at "/{". For example, "base/{Z}/{X}/{Y}.vtm" splits into "base"
            // and "/{Z}/{X}/{Y}.vtm". Without a template the default url is used.
            int split = tilePath.indexOf("/{");
            if (split < 0) {
                split = url.indexOf("/{");
            } else {
                url = tilePath;
            }
            if (url.endsWith(".json")) {
                this.tileSource = new JsonTileSource(url.substring(0, split)) {
                };
            } else {
                this.tileSource = VtmTileSource.builder().httpFactory(new HttpEngineFactory())
                    .url(url.substring(0, split)).tilePath(url.substring(split))
                    .build();
            }
            throw null;
        }
    }

    @Override
    public boolean removeMap(MapController mapController) {
        // Tears down only a visible map and returns true. Clearing mapView makes the next loadMap
        // build a new view.
        if (this.mapView != null && this.mapView.getVisibility() == View.VISIBLE) {
            this.mapView.a();
            setPosition(null);
            ViewGroup parent = (ViewGroup) this.mapView.getParent();
            this.mapView.b();
            // This removes every child of the holder, not only the map view.
            parent.removeAllViews();
            this.mapView = null;
            if (tileSource!=null) tileSource.close();
            mapController.setMapListener(null,null);
            return true;
        }
        return false;
    }

    @Override
    public void redraw() {
        if (mapView!=null) mapView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        if (this.mapView != null) {
            this.mapView.c();
        }
    }

    @Override
    public void onPause() {
        if (this.mapView != null) {
            this.mapView.b();
        }
        if (tileCache!= null) tileCache.dispose();
    }

    @Override
    public void onStop() {
        if (this.mapView != null) {
            this.mapView.d();
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLowMemory() {

    }

    public final void setPosition(ViewportPosition position) {
        throw null;
    }

}
