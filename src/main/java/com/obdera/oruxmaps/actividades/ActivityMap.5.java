package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import java.util.ArrayList;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable {
    // Zooms valid
    private float[] zooms = {0.01f,  0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 10f};
    // Zoom neutro. NOTA: siempre zoomActual+aplicacion.preZoom;
    private int zoomActual = 8;
    private double metrosPixel;
    private double metrosEscala;
    private Handler handler;
    private boolean quietoparao;
    private CallMeLocation callMeNewLocation;
    // Controlador de la apariencia del mapa
    private MosaicView mosaicViewMapa;
    private boolean muestraRuta;
    private LineToPositionView lineToNextWpt;
    private LineToPositionView lineToPositionView;
    private boolean muestraCache;
    private PrecisionView precisionView;
    private int xReal;
    private int yReal;
    private int derivaPlano;
    // Controladores del mapa en si
    private MapaRaiz mapaActual;
    private Location coordCentroMapa;
    private int indiceCapaMapaActual;
    private boolean cargandoMapa;
    // Controlador tracking
    private boolean tracking;
    private boolean logging;
    private boolean pulsometroActivo;
    private TrackLogger trackActual;
    private RutaTracker rutaActual;
    private boolean trackingAlInicioLogging;
    // Controladores extra para gps
    private boolean gpsExterno;
    // controladores para geocaching
    private boolean geocaching;
    private boolean wptNavigation;
    private boolean routing;
    private boolean muestraDistanciaPuntoVerde;
    private Location coodUltimoPuntoTracking;
    private boolean alarmaRuta;
    private boolean alarmaWpt;
    private boolean rotarMapaConBrujula;
    private boolean rotarMapaDireccionArriba;
    //pantalla
    private Button buttonTrack;
    // Dpi de la pantalla
    private float dips;
    // ControladorEscala en pantalla
    private TextView textViewScale;
    // Estado de la aplicacion
    private AppStatus aplicacion;
    // Ponemos un flag de destruido
    private boolean destroyed = false;
    private HeartLogger heartLogger;


    /**
     * Only the first cont maps are listed, so cont must not exceed mapas.size(). quietoparao stays
     * true while the dialog is open and is cleared by cancelling or by a refused load.
     */
    private void seleccionaMapaOffline(final ArrayList<MapaRaiz> mapas, final int cont) {
        final String[] datos = new String[cont];
        for (int i=0 ; i<cont; i++) {
            datos[i] = mapas.get(i).mapName;
        }
        quietoparao = true;
        new AlertDialog.Builder(ActivityMap.this).setTitle(getString(R.string.intro_mapa)).setItems(datos,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MapaRaiz mp = MapasManager.mapaAqui(datos[which]);
                        if (mp != null)
                            if (!ActivityMap.this.cargaMapa(mp, 0, coordCentroMapa, null))
                                quietoparao = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                quietoparao = false;
                // Cancelling recentres the view on the current real position.
                mosaicViewMapa.irXY(xReal, yReal);
            }
        }).create().show();
    }

    private boolean cargaMapa(final MapaRaiz mc, int nivel, final Location aqui,
                              final Bitmap[][] mapasCache) {
        // Loads only when no load is in progress and the map or layer differs. A false return
        // means nothing was scheduled, so the caller must undo any state it set for the load.
        if (!cargandoMapa && (mc != mapaActual || indiceCapaMapaActual != nivel)) {
            // Clamps a requested layer index past the end to the last layer of the new map.
            if (nivel >= mc.capasMapa.length)
                nivel = mc.capasMapa.length - 1;
            // When switching from another map with a known position, the requested level is
            // replaced. A layered map matches the current layer's zoom level at that position;
            // otherwise the closest scale is used.
            if (mapaActual != null && mapaActual != mc && aqui != null) {
                if (mapaActual.tieneCapas)
                    nivel = mc.bestIndexZoomLevel(
                            mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa, aqui.getLatitude(),
                            aqui.getLongitude());
                else
                    nivel = mc.bestIndexZoomLevelScala(
                            mapaActual.capasMapa[indiceCapaMapaActual].getEscala());
            }
            final int nivelFinal = nivel;
            // Set before drawing stops and cleared only at the end of the second runnable in
            // reiniciaMapa. This blocks overlapping loads for the whole two-step reload.
            cargandoMapa = true;
            mosaicViewMapa.setDibujate(false);
            mosaicViewMapa.paraRecolocador(new Runnable() {
                public void run() {
                    // This runs later through the handler, so the activity may have been destroyed
                    // meanwhile.
                    if (!destroyed)
                        reiniciaMapa(mc, nivelFinal, aqui, mapasCache);
                }
            },handler);
            return true;
        }
        return false;
    }

    private void reiniciaMapa(final MapaRaiz mc, final int nivel, final Location aqui,
                              final Bitmap[][] mapasCache) {
        // Held true for the whole reload and cleared in the runnable passed to
        // reiniciaRecolocador.
        quietoparao = true;
        if (mapaActual != mc) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.cargando_map) + " " + mc.mapName,
                    Toast.LENGTH_SHORT).show();
            // The outgoing map's position and layer are saved before its bitmaps are recycled and
            // its source closed. Its download lock is carried over to the new map.
            if (mapaActual != null) {
                aplicacion.saveLastMapa(mapaActual, coordCentroMapa, indiceCapaMapaActual);
                mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
                mosaicViewMapa.reciclaBitmaps();
                mapaActual.getDownloader().closeSource();
                mc.lockDownloads = mapaActual.lockDownloads;
            } // if
            mc.setDownloader(MapDownloaderFactory.getInstance(mc));
            boolean open = mc.getDownloader().openSource(aplicacion.directorioMapas);
            // A failed open is only reported; the map still becomes current.
            if (!open) {
                Toast.makeText(this, R.string.error_open_map,
                        Toast.LENGTH_LONG).show();
            }
            mapaActual = mc;
            setNombreMapaObs();
        } // if
        // Seleccion de capa
        indiceCapaMapaActual = nivel;
        // deriva plano
        float[] results = {0f, 0f};
        // results[1] is the initial bearing in degrees from calibration point 3 to point 0. A
        // bearing of 2.7 gives derivaPlano -2, since the cast truncates toward zero.
        Location.distanceBetween(
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lat,
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lon,
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lat,
                mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lon, results);
        derivaPlano = -(int) results[1];

        // Reaplicamos el modo de rotacion activo
        if (rotarMapaDireccionArriba) {
            modoRotarMapaDireccionArriba();
        } else if (rotarMapaConBrujula){
            desactivaModoRotarMapaConBrujula();
            modoRotarMapaConBrujula();
        }
        mosaicViewMapa.iniciaMosaico(mapaActual, nivel, mapasCache);

        // Resets to the neutral index 8 (factor 1) plus preZoom. The sum must stay within 0..14 or
        // zooms[] throws; for example, preZoom 2 gives index 10, factor 1.5.
        zoomActual = 8;
        zoomActual += aplicacion.preZoom;

        //Ponemos zoom y traductor
        trackActual.setNivelZoom(zooms[zoomActual]);
        trackActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
        rutaActual.setNivelZoom(zooms[zoomActual]);
        rutaActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
        lineToNextWpt.setNivelZoom(zooms[zoomActual]);
        lineToPositionView.setNivelZoom(zooms[zoomActual]);
        mosaicViewMapa.setImageZoom(zooms[zoomActual],false);
        precisionView.setNivelZoom(zooms[zoomActual]);
        setZoomObs();

        // coodUltimoPuntoTracking must be non-null whenever both flags are set.
        if (aplicacion.muestraDistanciaUltimaPosicion && muestraDistanciaPuntoVerde) {
            int[] xy = new int[2];
            mapaActual.capasMapa[nivel].traductor.LatLonToXY(
                    coodUltimoPuntoTracking.getLatitude(),
                    coodUltimoPuntoTracking.getLongitude(), xy);
            // Ponemos la linea a la ultima posicion
            lineToPositionView.setPintate(true);
            lineToPositionView.setFirstPosition(xy[0], xy[1]);
            lineToPositionView.setLastPosition(xReal, yReal);
        }
        setEscalaText();
        // Off the neutral zoom, the label shows the 100-pixel bar divided by the zoom factor. For
        // example, metrosEscala 250 at zoom 2 gives 125, truncated to an int before unit
        // conversion.
        if (zoomActual != 8) {
            int x = (int) (metrosEscala / zooms[zoomActual]);
            textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist * x)
                    + aplicacion.unitsDist);
        }
        callBackPrecision();
        // The centre is chosen in this order: the requested position if it is inside the layer,
        // then the map's saved position if inside, then the middle of the calibrated area.
        mosaicViewMapa.reiniciaRecolocador(new Runnable() {
            public void run() {
                quietoparao = false;
                mosaicViewMapa.setDibujate(true);
                if (aqui!=null && mapaActual.capasMapa[nivel].
                        dentroMapa(aqui.getLatitude(), aqui.getLongitude())) {
                    irLatLon(aqui.getLatitude(), aqui.getLongitude());
                } else { //se averigua ultima posicion e le lleva
                    Location aqui2 = new Location("");
                    // restoreLastPosition returns -1 when no position was saved.
                    if (mapaActual.restoreLastPosition(aqui2) != -1 && mapaActual.capasMapa[nivel].
                            dentroMapa(aqui2.getLatitude(), aqui2.getLongitude())) {
                        irLatLon(aqui2.getLatitude(), aqui2.getLongitude());
                    } else {
                        irXY(mapaActual.capasMapa[nivel].anchoPuntosCalibracion / 2,
                                mapaActual.capasMapa[nivel].altoPuntosCalibracion / 2);
                    }
                }
                actualizaDashboard(14);
                // Cleared last, so a new load cannot start before positioning is done.
                cargandoMapa = false;
            }
        }, handler);
    }

    /**
     * Scale at the map centre times the screen density gives metres per pixel. The bar covers 100
     * pixels, so 0.5 m/px at dips 2 gives a 100 m label. coordCentroMapa must be set.
     */
    private void setEscalaText() {
        metrosPixel = mapaActual.capasMapa[indiceCapaMapaActual].getEscalaTrue(
                coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude()) * dips;
        metrosEscala = 100 * metrosPixel;
        textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist * metrosEscala) +
                aplicacion.unitsDist);
    }

    private void gestionaGeocaching(int modo) {
        switch (modo) {
            case 0: //Ocultar
                ocultaGeocaches();
                break;
            case 1: //Resetear
                desactivaGeocaching();
                break;
            case 2: //alarma POI
                if (!alarmaWpt) {
                    alarmaWpt = true;
                    rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
                } else {
                    rutaActual.resetAvisadorWpt();
                    alarmaWpt = false;
                }
                break;
        }
        placeDashboard();
    }


    /**
     * routing, wptNavigation and geocaching are kept mutually exclusive. Tracking mode 0 is used
     * to switch off, 1 for routing, 2 for waypoints and 3 for geocaches.
     */
    private void gestionaRouting(int modo) {
        switch (modo) {
            case 0: //Ocultar
                ocultaRuta();
                break;
            case 1: //Invertir
                rutaActual.reverseRuta();
                break;
            case 2: //Routing
                if (!routing) {
                    // Quitamos la navegacion por waypoints si estaba
                    if (wptNavigation) {
                        wptNavigation = false;
                        rutaActual.startTracking(0, trackActual);
                    }
                    routing = true;
                    rutaActual.startTracking(1, trackActual);
                } else {
                    routing = false;
                    alarmaRuta = false;
                    alarmaWpt = false;
                    rutaActual.resetAvisadorAlejamiento();
                    rutaActual.resetAvisadorWpt();
                    rutaActual.startTracking(0, trackActual);
                }
                break;
            // 33 falls through to 3; modo then decides between geocache and waypoint navigation.
            case 33: //Navegacion geocaches
            case 3: //Navegacion waypoints
                if (!wptNavigation && !geocaching) {
                    // With no waypoints, the switch is left early; the dashboard and status bar
                    // are still refreshed below.
                    if (rutaActual.getTrack().wayPoints.size() == 0) {
                        Toast.makeText(this, getString(R.string.no_wpts_curr),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Paramos routing si estaba
                    if (routing) {
                        routing = false;
                        rutaActual.startTracking(0, trackActual);
                    }
                    if (modo == 3) {
                        wptNavigation = true;
                        rutaActual.startTracking(2, trackActual);
                    } else {
                        geocaching = true;
                        rutaActual.startTracking(3, trackActual);
                    }

                    rutaActual.resetAvisadorAlejamiento();
                    lineToNextWpt.setPintate(true);
                    lineToNextWpt.setFirstPosition(xReal, yReal);
                    PuntoInteresMapa poi = rutaActual.getCache();
                    lineToNextWpt.setLastPosition(poi.x, poi.y);
                    mosaicViewMapa.invalidate();
                } else {
                    wptNavigation = false;
                    geocaching = false;
                    alarmaRuta = false;
                    alarmaWpt = false;
                    rutaActual.resetAvisadorAlejamiento();
                    rutaActual.resetAvisadorWpt();
                    rutaActual.startTracking(0, trackActual);
                    rutaActual.resetPoiNav();
                    lineToNextWpt.setPintate(false);
                    mosaicViewMapa.invalidate();
                }
                break;
            case 4: //Alarma alejamiento
                // The distance alarm cannot be toggled during waypoint navigation. Otherwise it
                // starts routing first if it is off.
                if (!alarmaRuta && !wptNavigation) {
                    // The nested call refreshes the dashboard itself; the refresh at the end of
                    // this call runs again afterwards.
                    if (!routing) gestionaRouting(2);
                    alarmaRuta = true;
                    rutaActual.setAvisadorAlejamiento(aplicacion.distanciaAlarmaRuta);
                } else {
                    if (!wptNavigation) {
                        rutaActual.resetAvisadorAlejamiento();
                        alarmaRuta = false;
                    }
                }
                break;
            case 5: //Alarma POI
                if (!alarmaWpt) {
                    // Routing is started only when neither routing nor waypoint navigation is
                    // active.
                    if (!routing && !wptNavigation) gestionaRouting(2);
                    alarmaWpt = true;
                    rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
                } else {
                    rutaActual.resetAvisadorWpt();
                    alarmaWpt = false;
                }
                break;
            case 6:  //Siguiente POI
                rutaActual.nextPoiNav();
                actualizaDashboard(1);
                mosaicViewMapa.invalidate();
                break;
        }
        placeDashboard();
        resetStatusBar();
    }

    private void ocultaRuta() {
        muestraRuta = false;
        rutaActual.resetAvisadorAlejamiento();
        rutaActual.resetAvisadorWpt();
        if (routing || wptNavigation) {
            alarmaRuta = false;
            alarmaWpt = false;
            routing = false;
            wptNavigation = false;
            lineToNextWpt.setPintate(false);
            rutaActual.startTracking(0, trackActual);
        }
        rutaActual.setPintate(false);
        // An empty Track replaces the route rather than null.
        rutaActual.setTrack(new Track());
        placeDashboard();
        mosaicViewMapa.invalidate();
        actualizaDashboard(8);
    }


    private void ocultaGeocaches() {
        desactivaGeocaching();

        muestraCache = false;
        muestraRuta = false;
        rutaActual.setPintate(false);
        placeDashboard();
        mosaicViewMapa.invalidate();
        actualizaDashboard(8);
    }


    /**
     * The track is read off the UI thread; all view updates are posted to the handler, which
     * checks destroyed again there.
     */
    private void cargaTrack(final long rut) {
        new Thread() {
            public void run() {
                final Track tr = Track.cargaTrack(rut, true);
                if (tr != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!destroyed) {
                                trackActual.setTrack(tr);
                                // Nos movemos al ultimo punto
                                PuntoTrack mpt = ActivityMap.this.trackActual.track.ultimoPunto();
                                if (mapaActual != null && mpt != null) {
                                    // Track points store degrees times 1e7, so 423456789 becomes
                                    // 42.3456789.
                                    irLatLon(mpt.lat / 1e7, mpt.lon / 1e7);
                                }
                                mosaicViewMapa.invalidate();
                                actualizaDashboard(2);
                            }
                        }
                    });
                } else {
                    // Posts from the worker thread through safeToast instead of calling Toast
                    // directly.
                    safeToast(R.string.msg_trck_ko, Toast.LENGTH_SHORT);
                }
            }
        }.start();
    }

    private void seleccionaRuta() {
        final String[] datos = RutaTracker.dameRutasDirectorio(aplicacion.directorioRutas);
        new AlertDialog.Builder(this).setTitle(R.string.intro_ruta).setItems(datos,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), R.string.proceso_largo,
                                Toast.LENGTH_SHORT).show();
                        cargaRuta(-1, aplicacion.directorioRutas + datos[which], false);
                    }
                }).create().show();
    }

    private void cargaRuta(final long rut, final String ruta, final boolean backtrack) {
        new Thread() {
            public void run() {
                final Track tr;
                if (ruta == null)
                    tr = Track.cargaTrack(rut, true);
                else
                    tr = RutaTracker.leeRuta(ruta, true);
                // A route that finishes loading after destruction is reported as a failure and
                // never applied.
                if (destroyed || tr == null) {
                    safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
                } else
                    handler.post(new Runnable() {
                        public void run() {
                            if (!destroyed) {
                                rutaActual.setTrack(tr);
                                rutaCargada();
                                // Mode 1 reverses the route. Mode 2 toggles routing, so it starts
                                // routing only if it was off; logging then starts through the
                                // track button when it is not already running.
                                if (backtrack) {
                                    // Invertimos la ruta y activamos el routing
                                    gestionaRouting(1);
                                    gestionaRouting(2);
                                    if (!logging && buttonTrack != null) buttonTrack.performClick();
                                }
                            }
                        }
                    });
            }
        }.start();
    }

    /**
     * nuevo 0 starts a new track log; other values go unchanged to empiezaTracking. Dialog 55 is
     * only a notice, and logging proceeds either way.
     */
    private boolean activaLogging(int nuevo) {
        if (aplicacion.minDGPS == 0 && aplicacion.minTGPS == 0) showDialog(55);
        // Records whether tracking was already on, so a failure below stops only the tracking this
        // call started.
        if (!tracking) {
            trackingAlInicioLogging = false;
            boolean res = activaTracking(false);
            if (!res)
                return false;
        } else {
            trackingAlInicioLogging = true;
        }
        if (nuevo == 0) {
            // Creamos un tracklog
            trackActual.resetTrack();
            if (pulsometroActivo) trackActual.setHeartLog(heartLogger.getHeartBeatLog());
            // -1 means the track could not be created in the database.
            if (trackActual.track.updateTrackLogCompletoDB() == -1) {
                Toast.makeText(getApplicationContext(),
                        R.string.error_no_log_create, Toast.LENGTH_SHORT).show();
                if (!trackingAlInicioLogging) desactivaTracking();
                return false;
            }
        }
        trackActual.empiezaTracking(gpsExterno, nuevo, callMeNewLocation, aplicacion.autoTime, aplicacion.autoDist);
        logging = true;

        // Empezamos el servicio
        startService();
        // Apariencia de la barra de estado
        resetStatusBar();
        // Repintamos mosaico
        mosaicViewMapa.invalidate();

        // Aviso de inicio del log
        Toast.makeText(
                getApplicationContext(),
                getString(R.string.gps_logging)
                        + (aplicacion.autoTime + aplicacion.autoDist == 0 ? ""
                        : "\n" + getString(R.string.autosegment) + ":\n"
                        + getString(R.string.minutos_autosegemt) + ": "
                        + aplicacion.autoTime / 60000 + "\n"
                        + getString(R.string.dist) + "(" + aplicacion.unitsDist + "): "
                        + aplicacion.autoDist
                        * aplicacion.coefUnitsDist),
                Toast.LENGTH_LONG).show();
        placeDashboard();
        return true;
    }

    /**
     * trackingTambien also stops tracking; otherwise only the current log is ended with
     * terminaTracking(1).
     */
    private void desactivaLogging(boolean trackingTambien) {
        logging = false;
        stopService();
        resetStatusBar();
        if (trackingTambien) {
            desactivaTracking();
        } else {
            trackActual.terminaTracking(1);
            placeDashboard();
        }

        // Export runs on a worker thread. When both formats are enabled, the reported result
        // reflects only the KML save.
        if (aplicacion.exportaGPX || aplicacion.exportaKML) {
            new Thread(new Runnable() {
                public void run() {
                    Track tk = trackActual.track;
                    boolean ok = false;
                    if (aplicacion.exportaGPX)
                        ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
                    if (aplicacion.exportaKML)
                        ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk);
                    if (ok) {
                        safeToast(R.string.file_create, Toast.LENGTH_LONG);
                    } else {
                        safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
                    }
                }
            }).start();
        }
    }


}
