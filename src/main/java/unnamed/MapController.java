/*
 * Keeps the state of one map view and turns pans, zooms and rotations into updates of MosaicView2,
 * the overlays, the dashboard cells and the event bus. That state is the loaded source and level,
 * the centre in degrees and in level pixels, the digital zoom and the rotation. switchMap loads a
 * new source or level: it picks the level and centre, opens or reuses a TileProvider, then resyncs
 * view, overlays, labels and listener. moveTo and setZoom keep these in step for small changes,
 * while autoZoomLoad and chooseMap decide when a zoom change should move to another level or map.
 * The last online and offline maps are read from profile preferences at construction and written
 * back by saveLastMap on pause, suspension or map change.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MosaicView2;
import unnamed.DashboardModel.DashboardCell;
import unnamed.DashboardModel.DashboardFieldType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Several methods return or fill the same scratch arrays (rotatedCoords, pixelScratch,
 * latLonScratch, geoScratch), so a returned array must be copied before any other call that writes
 * the same buffer.
 */
public class MapController {

    // coordenadas en grados * 1e7
    public static final int DEFAULT_LAT;
    public static final int DEFAULT_LON;

    /**
     * Nivel de zoom por defecto.
     */
    public static final int DEFAULT_ZOOM;

    public static final String DEFAULT_MAP_NAME;

    /**
     * Base zoom table indexed by settings.preZoom + 8, so zoomIndex runs from -8 to 8 and 0
     * selects 1f.
     */
    public static final float[] ZOOM_LEVELS;

    /**
     * Precomputed natural logarithm of 2, used to translate zoom steps into map zoom
     * deltas via the formula {@code log2(x) = ln(x) / ln(2)}.
     */
    public static final double LN2 = Math.log(2);

    /**
     * The tile view this controller drives; its image zoom is the digital zoom that every scale
     * calculation below starts from.
     */
    public final MosaicView2 view;

    /**
     * Elevation source that updateAltitude queries at the view centre.
     */
    public final MapDataManager elevation;
    /**
     * Dashboard model that receives the label cells; each updater first asks it whether its cell
     * type is visible.
     */
    public final DashboardModel infoBar;

    /**
     * Text shown in a cell when there is no map or no value to show.
     */
    public final String placeholder = "---";

    public final DashboardCell altitudeLabel;
    public final DashboardCell coordsLabel;
    public final DashboardCell zoomLabel;
    public final DashboardCell titleLabel;

    public final DashboardCell latLabel;
    public final DashboardCell lonLabel;

    /**
     * Overlays kept in step with the map; addOverlay keeps duplicates out, and moves, zoom changes
     * and map changes are forwarded to every entry.
     */
    public final ArrayList<MapLayer2> overlays = new ArrayList<>();

    /**
     * Current view centre in degrees, rewritten in place by moveTo and switchMap, which is why
     * getLocation hands out a copy.
     */
    public final Location location = new Location("");

    /**
     * Current view centre in pixels of the loaded level; moveTo and switchMap always write it
     * together with location.
     */
    public final int[] mapOffset = new int[]{0, 0};

    /**
     * Result buffer returned by rotateCoords and overwritten by each call.
     */
    public final double[] rotatedCoords = new double[]{0, 0};

    /**
     * Result buffer returned by screenToMapPixel.
     */
    public final int[] pixelScratch = new int[]{0, 0};

    /**
     * Scratch array for the projection step in centerOn.
     */
    public final int[] latLonScratch = new int[]{0, 0};

    /**
     * Scratch array for pixel-to-degree conversion in panBy and switchMap.
     */
    public final double[] geoScratch = new double[]{0, 0};

    /**
     * Zoom multipliers, each twice the previous one; previousZoomStep and nextZoomStep scale them
     * by the base zoom from ZOOM_LEVELS.
     */
    public final float[] zoomSteps = new float[]{0.125f, 0.25f, 0.5f, 1f, 2f, 4f, 8f};

    public final int maxZoomStep = zoomSteps.length - 1;

    /**
     * Loaded source, null until the first successful switchMap; moveTo, autoZoomLoad, zoomIn and
     * zoomOut dereference it without a check.
     */
    public MapSource currentMap;

    /**
     * Provider opened for currentMap; switchMap, reloadMap and suspendMap close the previous one
     * and detach its callback.
     */
    public TileProvider tileLayer;

    /**
     * Centre captured when a manual drag starts; finishDrag measures against it and clears it.
     */
    public Location dragOrigin = null;

    public MapListener mapListener;

    /**
     * Index into currentMap.layers of the shown level; switchMap clamps it into range before
     * storing it.
     */
    public int levelIndex;

    /**
     * baseAngle is taken from the level's zoomFor at the centre, rotationAngle is the drawn angle,
     * and getRelativeAngle is their difference.
     */
    public float baseAngle;
    public float rotationAngle;

    /**
     * onlineMode records whether the last saved map was a MapParams and decides which saved map
     * loadDefaultMap tries first; while suspended, redraws from rotateBy, moveTo, setRotation and
     * similar are skipped.
     */
    public boolean onlineMode;
    public boolean suspended;
    /**
     * When true, onResume and setKeepLoaded add every logger overlay to the view.
     */
    public boolean keepLoaded = false;

    /**
     * -9999 is the no-value sentinel that updateAltitude tests with a strict greater-than.
     */
    public float altitude = -9999f;

    /**
     * Absolute zoom limits derived in setMapListener; setZoom refuses a step that goes further
     * past either limit.
     */
    public double minZoomLevel;
    public double maxZoomLevel;

    /**
     * Larger view side and half of it, in screen pixels; moveTo and setZoom use halfScreen to stop
     * the map's top or bottom edge coming closer than half a screen to the centre.
     */
    public float screenSize;
    public float halfScreen;

    /**
     * Whether the view is drawn rotated; rotateCoords applies the angle only when this is set.
     */
    public boolean rotated;

    /**
     * Set by setFollowRotation(3); then every move that changes baseAngle also copies it into
     * rotationAngle.
     */
    public boolean followRotation;

    /**
     * mapChoicePending is set while a MapChoiceEvent awaits an answer, and chooseMap ignores calls
     * until switchMap or clearMapChoice resets it; paused is set by suspendMap and makes centerOn,
     * panBy and centerOnMap do nothing.
     */
    public boolean mapChoicePending;
    public boolean paused;

    /**
     * Last offline map as saved to preferences: coordinates in degrees * 1e7, level index and
     * digital zoom; the online fields below mirror this set.
     */
    public int offlineLatitude;
    public int offlineLongitude;
    public int offlineLevelIndex;
    public float offlineZoom;

    public String offlineMapName;

    public int onlineLatitude;
    public int onlineLongitude;
    public int onlineLevelIndex;
    public float onlineZoom;

    public String onlineMapName;

    /**
     * Grid of the loaded map as computeTileGrid fills it: [tile count, tile size in pixels, grid
     * side]; switchMap reuses it when only the level changes.
     */
    public int[] tileGrid = new int[]{0, 0, 0};

    /**
     * zoomAutoLoad lets autoZoomLoad look for other maps past the current map's levels; the other
     * two come from the app_autoloadmap preference and steer moveTo.
     */
    public boolean zoomAutoLoad;
    public boolean autoLoadOnline;
    public boolean autoLoadOffline;

    public final Aplicacion app;
    public final EventBus eventBus;

    public final EventSubscriber eventListener = new EventSubscriber() {
        @Override
        public void onEvent(StateEvent event) {
            // Holders without an overlay are ignored; a holder back in the CREATED state has its
            // overlay removed, and any other state adds it after syncing it to the view's zoom.
            if (event.holder.getOverlay() != null) {
                if (event.holder.getState() == LoggerConstants.State.CREATED) {
                    removeOverlay(event.holder.getOverlay());
                } else {
                    if (view != null) {
                        event.holder.getOverlay().setNivelZoom(view.getImageZoom());
                    }
                    addOverlay(event.holder.getOverlay());
                }
            }
        }
    };
    /**
     * Given to each tile provider as its callback, so provider messages turn into redraws on the
     * main looper.
     */
    public final InvalidateHandler handler;

    /**
     * Construct the controller and restore the user's last map selection from
     * {@link PreferenceProfiles}.
     */
    public MapController(MosaicView2 view, boolean keepLoaded) {

        // Labels and view must be set before loadSavedState runs; its readPreferences call walks
        // overlays, still empty here, and the handler is only created afterwards, so nothing
        // reached from loadSavedState may use it.
        app = Aplicacion.instance;
        eventBus = app.initNotifier;

        this.infoBar = app.prefsHelper;
        altitudeLabel = new DashboardCell(DashboardFieldType.ALTURADEM);
        zoomLabel = new DashboardCell(DashboardFieldType.ZOOM);
        coordsLabel = new DashboardCell(DashboardFieldType.COORDENADAS);
        latLabel = new DashboardCell(DashboardFieldType.COORDENADAS_LAT);
        lonLabel = new DashboardCell(DashboardFieldType.COORDENADAS_LON);
        titleLabel = new DashboardCell(DashboardFieldType.MAPA);
        this.view = view;

        elevation = MapDataManager.getInstance();
        loadSavedState();

        this.handler = new InvalidateHandler(app.getMainLooper(), this);

        this.keepLoaded = keepLoaded;
    }

