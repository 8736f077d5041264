/*
 * Draws the GPS position marker as a map layer. A location listener stores the latest latitude,
 * longitude and accuracy, then calls onTileLoaded, which projects that point into pixels of the
 * current map layer and computes the scale-ring size. draw paints, centred on that pixel, optional
 * labelled distance rings, the accuracy disc, a heading bitmap rotated by map orientation minus
 * heading, and an optional heading line. setPintate must be on before anything is projected or
 * drawn, and setCompassMode must have loaded a bitmap before draw runs with a valid position.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.List;

import unnamed.GpsLocationTracker;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.MapLayer2;
import unnamed.MapSource;
import unnamed.PreferenceEntries;
import unnamed.PreferenceProfiles;
import unnamed.Projection2;
import unnamed.ScaleBarCalculator;
import unnamed.Waypoint3;

public class VistaCursorGps extends AppCompatImageView implements MapLayer2 {

    public MapSource mapa;
    public int indiceMapa;
    public float direccion;
    /**
     * Three animation frames picked by frameIndex; in compass mode 1 they differ, in the other
     * modes all three slots hold the same bitmap.
     */
    public final Bitmap[] bitmaps = new Bitmap[3];
    /**
     * Half the bitmap height and width, set by setCompassMode, so drawBitmap centres the marker on
     * the position.
     */
    public int offsetY;
    public int offsetX;
    public float escalaZoom = 1f;
    /**
     * Cycles 0, 1, 2 on each location event, choosing the frame in bitmaps.
     */
    public int frameIndex;
    public boolean drawCircles;
    public boolean trackMadeGood;
    /**
     * Position projected into the pixel space of the current map layer, written by onTileLoaded.
     */
    public final int[] posicionPixel = new int[]{0, 0};
    public final double[] posicionGeo = new double[]{0, 0};
    public boolean pintaGps;
    /**
     * Set once onTileLoaded has projected a position; cleared when painting is turned off.
     */
    public boolean posicionValida;
    public boolean pintando;

    /**
     * Ground meters covered by one pixel at the current position and layer; the divisor that turns
     * meters into a pixel radius.
     */
    public float metrosPixel;
    /**
     * Accuracy radius in pixels, not meters, kept consistent with metrosPixel.
     */
    public float radioPrecision;
    public final float tamanoTexto = 10.0F * Aplicacion.instance.settings.screenDensity;

    public final Paint paintRelleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint paintTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint paintPrecision = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint paintCirculos = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint paintTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled by ScaleBarCalculator: index 0 is the distance written on the outer ring label, index
     * 1 is that ring's radius in pixels.
     */
    public final float[] posicionMapa = new float[]{0, 0};

    /**
     * Runs for each location event while painting is on, and once more for the last known fix when
     * setPintate turns painting on.
     */
    public final LocationListener2 listenerPosicion = new LocationListener2() {

        @Override
        public void onEvent(LocationEvent e) {
            posicionGeo[0] = e.location.getLatitude();
            posicionGeo[1] = e.location.getLongitude();
            // Meters divided by meters per pixel give a pixel radius, e.g. 30 m at 3 m/px is 10
            // px; onTileLoaded then rescales it for the current layer.
            radioPrecision = e.location.getAccuracy() / metrosPixel;
            // Passing the stored map and index keeps them unchanged and only reprojects the new
            // fix.
            onTileLoaded(mapa, indiceMapa);
            // Together with the modulo below, 0 goes to 1, 1 to 2 and 2 wraps back to 0.
            frameIndex++;
            frameIndex %= 3;
        }
    };

    @Override
    public void setXYMapa(Location coord, int[] a) {
        // Nada
    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> list, int scrollX, int scrollY, float marginX, float marginY) {
        return list;
    }

    public VistaCursorGps(Context con) {
        super(con);
        initPaints();
    }

    public VistaCursorGps(Context con, AttributeSet attrs) {
        super(con, attrs);
        initPaints();
    }

    public VistaCursorGps(Context contexto, AttributeSet atrs, int estilo) {
        super(contexto, atrs, estilo);
        initPaints();
    }

    public void loadPreferences() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        trackMadeGood = prefs.getBoolean("trackmadegood", false);
        int col = prefs.getInt("tmg_col", Color.BLUE);
        // The width is stored as a string preference, so it is parsed before scaling by screen
        // density, e.g. "4" at density 2 gives an 8 px line.
        float sizetmg = Float.parseFloat(prefs.getString("grueso_tmg", "4"));
        paintTrack.setColor(col);
        paintTrack.setStrokeWidth(sizetmg * Aplicacion.instance.settings.screenDensity);
        drawCircles = prefs.getBoolean("drawcircles", true);
        paintCirculos.setColor(prefs.getInt("circ_pos", 0xB0AFAFAF));
        paintCirculos.setStrokeWidth(Aplicacion.instance.settings.pathWidth);
    }

    public final void initPaints() {
        // The view's own onDraw is not used; painting happens through the layer draw method below.
        setWillNotDraw(true);
        paintCirculos.setStyle(Paint.Style.STROKE);
        paintRelleno.setARGB(40, 44, 88, 104);
        paintRelleno.setStyle(Paint.Style.FILL);
        paintTrack.setStyle(Paint.Style.STROKE);
        paintPrecision.setARGB(80, 44, 88, 104);
        paintPrecision.setStyle(Paint.Style.STROKE);
        paintPrecision.setStrokeWidth(2 * Aplicacion.instance.settings.screenDensity);
        paintTexto.setTypeface(Typeface.DEFAULT_BOLD);
        paintTexto.setColor(Color.BLACK);
        paintTexto.setTextSize(tamanoTexto);
    }

    @Override
    public void draw(Canvas c, int zoom, int mapCenterXCorr, int mapCenterYCorr, int centerXtile, int centerYtile, float orientation) {
        // Draws only at zoom 1 with painting on and a projected position; otherwise the canvas is
        // left untouched.
        if (pintando && zoom == 1 && posicionValida) {
            c.save();
            // Moves the origin to the marker, its layer pixel minus the map centre correction, so
            // every shape below is drawn around (0,0); save and restore keep this and the later
            // rotate and scale from reaching other layers.
            c.translate(posicionPixel[0] - mapCenterXCorr, posicionPixel[1] - mapCenterYCorr);

            if (drawCircles) {
                c.drawCircle(0, 0, posicionMapa[1], paintCirculos);
                String textoEscala;
                double a = posicionMapa[0];
                // Distances of one unit or more are labelled without decimals, smaller ones with
                // two, e.g. 0.5 becomes "0.50" plus the unit label.
                if (a >= 1.) {
                    textoEscala = String.format("%.0f %s", a, Aplicacion.instance.settings.distanceUnitLabel);
                } else {
                    textoEscala = String.format("%.2f %s", a, Aplicacion.instance.settings.distanceUnitLabel);
                }
                // The label sits just outside the outer ring, one text size below its radius.
                c.drawText(textoEscala, 0, posicionMapa[1] + tamanoTexto, paintTexto);
                c.drawCircle(0, 0, posicionMapa[1] * 0.5f, paintCirculos);

                // The half-radius ring is labelled with half the distance, e.g. an outer 2 gives
                // 1; the rings at 0.4 down to 0.1 stay unlabelled.
                a /= 2;
                if (a >= 1.) {
                    textoEscala = String.format("%.0f %s", a, Aplicacion.instance.settings.distanceUnitLabel);
                } else {
                    textoEscala = String.format("%.2f %s", a, Aplicacion.instance.settings.distanceUnitLabel);
                }
                c.drawText(textoEscala, 0, posicionMapa[1] / 2 + tamanoTexto, paintTexto);
                c.drawCircle(0, 0, posicionMapa[1] * 0.4f, paintCirculos);
                c.drawCircle(0, 0, posicionMapa[1] * 0.3f, paintCirculos);
                c.drawCircle(0, 0, posicionMapa[1] * 0.2f, paintCirculos);
                c.drawCircle(0, 0, posicionMapa[1] * 0.1f, paintCirculos);
            }

            if (pintaGps) {
                // Fill and outline of the accuracy circle use the same pixel radius.
                c.drawCircle(0, 0, radioPrecision, paintRelleno);
                c.drawCircle(0, 0, radioPrecision, paintPrecision);
            }

            // Rotation comes after the circles, so only the bitmap and heading line turn with the
            // heading relative to map orientation.
            c.rotate(orientation - direccion, 0, 0);

            // Undoes the zoom factor so the bitmap keeps its screen size, e.g. escalaZoom 2 draws
            // it at half scale.
            c.scale(1 / escalaZoom, 1 / escalaZoom);
            c.drawBitmap(bitmaps[frameIndex], -offsetX, -offsetY, null);

            if (trackMadeGood) {
                // In the rotated frame straight up is the heading, so the line runs from the
                // marker along it for the canvas height.
                c.drawLine(0, 0, 0, -c.getHeight(), paintTrack);
            }
            c.restore();
        }
    }

    @Override
    public void onTileLoaded(MapSource tmm, int calidad) {
        // A null source keeps the previous map and layer index, which lets the location listener
        // reproject without changing layers.
        if (tmm != null) {
            mapa = tmm;
            indiceMapa = calidad;
        }
        // With no map yet or painting off, nothing is projected and posicionValida keeps its old
        // value.
        if ((mapa != null) && pintando) {
            Projection2 proj = mapa.layers[indiceMapa].getProjection();
            proj.metersToPixels(posicionGeo[0], posicionGeo[1], posicionPixel);
            // el radio se reescala a la resolucion de la capa actual
            radioPrecision *= metrosPixel;
            // Example: 10 px at 2 m/px is 20 m; on a layer of 4 m/px it becomes 5 px.
            metrosPixel = (float) mapa.layers[indiceMapa].getMetersPerPixel(posicionGeo[0], posicionGeo[1]);
            radioPrecision = radioPrecision / metrosPixel;
            // Ring distance and pixel radius for this position go into posicionMapa.
            ScaleBarCalculator.computeScaleBar(proj, posicionGeo[0], posicionGeo[1], posicionMapa);
            posicionValida = true;
        }
    }


    public void setCompassMode(int comp) {

        // Mode 0 uses one static image for all frames, mode 1 three animated resource frames, any
        // other mode an image file whose path comes from the preference entries.
        if (comp == 0) {
            bitmaps[0] = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.drawable_centro_view);
            bitmaps[1] = bitmaps[0];
            bitmaps[2] = bitmaps[0];
        } else if (comp == 1) {
            bitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_aqui_s0);
            bitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_aqui_s1);
            bitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_aqui_s2);
        } else {
            String rutaCompas = PreferenceEntries.getCompassPath(comp);
            if (rutaCompas != null) {
                File fi = new File(rutaCompas);
                if (fi.exists()) {
                    bitmaps[0] = BitmapFactory.decodeFile(fi.getAbsolutePath());
                    bitmaps[1] = bitmaps[0];
                    bitmaps[2] = bitmaps[0];
                }
            }
            // If slot 0 is still empty after trying the file, the mode 1 images are loaded
            // instead.
            if (bitmaps[0] == null) {
                setCompassMode(1);
            }
        }
        // Offsets come from frame 0 and are used for every frame.
        offsetY = bitmaps[0].getHeight() / 2;
        offsetX = bitmaps[0].getWidth() / 2;
    }

    @Override
    public void setNivelZoom(float nz) {
        escalaZoom = nz;

        // Stroke width shrinks as the zoom scale grows, e.g. pathWidth 6 at nz 2 gives 3.
        paintCirculos.setStrokeWidth(Aplicacion.instance.settings.pathWidth / nz);
    }

    @Override
    public int getPrioridadPintado() {
        // Fixed paint priority, also used by compareTo.
        return 1100;
    }

    @Override
    public int compareTo(MapLayer2 a) {
        // Positive when the other layer's priority is below 1100, so an ascending sort places this
        // layer after it.
        return 1100 - a.getPrioridadPintado();
    }

    public boolean isDibujable() {
        return pintando && posicionValida;
    }

    @Override
    public void setPintate(boolean p) {
        pintando = p;
        if (pintando) {
            // Subscribes to location events and replays the last known fix at once so the marker
            // appears without waiting for a new one.
            Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, listenerPosicion);
            Location l = GpsLocationTracker.getInstance().getLastKnownLocation(false);
            if (l != null) {
                listenerPosicion.onEvent(new LocationEvent(l, 0.0, 0.0, 0L));
            }
        } else {
            Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, listenerPosicion);
            // Drops the position so draw and isDibujable stop until a new fix is projected.
            posicionValida = false;
        }
        // Heading resets on every toggle, on or off.
        direccion = 0;
    }


    public void setDireccion(float dire) {
        direccion = dire;
    }

    public void setMetrosPixel(float mp) {
        metrosPixel = mp;
    }

    public void setPintaGps(boolean p) {
        pintaGps = p;
    }

}
