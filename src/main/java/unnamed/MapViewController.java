/*
 * Shows a VTM map inside the activity's map holder view and points it at a tile source chosen from
 * a path string. The first open creates the view and a disk tile cache, and later opens reuse the
 * view and replace the source. Detach tears the view down and clears the listener registered on
 * open. The lifecycle callbacks pass resume, pause and destroy on to the view while one exists.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmaps.R;

import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileSource;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.LwHttp;
import org.oscim.tiling.source.geojson.GeojsonTileSource;
import org.oscim.tiling.source.mvt.OpenMapTilesMvtTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

public class MapViewController extends LifecycleHelper {
    public MapView mapView;
    public TileSource tileSource;
    public TileCache tileCache;

    @Override
    public void open(Activity activity, MapController mapController, String path, boolean isHillshading) {
        // The first four characters of the path are a prefix and are dropped before the scheme is
        // tested.
        String tilePath = path.substring(4);

        // The view and tile cache are created only once; a later open keeps the view and only
        // swaps the source.
        if (this.mapView == null) {
            this.mapView = new MapView(activity);
            ViewGroup holder = (ViewGroup) activity.findViewById(R.id.mapViewHolder);
            holder.addView(this.mapView);
            this.mapView.map().clearMap();
            // Any cache left from an earlier view is disposed before a new one is opened on the
            // same database file.
            if (tileCache != null) tileCache.dispose();
            tileCache = new TileCache(activity, null, "tile.db");
            tileCache.setCacheSize(524288);
        } else {
            if (tileSource!=null) tileSource.close();
            this.mapView.map().clearMap();
            // Reopening resets to the default position, because the new source may cover another
            // area.
            setPosition(null);
        }

        // Binds the controller to this view's map; detach passes nulls here to undo it.
        mapController.setMapListener(this, new DefaultScaler(this.mapView.map()));

        if (tilePath.startsWith("mbtiles://")) {
            this.tileSource = new MBTilesBitmapTileSource(tilePath.replace("mbtiles://" , ""));
            this.mapView.map().setBaseMap(new BitmapTileLayer(this.mapView.map(), this.tileSource));
            // Returns early, so an MBTiles layer gets neither the disk cache nor the vector theme.
            return;
        } else if (tilePath.startsWith("openmaptiles://")) {
            // This source is given no disk cache, since the setCache call is only reached in the
            // else branch.
            this.tileSource = OpenMapTilesMvtTileSource.builder().build();
        }else {
            String url = "http://localhost/{Z}/{X}/{Y}.vtm";
            int split = tilePath.indexOf("/{");
            if (split < 0) {
                split = url.indexOf("/{");
            } else {
                url = tilePath;
            }
            if (url.endsWith(".json")) {
                this.tileSource = new GeojsonTileSource(url.substring(0, split)) {
                };
            } else {
                this.tileSource = OSciMap4TileSource.builder().httpFactory(new LwHttp.LwHttpFactory())
                    .url(url.substring(0, split)).tilePath(url.substring(split))
                    .build();
            }
            this.tileSource.setCache(tileCache);
        }
        this.mapView.map().setBaseMap(this.tileSource);
        this.mapView.map().setTheme(VtmThemes.DEFAULT);
    }

    @Override
    public boolean detach(MapController mapController) {
        // Teardown happens only while the view is visible; the return value tells the caller
        // whether anything was detached.
        if (this.mapView != null && this.mapView.getVisibility() == View.VISIBLE) {
            this.mapView.map().clearMap();
            setPosition(null);
            ViewGroup parent = (ViewGroup) this.mapView.getParent();
            this.mapView.onPause();
            this.mapView.onDestroy();
            // Empties the holder so a later open can add a fresh view.
            parent.removeAllViews();
            this.mapView = null;
            if (tileSource!=null) tileSource.close();
            mapController.setMapListener(null,null);
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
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
            this.mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
        if (tileCache!= null) tileCache.dispose();
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Needs a non-null map view; both callers reach it only while one exists.
     */
    public final void setPosition(MapPosition position) {
        // Without a position the map goes back to the default one.
        this.mapView.map().setMapPosition(position != null ? position : new MapPosition());
    }

}