    /**
     * Completa {@code offsets} con [maxTiles, tileSize, gridDim] para el mapa dado.
     * Si la memoria disponible no alcanza para la grilla completa, la dimensión se
     * reduce a un valor impar (mínimo 3).
     */
    public static void computeTileGrid(MapSource ms, int[] offsets) {
        // A null map leaves offsets untouched. fillDim is the grid side needed to cover the
        // screen, raised to at least 3, and the memory budget below may shrink it.
        if (ms == null) return;

        // Grid tile: (half_pantalla*2 / tileSize + 1), mínimo 3x3
        int tileSize = ms.layers[0].tileSize;
        offsets[1] = tileSize;
        int fillDim = (MosaicView2.tileCount * 2 / tileSize) + 1;
        if (fillDim < 3) fillDim = 3;  // 3x3 mínimo
        int maxTiles = fillDim * fillDim;
        offsets[2] = fillDim;

        // Presupuesto de memoria: 10/35 de la memoria máxima, 4 bytes por píxel
        long memBudgetBytes = Aplicacion.instance.getMaxMemory() * 10 / 35;
        int bptr = offsets[1];
        int budgetTiles = (int) (memBudgetBytes / (bptr * bptr * 4));
        if (budgetTiles < maxTiles) {
            // sqrt truncates, then +1: 219 tiles gives 14+1 = 15, already odd; a budget of 10
            // gives 3+1 = 4, which the next line raises to 5.
            int bfill = (int) Math.sqrt(budgetTiles) + 1;
            // forzar impar
            if ((bfill + 1) % 2 != 0) bfill++;
            if (bfill < 3) bfill = 3;
            offsets[2] = bfill;
            maxTiles = bfill * bfill;
        }

        // The count is capped at 900 while offsets[2] keeps the dimension computed above.
        if (maxTiles > 900) maxTiles = 900;

        offsets[0] = maxTiles;
    }

    /**
     * Emite al listener externo el centro, el nivel y el ángulo actuales.
     */
    public final void notifyListenerPosition() {
        // Absolute zoom is the level zoom plus log2 of the digital zoom: level 12 at digital zoom
        // 2 reports 13, and at 0.5 reports 11. It needs currentMap once a listener is set.
        if (mapListener != null) {
            double zoomAbsolute = currentMap.layers[levelIndex].zoom + Math.log(view.getImageZoom()) / LN2;
            mapListener.onViewChanged(location.getLatitude(), location.getLongitude(), zoomAbsolute, rotationAngle);
        }
    }

    @Nullable
    public MapLayer currentLevel() {
        // The level currently shown, or null before any map is loaded.
        if (currentMap != null) return currentMap.layers[levelIndex];
        else return null;
    }

    @NonNull
    public List<Waypoint3> collectOverlayItems(@NonNull List<Waypoint3> out, int length, int size) {
        // Each overlay appends its visible items into the same list, filtered by the current
        // digital zoom and angle; length and size are passed through unchanged.
        for (MapLayer2 overlay : overlays) {
            overlay.filterVisible(out, length, size, view.getImageZoom(), rotationAngle);
        }
        return out;
    }

    public MapSource defaultMap() {
        // Tries the stored online map name first, then the first storage source; returns null when
        // storage has none.
        MapSource map = app.storageManager.findSource(onlineMapName);
        if (map == null) {
            ArrayList<MapSource> mapModels = app.storageManager.getSources();
            if (mapModels != null && mapModels.size() > 0) {
                map = mapModels.get(0);
            }
        }
        return map;
    }

    /**
     * Rota un delta cartésiano (pantalla) por el ángulo de vista. Cuando no está rotada,
     * es un pass-through.
     *
     * <p>Retorna un buffer compartido: copiar los dos componentes inmediatamente.
     */
    public final double[] rotateCoords(double dx, double dy) {
        // Angles are in degrees, converted to radians here. At 90 degrees, (dx, dy) = (1, 0)
        // becomes (0, 1).
        if (rotated) {
            double cos = Math.cos(rotationAngle * 0.017453293);
            double sin = Math.sin(rotationAngle * 0.017453293);
            rotatedCoords[0] = (cos * dx - sin * dy);
            rotatedCoords[1] = (sin * dx + cos * dy);
        } else {
            rotatedCoords[0] = dx;
            rotatedCoords[1] = dy;
        }
        return rotatedCoords;
    }

    public MapSource resolveOfflineMap() {
        // In online mode the offline key is not consulted; otherwise the saved offline map is
        // used, falling back to defaultMap.
        if (onlineMode) return defaultMap();

        MapSource map = app.mapManager.getMapByKey(offlineMapName);
        if (map == null) {
            map = defaultMap();
        }
        return map;
    }

    /**
     * Convierte un punto de pantalla a píxeles del mapa actual, aplicando el
     * desplazamiento vertical de la vista, el ángulo de rotación y el zoom.
     */
    public int[] screenToMapPixel(int screenX, int screenY) {
        // Example: an 800x600 view at digital zoom 2 with getDiffM 0, tapped at (500, 300), gives
        // a delta of (100, 0) screen pixels, i.e. (50, 0) map pixels added to mapOffset before
        // rotation is applied.
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;

        double dx = screenX - cx;
        double factorZoom = view.getImageZoom();
        dx /= factorZoom;

        double dy = (screenY - cy - view.getDiffM());
        dy /= factorZoom;

        double delta[] = rotateCoords(dx, dy);
        pixelScratch[0] = mapOffset[0] + (int) delta[0];
        pixelScratch[1] = mapOffset[1] + (int) delta[1];

        return pixelScratch;
    }

    @Nullable
    public Projection2 currentProjection() {
        if (currentMap != null) return currentMap.layers[levelIndex].getProjection();
        else return null;
    }

    /**
     * Convierte coordenadas geográficas a píxeles del nivel indicado.
     */
    public final int[] latLonToPixel(MapSource ms, int index, @Nullable int[] offsets, double latitude, double longitude) {
        // A null buffer is allocated, and a given one is zeroed first, so a null map yields (0, 0)
        // rather than stale values.
        if (offsets == null) {
            offsets = new int[]{0, 0};
        } else {
            offsets[0] = 0;
            offsets[1] = 0;
        }

        if (ms != null) {
            ms.layers[index].getProjection().metersToPixels(latitude, longitude, offsets);
        }
        return offsets;
    }

    /**
     * Devuelve el centro de vista actual en píxeles del mapa (inicializa o reutiliza
     * {@code dst}).
     */
    public int[] getMapOffset(@Nullable int[] dst) {
        if (dst == null) {
            dst = new int[]{0, 0};
        }
        dst[0] = mapOffset[0];
        dst[1] = mapOffset[1];
        return dst;
    }

    public float previousZoomStep(float multiplier) {
        // Scans from the largest step down and returns the first scaled step strictly below the
        // multiplier: with base 1, a multiplier of 1 gives 0.5 and 3 gives 2. When nothing is
        // below, 0.125 is returned unscaled.
        float stepValue = ZOOM_LEVELS[app.settings.preZoom + 8];
        for (int c = maxZoomStep; c >= 0; c--) {
            if (multiplier > zoomSteps[c] * stepValue) {
                return zoomSteps[c] * stepValue;
            }
        }
        return 0.125f;
    }

    /**
     * Retorna el próximo multiplicador de zoom hacia arriba en {@link #zoomSteps},
     * relativo al valor base configurado. Devuelve {@code 8f} si ya maximizado.
     */
    public float nextZoomStep(float zoomVal) {
        // Scans upward from the second step and returns the first scaled step strictly above
        // zoomVal: with base 1, 1 gives 2 and 0.3 gives 0.5. At 8 times base or above the result
        // is a flat 8.
        float zoom = ZOOM_LEVELS[app.settings.preZoom + 8];
        for (int i = 1; i < zoomSteps.length; i++) {
            if (zoomVal < zoomSteps[i] * zoom) {
                return zoomSteps[i] * zoom;
            }
        }
        return 8f;
    }

