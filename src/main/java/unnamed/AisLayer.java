/*
 * Tracks vessels from parsed position and static messages and draws them on the map as boat icons
 * rotated to their course. fixListener receives each message event, holds vessels known only from
 * static messages in lostVessels until a position arrives, then moves them into vessels, projects
 * them and posts a rate-limited redraw event. The layer overlay reads vessels to draw icons with
 * speed lines and to hit-test taps, while a timer drops stale entries on the UI thread. The
 * lifecycle methods register or unregister fixListener and start or stop the NMEA tracker and the
 * timer together, and keep an active flag under a single state key.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AisLayer extends AbstractLogger {

  /**
   * Wall-clock time of the last posted redraw event, used to post at most one every 1500 ms.
   */
  public long lastAlertTime;
  public Timer timer;
  public int[] mapOffset = { 0, 0 };
  /**
   * Toggled between 0 and 1 on each draw that reaches the vessel limit, so the warning icon
   * alternates.
   */
  public int blinkPhase;
  /**
   * Half the width of warnIcon0, subtracted from both coordinates so the warning icon is centred
   * on its point.
   */
  public float warnOffset;

  /**
   * Vessels that have a position, keyed by MMSI; only these are drawn, hit-tested and purged.
   */
  public final SparseArray<Vessel> vessels = new SparseArray<>();
  /**
   * Vessels seen only in static messages, keyed by MMSI, waiting for their first position report.
   */
  public SparseArray<Vessel> lostVessels = new SparseArray<>();

  // -------------------------------------------------------------------------

  public final ResultCallback4 fixListener = new ResultCallback4() {
    @Override
    public void onFix(Event3 e) {
      // A lost event plays the alert tone and still requests a redraw; an event without a message
      // is ignored.
      if (e.lost) {
        AlarmHelper.play(app.settings.ringtoneExcl);
        app.initNotifier.post(new RenderDoneEvent());
        return;
      } else if (e.fix == null) {
        return;
      }
      AisParser.AisMessage fix = e.fix;
      boolean staticMsg;
      int mmsi = fix.getMmsi();

      int type = fix.getMessageType();
      // Types 5 and above count as static except 18 and 19, which are handled like position
      // reports.
      staticMsg = type >= 5 && type != 18 && type != 19;

      Vessel ves = vessels.get(mmsi);
      if (ves == null) {
        if (staticMsg) {
          // static data arrives before any position: keep it until a position report comes in
          ves = new Vessel(null, 0, 0, 0, 0, 0, new Date(fix.getTimestamp()), 0, mmsi + "", null);
          ves.fix = fix;
          // append replaces any earlier parked entry for this MMSI, so only the latest static
          // message is held.
          lostVessels.append(mmsi, ves);
          return;
        }
        ves = lostVessels.get(mmsi);
        if (ves == null) {
          ves = new Vessel(null, 0, 0, fix.getLongitude(), fix.getLatitude(), 0, new Date(fix.getTimestamp()), 0, mmsi + "", null);
          ves.fix = fix;
        } else {
          // The parked entry leaves lostVessels and its stored message is overwritten from the new
          // position message.
          lostVessels.remove(mmsi);
          ves.fix.copyFrom(fix);
        }
        // The speed line length grows with speed over ground; for example an SOG of 5 gives
        // markerSize 10, drawn 20 px long at screen density 2.
        ves.markerSize = (ves.fix.getSog() * 2);
        ves.latitude = ves.fix.getLatitude();
        ves.longitude = ves.fix.getLongitude();

        vessels.append(mmsi, ves);
      } else {
        if (!staticMsg) {
          ves.fix.copyFrom(fix);
        } else {
          // For a static message the new message is filled from the stored one and then becomes
          // the stored one.
          fix.copyFrom(ves.fix);
          ves.fix = fix;
        }
        ves.markerSize = (ves.fix.getSog() * 2);
        ves.latitude = ves.fix.getLatitude();
        ves.longitude = ves.fix.getLongitude();
      }
      Projection2 projection = layer.projection;
      if (projection != null) {
        ves.project(projection, mapOffset);

        long ts = System.currentTimeMillis();
        // Limits redraws: messages at 0, 1000 and 1600 ms after the last post trigger posts only
        // at 0 and 1600 ms.
        if (ts - lastAlertTime > 1500) {
          lastAlertTime = ts;

          app.initNotifier.post(new RenderDoneEvent());
        }
      }
    }
  };

  public class Vessel extends Waypoint3 {

    public AisParser.AisMessage fix;
    public float markerSize;

    public Vessel(Track trk, int trksId, int id, double lon, double lat, float altitud, Date hora,
                  int _segment, String name, String descripcion) {
      super(trk, trksId, id, lon, lat, altitud, hora, _segment, name, descripcion);
    }
  }

  public MapOverlay2 layer = new MapOverlay2() {

    public int priority;
    public float scale;
    public int[] offset;
    public boolean visible;
    public int halfWidth, halfHeight;
    public float maxDistance;
    public Bitmap boatIconA, boatIconB, warnIcon0, warnIcon1;
    public Paint textPaint;
    public Paint linePaint;

    @Override
    public void initialize() {
      priority = 1400;
      scale = 1f;
      offset = new int[] { 0, 0 };

      textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      linePaint = new Paint();
      boatIconA = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.barco_m);
      boatIconB = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.barco_v);
      warnIcon0 = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.warn0);
      warnIcon1 = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.warn1);

      textPaint.setAntiAlias(true);
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      linePaint.setAntiAlias(true);
      linePaint.setStrokeWidth(Aplicacion.instance.settings.screenDensity * 3);
      linePaint.setColor(0xFF652987);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setPathEffect(new DashPathEffect(new float[] { Aplicacion.instance.settings.screenDensity * 2,
              Aplicacion.instance.settings.screenDensity * 2 }, 0.0F));

      halfWidth = boatIconA.getWidth() / 2;
      halfHeight = boatIconA.getHeight() / 2;
      Display display = ((WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int screenWidth = display.getWidth();
      int screenHeight = display.getHeight();
      // Draw cut-off is 1.5 times the screen diagonal; a 1080x1920 screen gives about 1.5 × 2203 ≈
      // 3304 px.
      maxDistance = 1.5f * (float) Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

      warnOffset = ((float) warnIcon0.getWidth()) / 2f;
    }

    @Override
    public void updateTheme() {
      textPaint.setColor(app.settings.colorLetter);
      textPaint.setTextSize(app.settings.wptTextSize);
    }

    @Override
    public void setXYMapa(Location loc, int[] xy) {

    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> out, int xScreen, int yScreen,
                                        float zoom, float mapAngle) {
      float sin, cos;
      if (mapAngle != 0) {
        // Degrees are converted to radians for the rotation used in the hit test.
        sin = (float) Math.sin(mapAngle * 0.017453293);
        cos = (float) Math.cos(mapAngle * 0.017453293);
      } else {
        sin = 0;
        cos = 1;
      }

      final float ozm = 1.0f / zoom;
      Vessel v;
      for (int i = 0; i < vessels.size(); i++) {
        v = vessels.valueAt(i);
        // The tap point is moved up by the vessel's halfHeight scaled by 1/zoom before the test,
        // and each hit gets the message text as its description.
        if (v.isHit(xScreen, yScreen - ((int) (ozm * v.halfHeight)), ozm, cos, sin)) {
          v.setDescription(v.fix.toString());
          out.add(v);
        }
      }
      return out;
    }

    @Override
    public void draw(Canvas canvas, int phase, int mapcx, int mapcy, int scrcx0, int scrcy0,
                            float ang) {

      // Vessels are drawn only while the layer is visible and only in phase 2.
      if (!visible || phase != 2) {
        return;
      }
      canvas.save();
      // After scaling the canvas by 1/scale, multiplying each offset by scale keeps it in screen
      // pixels while icons shrink; with scale 2, an offset of 100 px becomes ax 200 and lands 100
      // px from the centre.
      canvas.scale(1.0f / scale, 1.0f / scale);

      Vessel v;
      float ax;
      float ay;
      int cont = 0;
      for (int i = 0, isize = vessels.size(); i < isize; i++) {
        v = vessels.valueAt(i);
        ax = scale * (v.screenX - mapcx);
        ay = scale * (v.screenY - mapcy);

        // Only vessels with both absolute offsets below maxDistance are drawn.
        if (Math.abs(ax) < maxDistance && Math.abs(ay) < maxDistance) {
          canvas.save();
          canvas.translate(ax, ay);
          // Rotates by the map angle plus the vessel's course, so the icon and its speed line
          // point along the course.
          canvas.rotate(ang + v.fix.getCog());

          // Class 'A' messages use one icon; every other class uses the second.
          canvas.drawBitmap(v.fix.getClassType() == 'A' ? boatIconA : boatIconB, -halfWidth, -halfHeight, null);
          canvas.drawLine(0, -halfHeight, 0, -halfHeight - (v.markerSize * Aplicacion.instance.settings.screenDensity), linePaint);
          canvas.restore();
          ++cont;
        }
        // too many vessels on screen: stop drawing and show a blinking warning
        if (cont > 500) {
          blinkPhase = (blinkPhase + 1) % 2;
          canvas.drawBitmap(blinkPhase == 0 ? warnIcon0 : warnIcon1,
                  ((float) canvas.getWidth()) / 2f - scrcx0 - warnOffset,
                  ((float) canvas.getHeight()) / 2f - scrcy0 - warnOffset,
                  null);
          break;
        }
      }
      canvas.restore();
    }

    @Override
    public void onTileLoaded(MapSource rs, int phase) {
      super.onTileLoaded(rs, phase);
      // Without a projection nothing can be placed; otherwise every vessel is reprojected using
      // the layer's own offset.
      if (projection == null) {
        return;
      }
      for (int i = 0, isize = vessels.size(); i < isize; i++) {
        vessels.valueAt(i).project(projection, offset);
      }
    }

    @Override
    public int compareTo(MapLayer2 layer) {
      // Orders layers by paint priority; 1400 against a layer at 1000 gives 400, sorting this one
      // after it.
      return this.priority - layer.getPrioridadPintado();
    }

    @Override
    public int getPrioridadPintado() {
      return priority;
    }

    @Override
    public void setNivelZoom(float nivelZoom) {
      this.scale = nivelZoom;
    }

    @Override
    public void setPintate(boolean pintar) {
      visible = pintar;
    }
  };

  // -------------------------------------------------------------------------

  @Override
  public LoggerConstants.Kind getKind() {
    return LoggerConstants.Kind.AIS;
  }

  @Override
  public void loadPreferences() {}

  @Override
  public MapLayer2 getOverlay() {
    return layer;
  }

  @Override
  public void onDestroy() {}

  @Override
  public void onPause() {
    state = LoggerConstants.State.PAUSED;
    layer.setPintate(false);
    // Uses the same condition as onResume, so the listener, tracker and timer registered there are
    // released here.
    if (!app.settings.loggingActive || !app.settings.gpsOn) {
      app.initNotifier.unregister(Event3.TYPE, fixListener);
      NmeaTracker.getInstance().stop();
      stopTimer();
    }
    saveState();
  }

  @Override
  public void onResume() {
    state = LoggerConstants.State.STARTED;
    if (!app.settings.loggingActive || !app.settings.gpsOn) {
      app.initNotifier.register(Event3.TYPE, fixListener);
      NmeaTracker.getInstance().start();
      startTimer();
    }
    layer.setPintate(true);
  }

  @Override
  public void stop() {
    // stop unregisters and stops everything regardless of logging or GPS settings and empties the
    // vessel list.
    super.stop();
    layer.setPintate(false);
    app.initNotifier.unregister(Event3.TYPE, fixListener);
    app.settings.aisActive = false;
    saveState();
    stopTimer();
    NmeaTracker.getInstance().stop();

    vessels.clear();
  }

  @Override
  public void saveState() {
    // CREATED deletes the stored state; any other state stores the active flag as true.
    if (state == LoggerConstants.State.CREATED) {
      StateStore.remove("ESTADO_AisServicio");
    } else {
    /* Guardamos el estado del servicio */
      Bundle b = new Bundle();
      b.putBoolean("activo", state != LoggerConstants.State.CREATED);
      StateStore.put(b, "ESTADO_AisServicio");
    }
  }

  @Override
  public void restoreState(boolean desdeAplicacion) {
    // When restoring from the application, saved state is discarded and the layer stays inactive.
    if (desdeAplicacion) {
      StateStore.remove("ESTADO_AisServicio");
      return;
    }
    //leo el estado de si estaba activo
    Bundle b = StateStore.get("ESTADO_AisServicio", null);
    boolean active = false;
    if (b != null) {
      active = b.getBoolean("activo", false);
    }
    if (active) {
      loadPreferences();
      // Reactivation runs on the UI thread, where the layer and vessels are otherwise changed.
      app.runOnUiThread(this::reactivate);
    }
  }

  @Override
  public void start(Object... args) {
    super.start(args);
    app.initNotifier.register(Event3.TYPE, fixListener);
    NmeaTracker.getInstance().start();
    app.settings.aisActive = true;
    saveState();
    startTimer();
    layer.setPintate(true);
  }

  public final void startTimer() {
    // Cancelling first ensures only one timer runs; the first purge runs two minutes after start,
    // then every two minutes.
    stopTimer();
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Once the state returns to CREATED the timer cancels itself instead of purging.
        if (state != LoggerConstants.State.CREATED) {
          Aplicacion.instance.runOnUiThread(this::purgeStale);
        } else {
          AisLayer.this.stopTimer();
        }
      }

      // drops vessels not heard from for more than ten minutes
      private void purgeStale() {
        // Keys are collected first and deleted afterwards, so the index loop never sees the array
        // shrink under it.
        ArrayList<Integer> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        Vessel v;
        for (int i = 0, isize = vessels.size(); i < isize; i++) {
          v = vessels.valueAt(i);
          if (now - v.fix.getTimestamp() > 600000) {
            list.add(v.fix.getMmsi());
          }
        }
        for (Integer mmsi : list) {
          vessels.delete(mmsi);
        }
      }
    }, 2 * 60 * 1000, 2 * 60 * 1000);
  }

  public static AbstractLogger getInstance() {
    // Checks again inside the class lock so that concurrent first callers create only one
    // instance.
    if (instance == null) {
      synchronized (AisLayer.class) {
        if (instance == null) {
          instance = new AisLayer();
        }
      }
    }
    return instance;
  }

  public final void stopTimer() {
    if (timer != null) {
      timer.cancel();
      // After cancel, purge clears cancelled tasks from the queue; clearing the field lets
      // startTimer create a fresh one.
      timer.purge();
    }
    timer = null;
  }

  private void reactivate() {
    app.services.register(this);
    app.settings.aisActive = true;
    // Listener, tracker and timer start here only when logging is active and GPS is on.
    if (app.settings.loggingActive && app.settings.gpsOn) {
      app.initNotifier.register(Event3.TYPE, fixListener);
      NmeaTracker.getInstance().start();
      startTimer();
    }
    // Restored layers come back PAUSED; the state is saved and published so observers see it.
    state = LoggerConstants.State.PAUSED;
    saveState();

    publishState();
  }

  public static AisLayer instance;
}
