/*
 * Polls the current track session's last point on a background HandlerThread every interval
 * milliseconds and draws a bitmap marker at that point's pixel position through the inner map
 * overlay. start and onResume launch the worker; stop and onPause end it, though onPause and
 * onResume leave the worker alone when keepRunning is set. Each poll skips a point it has already
 * seen and points the filter rejects, projects an accepted point into lastFix, and schedules the
 * next poll while running stays true. Subclasses hook in through prepareTracking, startUpdates and
 * stopUpdates, which the worker methods call around creating and quitting the thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.obdera.oruxmaps.R;

import java.util.List;

public abstract class LiveTrackOverlay extends AbstractLogger {

  /**
   * Must be set before the worker sees its first new point, because handleMessage calls accept on
   * it without a null check.
   */
  public PointFilter filter;
  /**
   * Delay in milliseconds between polls; the default of 60000 polls once a minute.
   */
  public long interval = 60000;
  public String name;
  public String label;
  /**
   * Drawing priority returned by the overlay and used by its compareTo.
   */
  public int priority;
  /**
   * Read by the worker to decide whether to reschedule itself and by draw to decide whether to
   * paint.
   */
  public boolean running;

  public interface PointFilter {

    boolean accept(TrackPoint2 mPoint);

  }

  public Handler workerHandler;
  public HandlerThread workerThread;

  public CanvasRenderer lastFix;
  /**
   * Compared by reference, so the same TrackPoint2 object is handled only once even if it stays
   * the session's last point.
   */
  public TrackPoint2 lastLocation;

  @Override
  public void onResume() {
    // The worker is restarted only when onPause stopped it, that is when keepRunning is off.
    if (this.state == LoggerConstants.State.PAUSED && !app.settings.keepRunning)
      startWorker();
    this.overlay.setPintate(true);
    this.state = LoggerConstants.State.STARTED;
  }

  @Override
  public void onPause() {
    this.state = LoggerConstants.State.PAUSED;
    this.overlay.setPintate(false);
    saveState();
    if (!app.settings.keepRunning)
      stopWorker();
  }

  @Override
  public void start(Object... params) {
    super.start(params);
    startWorker();
    saveState();
    this.overlay.setPintate(true);
  }

  @Override
  public void stop() {
    super.stop();
    stopWorker();
    saveState();
  }

  public void startWorker() {
    running = true;
    this.overlay.setPintate(true);
    // prepareTracking runs before any thread exists, so subclasses can set up state the first poll
    // will read.
    prepareTracking();
    // Quitting the previous looper keeps a repeated start from leaving an old thread polling
    // alongside the new one.
    if (workerThread != null) {
      try {
        workerThread.getLooper().quit();
      } catch (Exception ignore) {
      }
    }
    workerThread = new HandlerThread("liveTrack");
    workerThread.start();
    if (workerHandler != null) {
      try {
        workerHandler.removeMessages(0);
      } catch (Exception ignore) {
      }
    }
    workerHandler = new Handler(workerThread.getLooper()) {

      @Override
      public void handleMessage(Message msg) {
        final TrackPoint2 location = TrackLogger.getInstance().getTrackSessionInstance().lastPoint();
        if (location != null) {
          // The filter is consulted only for a point that differs from the last one handled.
          if (lastLocation != location && filter.accept(location)) {
            final Projection2 proj = overlay.projection;
            // Without a projection lastFix is left as it was, yet lastLocation still advances, so
            // this point is never projected later.
            if (proj != null) {
              int coord[] = new int[]{0, 0};
              proj.metersToPixels(location.latitude, location.longitude, coord);
              lastFix = new CanvasRenderer(coord[0], coord[1], location.longitude, location.latitude,
                  location.elevation);
            }
            lastLocation = location;
          }
        }
        // repeat
        if (running) {
          // The handler reposts its own message, forming a loop that ends on the first poll after
          // running turns false.
          workerHandler.sendEmptyMessageDelayed(0, interval);
        }
      }
    };
    startUpdates();
    // The first poll happens one full interval after start, not immediately.
    workerHandler.sendEmptyMessageDelayed(0, interval);
  }

  public abstract void startUpdates();

  public abstract void stopUpdates();

  public abstract void prepareTracking();

  public final void stopWorker() {
    running = false;
    this.overlay.setPintate(false);
    stopUpdates();
    try {
      // If the worker was never started or was already stopped, workerThread is null and the
      // resulting exception is swallowed here.
      workerThread.getLooper().quit();
    } catch (Exception ignore) {
    }
    workerThread = null;
    // Clearing lastFix makes draw return early until a new point is projected.
    lastFix = null;
    lastLocation = null;
  }

  @Override
  public MapLayer2 getOverlay() {
    return overlay;
  }

  public MapOverlay2 overlay = new MapOverlay2() {

    Bitmap bitmap;
    int halfWidth;
    int halfHeight;
    boolean painted;
    float zoomLevel;

    @Override
    public void initialize() {
      this.zoomLevel = 1f;
      this.bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.status_envio_track);
      this.halfWidth = this.bitmap.getWidth() / 2;
      // halfHeight is taken from the width, so the bitmap is offset by the same amount on both
      // axes.
      this.halfHeight = this.halfWidth;
    }

    @Override
    public void onTileLoaded(MapSource source, int zoom) {
      super.onTileLoaded(source, zoom);
      // Recomputes the fix's pixel position with the current projection once a tile loads.
      if (state != LoggerConstants.State.CREATED && projection != null && lastFix != null)
        lastFix.update(projection, new int[2]);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void setPintate(boolean painted) {
      this.painted = painted;
    }

    @Override
    public void setNivelZoom(float zoomLevel) {
      this.zoomLevel = zoomLevel;
    }

    @Override
    public void setXYMapa(Location mapCenter, int[] mapSize) {
    }

    @Override
    public void draw(Canvas c, int zoomLevel, int centerX, int centerY, int width, int height, float rotation) {
      if (state == LoggerConstants.State.CREATED || !painted)
        return;
      // Drawing happens only when the zoomLevel argument equals 2; any other value returns.
      if (zoomLevel != 2)
        return;
      if (!running)
        return;
      if (lastFix == null)
        return;

      c.save();
      // The canvas is shrunk by the field zoomLevel and the offset grows by the same factor, so
      // the marker lands at the true screen offset while the bitmap is scaled down; with zoomLevel
      // 2 and a fix 100 px right of center, the translation is 200 scaled units, which is 100
      // screen pixels, and the bitmap appears at half size.
      c.scale(1 / this.zoomLevel, 1 / this.zoomLevel);
      c.translate(this.zoomLevel * (lastFix.pixelX - centerX), this.zoomLevel * (lastFix.pixelY - centerY));
      c.rotate(rotation);
      // Negative half sizes center the bitmap on the fix after rotation.
      c.drawBitmap(bitmap, -halfWidth, -halfHeight, null);
      c.restore();
    }

    @Override
    public List<Waypoint3> filterVisible(List<Waypoint3> wpts, int width, int height, float zoomLevel, float rotation) {
      return wpts;
    }

    @Override
    public int compareTo(MapLayer2 another) {
      return priority - another.getPrioridadPintado();
    }

    @Override
    public int getPrioridadPintado() {
      return priority;
    }
  };

}