    /**
     * Persiste el mapa actual como "último online" u "último offline" según el modo
     * activo, y guarda la posición en el mapa indicado.
     */
    public final void saveLastMap(MapSource ms, Location loc, int layerIndex) {
        // The preferences are written from currentMap, levelIndex, location and the view zoom, not
        // from the arguments; ms only gates the write, and ms, loc and layerIndex feed the per-map
        // saveLastPosition. Degrees are stored as degrees * 1e7 ints, so 42.5 becomes 425000000,
        // and 180 * 1e7 still fits an int.
        if (ms != null) {
            SharedPreferences.Editor pref = PreferenceProfiles.getProfileEditor(null);
            // The mode is recomputed from the map type, so it always follows the kind of map saved
            // last.
            onlineMode = currentMap instanceof MapParams;
            if (onlineMode) {
                onlineMapName = currentMap.getMapId();
                onlineLevelIndex = levelIndex;
                onlineLatitude = (int) (location.getLatitude() * 1e7);
                onlineLongitude = (int) (location.getLongitude() * 1e7);
                onlineZoom = view.getImageZoom();

                pref.putString("ultimoMapaOnlineNombre", onlineMapName);
                pref.putInt("ultimoMapaOnline_zoom", onlineLevelIndex);
                pref.putInt("ultimoMapaOnline_lat", onlineLatitude);
                pref.putInt("ultimoMapaOnline_lon", onlineLongitude);
                pref.putFloat("ultimoMapaOnlineDigital_zoom", onlineZoom);

            } else {
                offlineMapName = currentMap.getPath();
                offlineLevelIndex = levelIndex;
                offlineLatitude = (int) (location.getLatitude() * 1e7);
                offlineLongitude = (int) (location.getLongitude() * 1e7);
                offlineZoom = view.getImageZoom();

                pref.putString("ultimoMapaOfflineNombre", offlineMapName);
                pref.putInt("ultimoMapaOffline_zoom", offlineLevelIndex);
                pref.putInt("ultimoMapaOffline_lat", offlineLatitude);
                pref.putInt("ultimoMapaOffline_lon", offlineLongitude);
                pref.putFloat("ultimoMapaOfflineDigital_zoom", offlineZoom);

            }
            pref.putBoolean("ultimoMapaEsOnline", onlineMode);
            pref.apply();

            ms.saveLastPosition(loc, layerIndex);
        }
    }

    public final void zoomInSteps(int steps) {
        // The factor grows as 2 * steps, not 2^steps: steps 1 doubles and steps 3 multiplies by 6.
        // At zoom 10 or more nothing happens, and setZoom itself drops results outside 0.25..8.
        float factory = view.getImageZoom();
        if (factory < 10) {
            setZoom(factory * (2f * steps), true);
        }
    }

    public void zoomIn(int zType, int origin) {
        // Origins below 2 scale by 2^zType, capped by the finest level and followed by an
        // automatic level check; other origins take the linear step path.
        if (origin < 2) {
            float factor = (1 << zType);
            float newZoom = view.getImageZoom()
                    * factor;
            MapLayer[] layers = currentMap.layers;
            // The cap is 8 times one more than the levels left above the current one: levels
            // 10..15 viewed at level 12 allow up to 8 * (16 - 12) = 32.
            float maxZoom =
                    8f * ((layers[layers.length - 1].zoom + 1) - layers[levelIndex].zoom);
            newZoom = Math.min(maxZoom, newZoom);
            view.setImageZoom(newZoom);
            // May switch to a finer level, which rescales the zoom just set.
            autoZoomLoad();
        } else {
            zoomInSteps(zType);
        }
    }

    /**
     * Divides the digital zoom by {@code 2 * steps} unless it is already below 0.02.
     */
    public final void zoomOutSteps(int steps) {
        // steps 2 divides by 4 and steps 3 by 6; the 0.02 floor stops further steps, and setZoom
        // drops results below 0.25.
        float factor = view.getImageZoom();
        if (factor >= 0.02f) {
            setZoom(factor / (2f * steps), true);
        }
    }

    public void zoomOut(int zType, int origin) {
        // Divides by 2^zType, bounded below by how many coarser levels exist: levels from 10,
        // viewed at level 12, give a floor of 1 / (4 * 3) = 1/12.
        if (origin < 2) {
            float factor = (1 << zType);
            float newZoom = view.getImageZoom() / factor;
            MapLayer[] layers = currentMap.layers;
            newZoom = Math.max(
                    1f / (4f * (layers[levelIndex].zoom + 1 - layers[0].zoom)), newZoom);
            view.setImageZoom(newZoom);
            autoZoomLoad();
        } else {
            zoomOutSteps(zType);
        }
    }

    public void rotateBy(float deltaAngle) {
        // The angle accumulates without wrapping to 0..360; the view receives it truncated to
        // whole degrees while listeners get the float.
        rotationAngle += deltaAngle;
        view.setAngulo((int) rotationAngle);
        notifyAngle(rotationAngle);
        if (!suspended) view.invalidate();
    }

    /**
     * Invalidates the tiles, recentres the view on the current offset and redraws.
     */
    public void refreshView() {
        view.invalidateTiles();
        view.moveTo(mapOffset[0], mapOffset[1]);
        view.invalidate();
    }

    public void reloadTiles() {
        // Needs an open tileLayer; clears its tiles, then redraws at the current offset through
        // refreshView.
        tileLayer.clearTiles();
        refreshView();
    }

    public void invalidateLater() {
        // Uses postInvalidate, which Android allows from any thread.
        if (!suspended) view.postInvalidate();
    }

    public void centerOn(double lt, double lg) {
        // Ignored with no map or while paused. It moves with a direct invalidate, which Android
        // requires on the UI thread.
        if (currentMap != null && !paused) {
            int[] mPoint = latLonScratch;
            Projection2 prj = currentMap.layers[levelIndex].getProjection();
            prj.metersToPixels(lt, lg, mPoint);
            moveTo(mPoint[0], mPoint[1], lt, lg, false);
        }
    }

    public void panBy(double screenDx, double screenDy, boolean postInvalidate) {
        // The screen delta is rotated into map orientation first, then divided by zoom: a
        // 100-pixel drag at zoom 2 moves the centre 50 map pixels. Degrees are recomputed from the
        // new pixel, so the centre snaps to whole pixels.
        if (currentMap != null && !paused) {
            double[] rotated = rotateCoords(screenDx, screenDy);
            screenDx = rotated[0];
            screenDy = rotated[1];
            screenDx /= view.getImageZoom();
            screenDy /= view.getImageZoom();

            int x1 = (int) (mapOffset[0] + screenDx);
            int y1 = (int) (mapOffset[1] + screenDy);
            Projection2 prj = currentMap.layers[levelIndex].getProjection();
            prj.pixelsToCoords(x1, y1, geoScratch);
            moveTo(x1, y1, geoScratch[0], geoScratch[1], postInvalidate);
        }
    }

    public void addOverlay(MapLayer2 overlay) {
        // Duplicates are detected with contains. The overlay is synced to zoom and told the
        // current map and level before joining the list and the view.
        if (!overlays.contains(overlay)) {
            overlay.setNivelZoom(view.getImageZoom());
            overlay.invalidate();
            overlay.onTileLoaded(currentMap, levelIndex);
            overlays.add(overlay);
            view.addOverlay(overlay);
        }
    }

    /**
     * Central move step: it may switch maps or veto the move; otherwise it stores the centre in
     * degrees and pixels, updates angle and overlays, redraws, and refreshes the labels.
     */
    public final void moveTo(int x, int y, double lt, double lg, boolean postInvalidate) {
        // With online autoload on and an offline map shown, the closest map to the point (looked
        // up longitude first) takes over at its finest level; switchMap then sets the centre, so
        // nothing below runs.
        if (autoLoadOnline && !(currentMap instanceof MapParams)) {
            MapSource ms = app.mapManager.findClosestMap(lg, lt);
            if (ms != null && ms != currentMap) {
                Location loc = new Location("");
                loc.setLatitude(lt);
                loc.setLongitude(lg);
                switchMap(ms, ms.layers.length - 1, offlineZoom, true, false, loc);
                return;
            }
        }

        // Restricted builds silently refuse points outside BuildFlags.bounds.
        if ((BuildFlags.limited || BuildFlags.preview || BuildFlags.lite || BuildFlags.beta) && !isInsideBounds(lt, lg))
            return;
        if (mapListener != null) {
            // With a listener, moves are refused past longitude ±180, and a move toward the top or
            // bottom edge is refused once that edge would sit inside half a screen of the centre.
            if (lg > 180 || lg < -180) return;
            if (y * view.getImageZoom() - halfScreen < 0 && y < mapOffset[1]) return;
            MapLayer mapLevel = currentMap.layers[levelIndex];
            if ((mapLevel.height - y) * view.getImageZoom() - halfScreen < 0 && y > mapOffset[1])
                return;
            mapListener.onCenterChanged(lt, lg);
        }
        // Longitude is normalised into -180..180, e.g. 190 becomes -170; this is only reached with
        // no listener, since the listener path returns on such values first.
        while (lg > 180) {
            lg -= 360;
        }
        while (lg < -180) {
            lg += 360;
        }
        location.setLatitude(lt);
        location.setLongitude(lg);

        mapOffset[0] = x;
        mapOffset[1] = y;

        // baseAngle is recomputed at every move, and a rotating map only turns the view when the
        // value changes.
        float last = baseAngle;
        baseAngle = currentMap.layers[levelIndex].zoomFor(x, y, lt, lg);

        if (followRotation && last != baseAngle) {
            rotationAngle = baseAngle;
            view.setAngulo(baseAngle);
            notifyAngle(rotationAngle);
        }

        // Offline autoload looks for a better map once the point leaves the level's extent plus
        // the configured tolerance.
        if (autoLoadOffline && !currentMap.layers[levelIndex].contains(lt, lg, app.settings.toleranceX, app.settings.toleranceY)) {
            recenterFromMap();
        }
        for (MapLayer2 overlay : overlays) {
            overlay.setXYMapa(location, mapOffset);
        }

        view.moveTo(mapOffset[0], mapOffset[1]);
        // Callers off the UI thread pass postInvalidate = true; suspended controllers skip the
        // redraw but still update labels.
        if (!suspended) {
            if (postInvalidate) view.postInvalidate();
            else view.invalidate();
        }
        updateInfo();
    }

