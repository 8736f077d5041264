/*
 * Hosts a Mapbox map view in the activity's map holder and forwards activity lifecycle calls to
 * it. The map options are set once in the constructor and reused on every call. showMap
 * initializes Mapbox with a key chosen by app variant and replaces any existing view. When the map
 * is ready, applyStyleLayers registers this host and a style helper with the controller and may
 * add hillshade and contour layers. destroyMap clears that registration and tears the view down,
 * after which the lifecycle forwarders do nothing.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.style.layers.HillshadeLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.RasterDemSource;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

public class MapboxLayerHost extends MapInitParams {
	/**
	 * Null until showMap creates the view and again after destroyMap, which is why every
	 * forwarding method checks it first.
	 */
	public MapView mapView;
	/**
	 * Shared across showMap calls: styleUrl is overwritten each time, while the settings from the
	 * constructor stay as they are.
	 */
	public final MapboxMapOptions mapOptions = new MapboxMapOptions();
	/**
	 * Replaced each time a map becomes ready, in applyStyleLayers.
	 */
	public MapboxStyleHelper layerHelper;
	
	public MapboxLayerHost(){
		mapOptions.screenDensity(Aplicacion.instance.settings.screenDensity);
		mapOptions.compassEnabled(false);
		mapOptions.debugActive(false);
		mapOptions.attributionEnabled(false);
		mapOptions.logoEnabled(false);
	}
	
	@Override
	public boolean destroyMap(MapController ma) {
        // Returns false without touching the controller when there is no map or it is not visible,
        // so the caller can tell that nothing was torn down.
        if (mapView==null || mapView.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Clears the listener registered in applyStyleLayers before the view is destroyed.
        ma.setMapListener(null, null);
        if (mapView != null) {
            // The parent is read before onDestroy, and removeAllViews then clears every child of
            // the holder, not just this view.
            ViewGroup v = (ViewGroup) mapView.getParent();
            mapView.onDestroy();
            v.removeAllViews();
            mapView = null;
        }
        return true;
    }

	@Override
	public void showMap(final Activity ac,
						final MapController ma,
						String stylename,
						final boolean silent) {
 		// The primary key wins if both flags are set; with neither flag set, a placeholder string
 		// is passed.
 		String apikey = AppVariant.usePrimaryKey ? SubscriptionCheck.decryptPrimary()
 				: AppVariant.useSecondaryKey ? SubscriptionCheck.decryptSecondary() : "no_key";
        Mapbox.getInstance(ac.getApplicationContext(), apikey);
        ViewGroup mapViewHolder = (ViewGroup) ac.findViewById(R.id.mapViewHolder);
        // Destroys any previous view so the holder keeps a single map.
        if (mapView != null) {
            mapView.onDestroy();
            mapView=null;
            mapViewHolder.removeAllViews();
        }
		// A name like "mapbox_xyz" becomes "xyz", and any other name is used unchanged as the
		// style URL.
		if (stylename.startsWith("mapbox_"))
			stylename = stylename.substring(7);

        mapOptions.styleUrl(stylename);
        mapViewHolder.addView(mapView = new MapView(ac, mapOptions));
        // Layers are added only once the map is ready, so the view can already be visible before
        // the extra layers exist.
        mapView.getMapAsync(mapboxMap ->
        		applyStyleLayers(ma, silent, mapboxMap));
        mapView.setVisibility(View.VISIBLE);
    }

    private void applyStyleLayers(MapController ma,
								  boolean silent,
								  MapboxMap mapboxMap) {
        // Registration happens here rather than in showMap, so the helper it hands over is bound
        // to a ready map.
        ma.setMapListener(this, layerHelper = new MapboxStyleHelper(mapboxMap));
        if (Aplicacion.instance.settings.reliefMapMapsforge) {
            RasterDemSource rasterDemSource = new RasterDemSource("hillshade-source", "mapbox://mapbox.terrain-rgb");
			mapboxMap.addSource(rasterDemSource);
            HillshadeLayer hillshadeLayer = new HillshadeLayer("hillshade-layer", "hillshade-source");
            hillshadeLayer.withProperties(PropertyFactory.hillshadeHighlightColor(Color.parseColor("#008924")),
                    PropertyFactory.hillshadeShadowColor(Color.BLACK));
            // Inserted below the style layer with this id, so the hillshade draws underneath it
            // instead of on top.
            mapboxMap.addLayerBelow(hillshadeLayer,"waterway-river-canal-shadow");
        }
        if (Aplicacion.instance.settings.mbtilesContours) {
            mapboxMap.addSource(new VectorSource("terrain-data", "mapbox://mapbox.mapbox-terrain-v2"));
            LineLayer layer = new LineLayer("terrain-data", "terrain-data");
            // Draws the "contour" layer of the terrain vector source.
            layer.setSourceLayer("contour");
            layer.setProperties(PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineColor(Color.parseColor("#ff69b4")),
                    PropertyFactory.lineWidth(1.0F));
            mapboxMap.addLayer(layer);
        }
        // In silent mode no invalidate is requested after the layers are added.
        if (!silent) {
            redraw();
        }
    }

    /**
     * Each lifecycle forwarder does nothing before showMap and after destroyMap, when mapView is
     * null.
     */
    @Override
    public void onLowMemory() {
    	 if (mapView != null)
             mapView.onLowMemory();
    }

    @Override
    public void onStart() {
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onStop() {
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onResume() {
        if (mapView != null)
            mapView.onResume();
    }


    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onSaveState(Bundle outState) {
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();
    }

    /**
     * Only invalidates the view; it does not reload the style or the layers.
     */
    @Override
    public void  redraw() {
        if (mapView!=null)
            mapView.invalidate();
    }
}