    /**
     * Alterna el modo online cuando el mapa actual es un mapa online.
     */
    public void toggleOnlineOption() {
        if (currentMap instanceof MapParams) {
            MapParams.setOnlineMode(!MapParams.isOnlineMode());
        }
    }

    public void centerOnMap() {
        // getCenter returns [lat, lon] in the order centerOn takes.
        if (currentMap != null && !paused) {
            double[] center = currentMap.layers[levelIndex].getCenter();
            centerOn(center[0], center[1]);
        }
    }

    /**
     * Marca el controlador como suspendido, cambia la suscripción a los eventos de
     * estado, pausa la vista y guarda el mapa actual.
     */
    public void onPause() {
        // While suspended the state listener is registered, so logger state changes still add or
        // remove overlays; onResume unregisters it. The map is saved last.
        suspended = true;
        eventBus.register(StateEvent.TYPE, eventListener);
        view.pause();
        if (currentMap != null) {
            saveLastMap(currentMap, location, levelIndex);
        }
    }

    /**
     * Cambia al mapa especificado.  Selecciona el mejor nivel {@link MapLayer}, calcula
     * la grilla de tiles y el zoom, actualiza los overlays, y publica un evento
     * de cambio de mapa.
     *
     * <p>Devuelve {@code true} si el mapa fue cargado, {@code false} si se rechazó
     * (límites, error de tile, o ya actual).
     */
    public boolean switchMap(MapSource ms, int layerIndex, float zoomValue, boolean lockZoom, boolean force, Location loc) {
        // Re-selecting the same map and level is a no-op that returns false and keeps a pending
        // map choice.
        if (ms == currentMap && layerIndex == this.levelIndex) return false;
        mapChoicePending = false;

        int[] mPoint = new int[]{0, 0};

        MapLayer[] layers = ms.layers;
        // The requested level is clamped into range; the adjustments below can still move it by
        // one.
        if (layerIndex >= layers.length) layerIndex = layers.length - 1;
        if (layerIndex < 0) layerIndex = 0;

        // Without lockZoom the new map's level closest to the current level zoom wins over
        // layerIndex.
        if (!lockZoom && currentMap != null) {
            layerIndex = ms.closestLayerIndex(currentMap.layers[levelIndex].zoom);
        }

        // Moving to a map whose getZoom is higher shifts one level finer, and a lower one shifts
        // one coarser, within range.
        if (currentMap != null) {
            if (currentMap.getZoom() < ms.getZoom() && layerIndex < layers.length - 1)
                layerIndex++;
            else if (currentMap.getZoom() > ms.getZoom() && layerIndex > 0)
                layerIndex--;
        }

        // The centre is chosen in order: loc if the level covers it within tolerance, then the
        // map's saved position, then the level centre. Restricted builds abort with false on any
        // choice outside bounds.
        if (loc != null && ms.layers[layerIndex].contains(loc.getLatitude(), loc.getLongitude(), app.settings.toleranceX, app.settings.toleranceY)) {

            if ((BuildFlags.limited || BuildFlags.preview || BuildFlags.lite || BuildFlags.beta) && !isInsideBounds(loc.getLatitude(), loc.getLongitude()))
                return false;
            latLonToPixel(ms, layerIndex, mPoint, loc.getLatitude(), loc.getLongitude());
        } else {
            Location aux = new Location("");
            if (ms.loadLastPosition(aux) != -1 && ms.layers[layerIndex].contains(aux.getLatitude(), aux.getLongitude(), app.settings.toleranceX, app.settings.toleranceY)) {
                if ((BuildFlags.limited || BuildFlags.preview || BuildFlags.lite || BuildFlags.beta) && !isInsideBounds(aux.getLatitude(), aux.getLongitude()))
                    return false;

                latLonToPixel(ms, layerIndex, mPoint, aux.getLatitude(), aux.getLongitude());
            } else {
                double[] center = ms.layers[layerIndex].getCenter();
                if ((BuildFlags.limited || BuildFlags.preview || BuildFlags.lite || BuildFlags.beta) && !isInsideBounds(center[0], center[1]))
                    return false;
                latLonToPixel(ms, layerIndex, mPoint, center[0], center[1]);
            }
        }
        boolean sendMapLoadedEvent = false;

        int[] tiling = new int[]{0, 0, 0};

        TileProvider newLayer = null;

        // When the map is unchanged, the second test assigns the existing provider to newLayer, so
        // a non-null provider is kept and only the level changes; a different map or a missing
        // provider builds a new one.
        if (this.currentMap != ms || (newLayer = tileLayer) == null) {
            computeTileGrid(ms, tiling);

            newLayer = TileLayerFactory.create(ms);

            // A provider that failed to open, or a zero tile size, aborts with a message before
            // any state is touched.
            if (!newLayer.isOpen() || tiling[1] == 0) {
                app.showMessage(app.getString(R.string.error_maps) + "-->" + ms.getMapId(), Toast.LENGTH_LONG);
                return false;
            }

            sendMapLoadedEvent = true;

            // The old map is saved before its provider is closed and detached, so its position
            // survives the switch.
            if (currentMap != null) {
                saveLastMap(currentMap, location, levelIndex);
                if (tileLayer != null) {
                    tileLayer.close();
                    tileLayer.setCallback(null);
                }
            }
            newLayer.setZoom(tiling[0]);

            newLayer.setCallback(handler);

            app.showMessage(app.getString(R.string.map_loaded) + " " + ms.getMapId(), Toast.LENGTH_LONG);
        } else {
            float offsetResize;
            // Unless force is set, the digital zoom is rescaled to keep the same ground scale:
            // going from level zoom 12 to 13 at image zoom 2 gives 2 / 2 = 1, and from 13 to 11 at
            // 1 gives 1 / 0.25 = 4.
            int scale = layers[layerIndex].zoom - layers[this.levelIndex].zoom;
            if (!force) {
                if (scale > 0) offsetResize = 1 << scale;
                else offsetResize = 1.0f / (1 << -scale);
                zoomValue = view.getImageZoom() / offsetResize;
            }
            int[] lastState = tileGrid;
            tiling[0] = lastState[0];
            tiling[1] = lastState[1];
            tiling[2] = lastState[2];
        }

        // State is committed only here, after every early return; the projection calls below read
        // the new currentMap and levelIndex.
        tileLayer = newLayer;
        tileGrid = tiling;
        this.currentMap = ms;
        this.levelIndex = layerIndex;

        // tilesX - 1 and tilesY - 1 are the highest tile indices of the level.
        view.setupTiles(newLayer, ms.layers[layerIndex].zoom, ms.layers[layerIndex].tilesX - 1, ms.layers[layerIndex].tilesY - 1, mPoint, tiling[0]
                , tiling[1], tiling[2], ms.locked);

        view.setImageZoom(zoomValue);

        mapOffset[0] = mPoint[0];
        mapOffset[1] = mPoint[1];

        // The centre in degrees is recomputed from the integer pixel, so location matches
        // mapOffset exactly.
        Projection2 prj = currentMap.layers[levelIndex].getProjection();
        prj.pixelsToCoords(mapOffset[0], mapOffset[1], geoScratch);
        location.setLatitude(geoScratch[0]);
        location.setLongitude(geoScratch[1]);

        baseAngle = ms.layers[layerIndex].zoomFor(mapOffset[0], mapOffset[1], geoScratch[0], geoScratch[1]);

        if (followRotation) {
            rotationAngle = baseAngle;
            view.setAngulo(baseAngle);
            notifyAngle(rotationAngle);
        }

        for (MapLayer2 overlay : overlays) {
            overlay.setXYMapa(location, mapOffset);
            overlay.setNivelZoom(zoomValue);
            overlay.onTileLoaded(currentMap, levelIndex);
        }

        view.postInvalidate();
        updateTitle();
        updateZoomLabel();
        updateCoordLabels();
        updateAltitude();

        // The flag is true only when a new provider was opened, which distinguishes a map load
        // from a level change.
        eventBus.post(new FlagElement(sendMapLoadedEvent));
        if (mapListener != null) notifyListenerPosition();
        return true;
    }

    public boolean loadMapAt(double lt, double lg) {
        // Looks the map up longitude first. A map with a saved position starts from that level,
        // but lockZoom is false, so with a map already loaded the closest level to the current
        // zoom is used instead.
        boolean loaded = false;
        MapSource ms = app.mapManager.findClosestMap(lg, lt);
        if (ms != null) {
            Location loc = new Location("");
            loc.setLatitude(lt);
            loc.setLongitude(lg);

            int lastLayer = ms.loadLastPosition(null);
            if (lastLayer != -1)
                loaded = switchMap(ms, lastLayer, offlineZoom, false, false, loc);
            else
                loaded = switchMap(ms, 0, offlineZoom, false, false, loc);
        }
        return loaded;
    }

    public void reloadMap() {
        // Reopens the provider of the current map with the saved grid; if it will not open,
        // loadDefaultMap replaces the map entirely.
        if (currentMap != null) {
            if (tileLayer != null) {
                tileLayer.close();
                tileLayer.setCallback(null);
            }

            TileProvider newLayer = TileLayerFactory.create(currentMap);
            if (!newLayer.isOpen()) {
                loadDefaultMap();
            } else {
                newLayer.setZoom(tileGrid[0]);
                newLayer.setCallback(handler);
                tileLayer = newLayer;
                view.setupTiles(newLayer, currentMap.layers[levelIndex].zoom,
                        currentMap.layers[levelIndex].tilesX - 1,
                        currentMap.layers[levelIndex].tilesY - 1,
                        mapOffset, tileGrid[0], tileGrid[1],
                        tileGrid[2], currentMap.locked);
            }
        }
    }

    public final void recenterFromMap() {
        // A NaN or infinite longitude skips the search. Candidates at the current level zoom go to
        // chooseMap, which handles none, one or several results.
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (!Double.isInfinite(lon) && !Double.isNaN(lon)) {
            ArrayList<MapSource> candidates = app.mapManager.findClosestZoomMaps(lon, lat,
                    currentMap, currentMap.layers[levelIndex].zoom);
            chooseMap(candidates, currentMap.layers[levelIndex].zoom, false);
        }
    }

    public void refreshTiles() {
        if (tileLayer instanceof TileIndexer) {
            // The centre tile is the pixel offset divided by tile size: offset (1000, 520) with
            // 256-pixel tiles is tile (3, 2); negatives are clamped to 0.
            int tx = mapOffset[0] / tileGrid[1];
            int ty = mapOffset[1] / tileGrid[1];
            tx = Math.max(0, tx);
            ty = Math.max(0, ty);
            ((TileIndexer) tileLayer).tileIndex(currentMap.getTimestamp(), tx, ty, currentMap.layers[levelIndex].zoom, 5);
        }
        reloadTiles();
    }

    public final void chooseMap(ArrayList<MapSource> mapModels, int zoom, boolean restoreZoom) {
        // The outcome depends on the candidate count: none falls back to a coarser level of the
        // current map, one is switched to directly or refused, and several are handed to the UI
        // through MapChoiceEvent.
        if (mapChoicePending) {
            // A choice is already pending; ignore further triggers.
            return;
        }
        final int size = mapModels.size();
        // Without a map, or already at level 0, only a zoom-changed flag is posted.
        if (size == 0) {
            if (currentMap == null || levelIndex <= 0) {
                eventBus.post(new FlagElement(false));
                return;
            }
            // No map at the requested zoom — fall back to a lower layer of the current map that covers the position.
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // Walks coarser levels from the current one and takes the first covering the centre
            // that switchMap accepts; if none is accepted, nothing is posted.
            int lowerZoom = levelIndex - 1;
            for (int z = lowerZoom; z >= 0; z--) {
                if (currentMap.layers[z].contains(lat, lon, app.settings.toleranceX, app.settings.toleranceY)) {
                    float currentZoom = view.getImageZoom();
                    int delta = currentMap.layers[z].zoom - currentMap.layers[levelIndex].zoom;
                    // Scale is preserved: from level zoom 14 to 12, delta -2 divides by 1/4, so
                    // digital zoom 1 becomes 4.
                    float newZoom = currentZoom / (delta > 0 ? (1 << delta) : (1f / (1 << -delta)));
                    if (switchMap(currentMap, z, newZoom, true, false, location)) {
                        return;
                    }
                }
            }
        } else if (size == 1) {
            MapSource model = mapModels.get(0);
            // restoreZoom starts from the base zoom; otherwise the current digital zoom is
            // rescaled to the new level.
            int br = model.closestLayerIndex(zoom);
            float currentZoom = view.getImageZoom();
            float zoomVal = currentZoom;
            if (restoreZoom) zoomVal = ZOOM_LEVELS[app.settings.preZoom + 8];
            if (!restoreZoom && currentMap != null) {
                int scale = model.layers[br].zoom - currentMap.layers[levelIndex].zoom;
                if (scale != 0) {
                    // The switch happens only if the rescaled zoom is closer to 1 than the current
                    // one, both measured as ratios of at least 1. From zoom 3 at level 14 to level
                    // 15 gives 1.5, ratio 1.5 < 3, so it switches; from 0.5 it gives 0.25, ratio 4
                    // > 2, so only the flag is posted.
                    zoomVal /= scale > 0 ? (1 << scale) : (1f / (1 << -scale));
                    float newRatio = zoomVal > 1.0f ? zoomVal : 1 / zoomVal;
                    float currentRatio = currentZoom > 1f ? currentZoom : 1f / currentZoom;
                    if (newRatio < currentRatio) {
                        switchMap(model, br, zoomVal, true, false, location);
                    } else {
                        eventBus.post(new FlagElement(false));
                    }
                    return;
                }
            }
            switchMap(model, br, zoomVal, true, false, location);
        } else {
            // With several candidates the choice is left to the UI, and further calls are ignored
            // until switchMap or clearMapChoice clears the flag.
            eventBus.post(new MapChoiceEvent(mapModels, zoom, ZOOM_LEVELS[app.settings.preZoom + 8]));
            mapChoicePending = true;
        }
    }

    /**
     * Desregistra un overlay y lo quita también de {@link #view}.
     */
    public void removeOverlay(MapLayer2 overlay) {
        overlays.remove(overlay);
        view.removeOverlay(overlay);
    }

    /**
     * Carga el último mapa usado, priorizando online u offline en función del modo;
     * si no es posible, carga el primer mapa online disponible o, en su defecto, el
     * primer mapa offline.
     */
    public void loadDefaultMap() {
        boolean loaded;

        // The saved mode picks which last map is tried first, but lite builds always try offline
        // first.
        if (onlineMode && !BuildFlags.lite) {
            loaded = loadOnlineLast(null);
            if (!loaded)
                loaded = loadOfflineLast(null);
        } else {
            loaded = loadOfflineLast(null);
            if (!loaded)
                loaded = loadOnlineLast(null);
        }

        // Fallbacks: the first storage source at its stored level (its result is not checked),
        // then the first offline map.
        if (!loaded) {
            String[] mapNames = app.storageManager.getSourceNames();
            if (mapNames != null && mapNames.length > 0) {
                loadOnlineMap(mapNames[0], 0, null);
            } else {
                // With neither storage sources nor offline maps the method throws a
                // RuntimeException.
                ArrayList<MapSource> mapModels = app.mapManager.getMaps();
                if (mapModels != null && mapModels.size() > 0) {
                    loadMapById(mapModels.get(0).getTimestamp());
                } else
                    throw new RuntimeException("OruxMaps--> no mapas");
            }
        }
    }

    /**
     * Restaura el ángulo base del mapa o resetea el ángulo a 0, luego notifica
     * a los listeners y redibuja.
     *
     * @param onlyAngle {@code true} restaura {@code baseAngle}; {@code false} resetea a 0.
     */
    public void resetAngle(boolean onlyAngle) {
        if (onlyAngle) this.rotationAngle = this.baseAngle;
        else this.rotationAngle = 0;

        view.setAngulo(this.rotationAngle);
        notifyAngle(rotationAngle);
        if (!suspended) view.invalidate();
    }

    public boolean loadMapById(long id) {
        // Ids are compared with getTimestamp; the first match opens at level 0 without lockZoom,
        // so the closest level to the current zoom may be used instead.
        for (MapSource ms : app.mapManager.getMaps()) {
            if (ms.getTimestamp() == id) {
                return switchMap(ms, 0, offlineZoom, false, false, location);
            }
        }
        return false;
    }

    public void resetMapOffset() {
        // deshace el desplazamiento guardado de las capas del mapa actual
        MapDatabase db = MapDatabase.getInstance();
        try {
            db.open();
            // getShiftAndDelete returns the stored [lat, lon] shift and removes it; shifting every
            // level by its negative undoes it. setBounds({0, 0}) mirrors finishDrag's setBounds
            // call with zeros. On an error the failure is only logged and the levels stay shifted.
            double[] resetValue = db.getShiftAndDelete(this.currentMap.getPath());
            for (MapLayer layer : this.currentMap.layers) {
                layer.shift(-resetValue[0], -resetValue[1]);
            }
            this.currentMap.setBounds(new double[]{0, 0});
            this.currentMap.setLayersEnabled(true);
        } catch (Exception ex) {
            Log.e("OruxMaps:", "error leyendo mapas db.sqlite");
        } finally {
            db.close();
        }
        // Overlays reload for the moved levels, then the same degrees are re-projected, so the
        // view lands on the shifted pixel position.
        for (MapLayer2 o : overlays) o.onTileLoaded(currentMap, levelIndex);
        centerOn(location.getLatitude(), location.getLongitude());
        dragOrigin = null;
    }

    public boolean loadOfflineMap(String sourcePath) {
        // A map with a saved position opens there at its saved level with lockZoom; otherwise it
        // opens at level 0 with the closest-level rule and no position.
        MapSource mapSource = app.mapManager.getMapByKey(sourcePath);
        if (mapSource == null) {
            Log.w("OruxMaps:", "cargaMapaOffline no encuentra mapa");
            return false;
        }
        Location loc = new Location("");
        int layerIndex = mapSource.loadLastPosition(loc);
        if (layerIndex != -1)
            return switchMap(mapSource, layerIndex, offlineZoom, true, false, loc);
        else
            return switchMap(mapSource, 0, offlineZoom, false, false, null);
    }

    public void readPreferences() {
        SharedPreferences pref = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        // The preference is a string parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException. 1 (the default) enables offline autoload, 2 enables online
        // autoload, and anything else disables both.
        int prefAutoLoadMap = Integer.parseInt(pref.getString("app_autoloadmap", "1"));
        zoomAutoLoad = pref.getBoolean("app_zoomautoload", true);
        switch (prefAutoLoadMap) {
            case 1:
                autoLoadOnline = false;
                autoLoadOffline = true;
                break;
            case 2:
                autoLoadOnline = true;
                autoLoadOffline = false;
                break;
            default:
                autoLoadOnline = false;
                autoLoadOffline = false;
                break;
        }
        for (MapLayer2 overlay : overlays) {
            overlay.invalidate();
        }
    }

    public final boolean loadOfflineLast(Location loc) {
        // Without loc, the stored degrees * 1e7 ints are turned back into degrees, e.g. 425000000
        // becomes 42.5.
        if (loc == null) {
            loc = new Location("");
            loc.setLatitude(offlineLatitude / 1e7);
            loc.setLongitude(offlineLongitude / 1e7);
        }
        MapSource ms = app.mapManager.getMapByKey(offlineMapName);
        if (ms != null)
            return switchMap(ms, offlineLevelIndex, offlineZoom, true, false, loc);
        return false;
    }

    public final void loadSavedState() {
        // Missing keys fall back to the class defaults. readPreferences must run after these
        // fields are set because it also reloads the autoload flags.
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(null);
        onlineMapName = prefs.getString("ultimoMapaOnlineNombre", "OpenStreetMap Mapnik");
        onlineLatitude = prefs.getInt("ultimoMapaOnline_lat", DEFAULT_LAT);
        onlineLongitude = prefs.getInt("ultimoMapaOnline_lon", DEFAULT_LON);
        onlineLevelIndex = prefs.getInt("ultimoMapaOnline_zoom", DEFAULT_ZOOM);
        onlineZoom = prefs.getFloat("ultimoMapaOnlineDigital_zoom", 1f);
        offlineMapName = prefs.getString("ultimoMapaOfflineNombre", DEFAULT_MAP_NAME);
        offlineLatitude = prefs.getInt("ultimoMapaOffline_lat", DEFAULT_LAT);
        offlineLongitude = prefs.getInt("ultimoMapaOffline_lon", DEFAULT_LON);
        offlineLevelIndex = prefs.getInt("ultimoMapaOffline_zoom", DEFAULT_ZOOM);
        offlineZoom = prefs.getFloat("ultimoMapaOfflineDigital_zoom", 1f);
        onlineMode = prefs.getBoolean("ultimoMapaEsOnline", true);
        app.settings.lvCheck = prefs.getInt("lv_ck", 0);

        readPreferences();
    }

    /**
     * Carga el mapa online por nombre y posición, volviendo a los
     * valores almacenados en preferencias si {@code pos} es nulo.
     */
    public boolean loadOnlineMap(String mapId, int zoom, Location pos) {
        // An already loaded source returns true without moving. A zoom of 0 or below uses the
        // stored online level, and a null pos uses the stored online position.
        MapSource ms = app.storageManager.findSource(mapId);
        if (ms != null) {
            if (ms != currentMap) {
                if (pos == null) {
                    pos = new Location("");
                    pos.setLatitude(onlineLatitude / 1e7);
                    pos.setLongitude(onlineLongitude / 1e7);
                }
                return switchMap(ms, zoom <= 0 ? onlineLevelIndex : zoom, onlineZoom, false, false, pos);
            } else
                return true;
        } else
            Log.w("OruxMaps:", "cargaMapaOnline no encuentra mapa");
        return false;

    }

    /**
     * Reactiva el controlador: cambia la suscripción a los eventos de estado,
     * reañade los overlays si {@code keepLoaded}, reanuda la vista y reconecta
     * la capa de tiles.
     *
     * @see #onPause()
     */
    public void onResume() {

        // The tile callback is reattached and tiles are invalidated before redrawing at the stored
        // offset. With no map or provider, only the view resumes.
        suspended = false;
        eventBus.unregister(StateEvent.TYPE, eventListener);
        if (keepLoaded) addAllOverlays();
        view.resume();

        if (currentMap != null && tileLayer != null) {
            tileLayer.setCallback(handler);
            view.invalidateTiles();
            view.moveTo(mapOffset[0], mapOffset[1]);
            view.invalidate();
        }
    }

    public boolean loadOnlineLast(Location loc) {
        // The stored level index is passed as the zoom, so loadOnlineMap ends up with the same
        // level either way.
        if (loc == null) {
            loc = new Location("");
            loc.setLatitude(onlineLatitude / 1e7);
            loc.setLongitude(onlineLongitude / 1e7);
        }
        return loadOnlineMap(onlineMapName, onlineLevelIndex, loc);

    }

    public final void notifyAngle(float angle) {
        if (mapListener != null) {
            mapListener.onAngleChanged(angle);
        }
    }

    public final boolean isInsideBounds(double lat, double lon) {
        // bounds is read as [minLat, maxLat, minLon, maxLon] with strict comparisons, so points on
        // an edge count as outside; unrestricted builds accept everything.
        if (BuildFlags.limited || BuildFlags.preview || BuildFlags.lite || BuildFlags.beta)
            return (lat < BuildFlags.bounds[1]) && (lat > BuildFlags.bounds[0]) && (lon < BuildFlags.bounds[3]) && (lon > BuildFlags.bounds[2]);
        else return true;
    }

    public final void updateAltitude() {
        // Skipped when the cell is hidden. The value is scaled by altitudeFactor and truncated:
        // 100 with a factor of 3.28084 shows 328.
        if (infoBar.isVisible(altitudeLabel.type)) {
            if (currentMap == null) {
                altitudeLabel.value = placeholder;
                altitude = -9999f;
                return;
            }
            altitude = elevation.elevationAt(location.getLatitude(), location.getLongitude());
            if (altitude > -9999f) {
                altitudeLabel.value = String.valueOf((int)(
                        altitude * app.settings.altitudeFactor));
            } else {
                altitudeLabel.value = placeholder;
            }
            altitudeLabel.unit = (app.settings.altitudeUnitLabel);
            infoBar.update(altitudeLabel);
        }
    }

    /**
     * Re-registra en la vista los overlays de todos los servicios de la aplicación.
     */
    public final void addAllOverlays() {
        // addOverlay skips overlays already present, so repeated calls only add the missing ones.
        SparseArray<AbstractLogger> loggerList = app.services.getLoggers();
        int lc = loggerList.size();
        for (int c = 0; c < lc; c++) {
            MapLayer2 o = loggerList.valueAt(c).getOverlay();
            if (o != null) {
                addOverlay(o);
            }
        }
    }

    /**
     * Fija el ángulo de rotación relativo al ángulo base del mapa. Notifica a los
     * listeners y redibuja.
     *
     * @param degrees Ángulo en grados.
     */
    public void setRelativeAngle(float degrees) {
        // The angle is base plus offset, without wrapping, so getRelativeAngle returns degrees
        // again.
        rotationAngle = baseAngle + degrees;
        view.setAngulo(rotationAngle);
        notifyAngle(rotationAngle);
        if (!suspended) view.invalidate();
    }

    /**
     * Blocks panning, releases the tile layer and saves the current map.
     */
    public void suspendMap() {
        // paused stays set after this, and saveLastMap does nothing when currentMap is null.
        paused = true;
        if (tileLayer != null) {
            tileLayer.close();
            tileLayer.setCallback(null);
        }
        saveLastMap(currentMap, location, levelIndex);
    }

    public final void updateCoordLabels() {
        // locateTiles is read as [latitude text, longitude text, combined text]; the three cells
        // are always updated together.
        if (infoBar.isVisible(coordsLabel.type)
                || infoBar.isVisible(latLabel.type)
                || infoBar.isVisible(lonLabel.type)) {
            if (currentMap == null) {
                coordsLabel.value = placeholder;
                lonLabel.value = placeholder;
                latLabel.value = placeholder;
            } else {
                String[] items = currentMap.locateTiles(app.settings.coordFormat, location);
                coordsLabel.value = items[2];
                latLabel.value = items[0];
                lonLabel.value = items[1];
            }
            infoBar.update(coordsLabel, latLabel, lonLabel);
        }
    }

    /**
     * Modo de keepLoaded: al activarlo se añaden a la vista todos los overlays de los servicios.
     */
    public void setKeepLoaded(boolean keepLoaded) {
        // Only the false-to-true transition adds overlays; turning it off removes none.
        if (keepLoaded && !this.keepLoaded) {
            addAllOverlays();
        }
        this.keepLoaded = keepLoaded;
    }

    public void updateInfo() {
        // Posts the centre on the bus after the labels refresh, on every accepted move.
        updateCoordLabels();
        updateAltitude();
        eventBus.post(new LocationEvent2(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Commit an ongoing manual drag: shifts every layer of the map by the
     * delta between the saved {@link #dragOrigin} and the
     * current location, persists the shift, recentres, and notifies
     * overlays.
     */
    public boolean finishDrag() {
        // Without a drag in progress nothing changes and false is returned.
        if (dragOrigin == null) return false;
        // The delta is origin minus current: origin 40.0, now 40.001, gives dLat = -0.001.
        double dLat = -location.getLatitude() + dragOrigin.getLatitude();
        double dLon = -location.getLongitude() + dragOrigin.getLongitude();
        if (currentMap != null) {
            for (MapLayer layer : currentMap.layers) {
                layer.shift(dLat, dLon);
            }
            currentMap.setBounds(new double[]{dLat, dLon});
            currentMap.setLayersEnabled(true);
            MapDatabase db = MapDatabase.getInstance();
            try {
                db.open();
                // A failed write is only logged; the in-memory shift stays applied. The map's whole
                // shift is stored, as readMap and resetMapOffset take it.
                db.saveShift(currentMap.getPath(), currentLevel().shiftLat, currentLevel().shiftLon);
            } catch (Exception ex) {
                Log.e("OruxMaps:", "error leyendo mapas db.sqlite");
            } finally {
                db.close();
            }
        }

        for (MapLayer2 o : overlays) o.onTileLoaded(currentMap, levelIndex);
        // location plus the delta is the drag origin's coordinates, e.g. 40.001 - 0.001 = 40.0,
        // re-projected through the shifted levels.
        centerOn(location.getLatitude() + dLat, location.getLongitude() + dLon);
        dragOrigin = null;
        return true;
    }

    public void setMapListener(LifecycleHelper caller, MapListener listener) {
        // With a caller, the screen metrics and zoom limits are set up. For example, a 1024-pixel
        // side with pixelSize * zoomFactor = 256 gives log2(4) = 2 as the lower bound unless the
        // listener's minimum is higher.
        this.mapListener = listener;
        if (caller != null) {
            screenSize = Math.max(view.getHeight(), view.getWidth());
            halfScreen = screenSize / 2;
            minZoomLevel = Math.max(Math.log(screenSize / (listener.getPixelSize() * app.settings.zoomFactor)) / LN2, listener.getMinZoom());
            maxZoomLevel = listener.getMaxZoom();
        }
        notifyListenerPosition();
    }

    /**
     * AutoLoad: evalúa si el zoom digital actual justifica cambiar los niveles de mapa
     * {@link #switchMap} u opcionalmente cambiar la fuente base mediante {@link #chooseMap}.
     */
    public void autoZoomLoad() {
        // Hysteresis band around the base zoom: the level only changes above 1.5 times or below
        // 0.75 times the base, so small pinches never reload tiles.
        float imageZoom = view.getImageZoom();
        float zooming = ZOOM_LEVELS[app.settings.preZoom + 8];

        boolean updateZoom = true;
        if (imageZoom > (zooming * 1.5f)) {
            int bestLevel = this.levelIndex;
            float bestZoom = imageZoom;

            if (bestLevel < currentMap.layers.length - 1) { // zoom in, hay un nivel superior disponible

                float candidateZoom = zooming;
                // Each finer level divides the zoom by 2^(zoom difference), and the walk continues
                // while the result gets closer to the base. With base 1, zoom 2 at level 12 and a
                // single level 13 above, this gives 1, so it switches to 13 at zoom 1.
                for (int c = bestLevel + 1; c < currentMap.layers.length; c++) {
                    float newZoom = bestZoom / (1 << (currentMap.layers[c].zoom - currentMap.layers[c - 1].zoom));
                    candidateZoom = newZoom;
                    float newRatio = newZoom >= zooming ? newZoom / zooming : zooming / newZoom;
                    float bestRatio = bestZoom >= zooming ? bestZoom / zooming : zooming / bestZoom;
                    if (newRatio < bestRatio) {
                        bestZoom = newZoom;
                        bestLevel = c;

                    } else {
                        break;
                    }
                }
                if (bestLevel != this.levelIndex) {
                    switchMap(currentMap, bestLevel, candidateZoom, true, false, location);
                    updateZoom = false;
                }
                // fin de buscar el nivel correcto de zoom que ajuste sin cargar otro mapa
            } else { // cuando este mapa no tiene un nivel más grande, carga otro mapa si hay....
                // At the finest level, offline maps with zoomAutoLoad look for overlapping maps
                // one zoom finer through chooseMap.
                if (!(currentMap instanceof MapParams) && zoomAutoLoad) {
                    ArrayList<MapSource> maps = app.mapManager.findOverlappingMaps(location.getLongitude(), location.getLatitude(), currentMap);
                    if (maps.size() > 0) {
                        updateZoom = false;
                        this.chooseMap(maps, currentMap.layers[this.levelIndex].zoom + 1, false);
                    }
                }
            }
        } else if (imageZoom < (zooming * 0.75f)) {
            // Zoom-out mirror: each coarser level multiplies the zoom by 2^(zoom difference), so
            // zoom 0.5 at level 13 becomes 1 at level 12. At level 0 it looks for lower-zoom maps.
            int currentLevel = this.levelIndex;

            int bestLevel = currentLevel;
            float candidateZoom = zooming;
            float bestZoom = imageZoom;
            if (currentLevel > 0) {
                for (int c = currentLevel - 1; c >= 0; c--) {
                    float newZoom = bestZoom / (1f / (1 << -(currentMap.layers[c].zoom - currentMap.layers[c + 1].zoom)));
                    candidateZoom = newZoom;
                    float newRatio = newZoom >= zooming ? newZoom / zooming : zooming / newZoom;
                    float bestRatio = bestZoom >= zooming ? bestZoom / zooming : zooming / bestZoom;
                    if (newRatio < bestRatio) {
                        bestZoom = newZoom;
                        bestLevel = c;
                    } else {
                        break;
                    }
                }
                if (bestLevel != this.levelIndex) {
                    switchMap(currentMap, bestLevel, candidateZoom, true, false, location);
                    updateZoom = false;
                }
            } else {
                if (!(currentMap instanceof MapParams) && zoomAutoLoad) {
                    ArrayList<MapSource> mapSources = app.mapManager.findLowerZoomMaps(location.getLongitude(), location.getLatitude(), currentMap);
                    if (mapSources.size() > 0) {
                        updateZoom = false;
                        this.chooseMap(mapSources, currentMap.layers[levelIndex].zoom - 1, false);
                    }
                }
            }
        }
        // The plain flag is posted only when no switch or choice happened, since those post their
        // own events.
        if (updateZoom)
            eventBus.post(new FlagElement(false));
        updateZoomLabel();
    }

    public final void updateTitle() {
        // Ids of 10 or more characters show their first nine plus "..", e.g. "abcdefghijkl"
        // becomes "abcdefghi..". The cell is pushed even when unchanged.
        if (currentMap != null && currentMap.getMapId() != null) {
            if (currentMap.getMapId().length() < 10) {
                titleLabel.value = currentMap.getMapId();
            } else {
                titleLabel.value = currentMap.getMapId().substring(0, 9) + "..";
            }
        }
        infoBar.update(titleLabel);
    }

    /**
     * disableAutoLoad: deshabilita la carga automática de mapas.
     */
    public void disableAutoLoad() {
        // autoLoadOnline is left as it is.
        zoomAutoLoad = false;
        autoLoadOffline = false;
    }

    public void setRotation(boolean rotation) {
        // Only a real change touches the view.
        if (rotated != rotation) {
            rotated = rotation;
            view.setRotacion(rotation);
            if (!suspended) view.invalidate();
        }
    }

    public void setZoom(float zoom, boolean change) {
        // Zooms outside 0.25..8 are ignored, but change still refreshes the label and posts the
        // flag; a listener veto returns before that.
        if (zoom >= 0.25f && zoom <= 8f) {
            if (mapListener != null) {
                int y = mapOffset[1];
                if (y * zoom - halfScreen < 0) return;
                MapLayer mapLevel = currentMap.layers[levelIndex];
                if ((mapLevel.height - y) * zoom - halfScreen < 0) return;
                // Absolute zoom is level plus log2 of zoom: level 12 at 0.5 gives 11. A step is
                // refused only when it goes further past a limit, so it can always move back
                // inside.
                double zzoom = mapLevel.zoom + Math.log(zoom) / LN2;
                float currentZoom = view.getImageZoom();
                if (zzoom < minZoomLevel && zoom < currentZoom) return;
                if (zzoom > maxZoomLevel && zoom > currentZoom) return;
                mapListener.onZoomChanged(zzoom);
            }
            this.view.setImageZoom(zoom);
            for (MapLayer2 o : overlays) {
                o.setNivelZoom(zoom);
            }
            view.invalidate();
        }
        if (change) {
            updateZoomLabel();
            eventBus.post(new FlagElement(false));
        }
    }

    public double[] getVisibleBounds() {
        // Fills [lat at bottom-right, lat at top-left, lon at top-left, lon at bottom-right] from
        // the zoomed screen rectangle; the top-left values are copied out before the buffer is
        // reused. Without a projection all four stay 0.
        double[] limits = new double[4];
        Projection2 prj = currentProjection();
        if (prj != null) {
            Rect r = view.getRectPantallaZoom();
            int sx = r.left;
            int ex = r.right;
            int sy = r.top;
            int ey = r.bottom;
            double[] min = prj.pixelsToCoords(sx, sy, new double[2]);
            limits[1] = min[0];
            limits[2] = min[1];
            double[] max = prj.pixelsToCoords(ex, ey, min);
            limits[0] = max[0];
            limits[3] = max[1];
        }
        return limits;
    }

    public final void updateZoomLabel() {
        if (currentMap != null) {
            // The value is the digital zoom in percent (1.5 shows 150), and the unit is the level
            // zoom minus the map's getZoom.
            zoomLabel.value = String.valueOf((int) (view.getImageZoom() * 100));
            zoomLabel.unit = String.valueOf((
                    currentMap.layers[levelIndex].zoom
                    - currentMap.getZoom()));

        } else {
            zoomLabel.value = String.valueOf((int) (view.getImageZoom() * 100));
            zoomLabel.unit = "--";
        }
        zoomLabel.decimals = "@";
        infoBar.update(zoomLabel);

    }

    public Location getLocation() {
        // A copy, so callers cannot move the controller's centre.
        return new Location(location);
    }

    public void pauseView() {
        // Paired with resumeView, which calls endInteraction.
        view.beginInteraction();
    }

    public int getLevelIndex() {
        return levelIndex;
    }

    public void resumeView() {
        view.endInteraction();
    }

    public TileProvider getTileLayer() {
        return tileLayer;
    }

    public MapSource getCurrentMap() {
        return currentMap;
    }

    public float getMaxZoom() {
        // Returns the base zoom from ZOOM_LEVELS, the same value autoZoomLoad centres its band on.
        return ZOOM_LEVELS[app.settings.preZoom + 8];
    }

    public float getZoom() {
        return view.getImageZoom();
    }

    public void saveDragOrigin() {
        // A copy, so later moves of location do not change the origin.
        dragOrigin = new Location(location);
    }

    public void clearMapChoice() {
        // Lets chooseMap act again after a MapChoiceEvent.
        mapChoicePending = false;
    }

    public void updateView() {
        view.clearTiles();
    }

    public boolean hasMap() {
        return currentMap != null;
    }

    public void setFollowRotation(int value) {
        // Only the value 3 turns following on; any other value turns it off.
        this.followRotation = (value == 3);
    }

    public void redrawView() {
        view.updateTiles();
    }

    public void setViewTop(float top) {
        view.setPosTop(top);
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRelativeAngle() {
        return rotationAngle - baseAngle;
    }

    public void zoomByFactor(float newM) {
        // change is false, so no label update or flag is posted.
        setZoom(newM * view.getImageZoom(), false);
    }

    static {
        // Defaults depend on the build flags; the blank final constants above are assigned only
        // here.
        boolean autoSettings = !BuildFlags.lite && !BuildFlags.beta;
        DEFAULT_LAT = autoSettings ? (BuildFlags.premium ? -770000000 : 422849200) : 389024510;
        DEFAULT_LON = autoSettings ? (BuildFlags.premium ? 1620000000 : -81472200) : -770501330;
        DEFAULT_ZOOM = (BuildFlags.premium) ? 10 : 8;

        DEFAULT_MAP_NAME = BuildFlags.lite
                ? "Windrock-Gobey-Brimstone-TWRA-Royal Blue-Tackett" : "world";

        ZOOM_LEVELS = new float[]{0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 5f, 7.5f, 10f};
    }

    /**
     * Holds the controller weakly, so pending messages do not keep it alive; a cleared reference
     * drops the message.
     */
    public static class InvalidateHandler extends Handler {
        public final WeakReference<MapController> controller;

        /** Establish the Looper binding and the weak controller reference. */
        public InvalidateHandler(Looper looper, MapController controller) {
            super(looper);
            this.controller = new WeakReference<>(controller);
        }

        /** Invalidates the controller's view if the controller is still alive. */
        @Override
        public void handleMessage(Message msg) {
            MapController controller = this.controller.get();
            if (controller != null) {
                controller.view.postInvalidate();
            }
        }
    }

    /** The last known position: the recorder's GPS fix, or the map centre when there is none. */
    public Location getLastLocation() {
        // With no fix this returns the controller's own location object, not a copy.
        Location fix = TrackLogger.getInstance().getCurrentLocation();
        return fix != null ? fix : location;
    }

    /**
     * One-point calibration (see CalibrationLayer): the map centre is dragged to the last known
     * position, so finishDrag shifts every level of the map by the difference and stores it.
     */
    public void prepareCalibration() {
        // With no fix, dragOrigin is the location object itself, so finishDrag sees a zero delta
        // and stores a zero shift.
        dragOrigin = getLastLocation();
        finishDrag();
    }

    public boolean isCalibrated() {
        // Only the shown level's shift is checked; false before any map is loaded.
        MapLayer layer = currentLevel();
        return layer != null && (layer.shiftLat != 0 || layer.shiftLon != 0);
    }

    public void resetCalibration() {
        // Only the offline maps' loads (MapDatabase.readMap, insertMap) give the levels the stored shift; any
        // other map's levels (online, WMS, WMTS) carry only what was shifted since it was loaded. The levels
        // are set to the stored shift (none without a path), which resetMapOffset takes back and deletes.
        MapDatabase db = MapDatabase.getInstance();
        try {
            db.open();
            double[] stored = db.getShift(currentMap.getPath());
            // Each level is shifted by the stored value minus its own: stored 0.002 with a level
            // shift of 0.005 shifts by -0.003, and resetMapOffset then removes the stored 0.002,
            // leaving 0.
            for (MapLayer layer : currentMap.layers) layer.shift(stored[0] - layer.shiftLat, stored[1] - layer.shiftLon);
        } catch (Exception ex) {
            Log.e("OruxMaps:", "error leyendo mapas db.sqlite");
        } finally {
            db.close();
        }
        resetMapOffset();
    }
}
