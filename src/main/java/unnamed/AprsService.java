/*
 * Connects to an APRS-IS server through AprsClient, keeps the stations heard from it in a map
 * keyed by packet host, and draws them as a map overlay. Each AprsPacketEvent reaches
 * stateListener, which creates or updates an AprsStation, picks its icon from the symbol table and
 * code, projects it and asks for a redraw at most every 1.5 s. start and onResume register the
 * listener, connect with the login line and server built by loadPreferences, and start a timer
 * that drops stations older than an hour and sends this device's own position packet. stop and
 * onPause undo these steps, and saveState, restoreState and StateStore carry the active flag
 * across restarts.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AprsService extends AbstractLogger {

    /**
     * Turns each AprsPacketEvent into a change to stations; it is registered by start and onResume
     * and unregistered by stop and onPause.
     */
    public final AprsListener stateListener = new AprsListener() {

        @Override
        public void onEvent(AprsPacketEvent event) {
            // A failed event plays the configured ringtone and still posts a redraw, leaving
            // stations unchanged.
            if (event.error) {
                AlarmHelper.play(app.settings.ringtone);
                app.initNotifier.post(new RenderDoneEvent());
            } else if (event.packet != null) {
                String host = event.packet.getHost();
                BinaryEntity packetBody = event.packet.getProfile();
                NamedEntity su = packetBody.getNamedEntity();
                // Course stays 0 unless the packet's named entity is a CourseEntity; the label is
                // the body name, a newline, then that entity's name or nothing.
                float course = 0;
                if (su instanceof CourseEntity) course = ((CourseEntity) su).getValue();
                String name = packetBody.getName() + "\n" + (su != null ? su.getName() : "");
                Position p = null;
                if (packetBody instanceof PositionPacketBody) {
                    p = ((PositionPacketBody) packetBody).getPosition();
                }
                // Object packets supply their own position; one that is not live deletes the
                // station under its host and returns without asking for a redraw.
                if (packetBody instanceof ObjectPacketBody) {
                    ObjectPacketBody objectPacketBody = (ObjectPacketBody) packetBody;
                    if (!objectPacketBody.isLive()) {
                        getStations(AprsService.this).remove(host);
                        return;
                    }
                    p = objectPacketBody.getPosition();
                }
                // Packets that carry no position change nothing.
                if (p != null) {
                    AprsStation ai = getStations(AprsService.this).get(host);
                    if (ai == null) {
                        ai = new AprsStation(null, 0, 0, p.getLongitude(), p.getLatitude(), p.getSpeed(), p.getTime(), 0, host, name);
                        int table = p.getSymbolTable();
                        // Symbol codes start at character 33 and are laid out 16 per row, so code
                        // '>' (62) gives 29, row 1, column 13, and the name "aprs0_1_13" in the
                        // '/' table; every other table uses the "aprs1_" set.
                        int code = p.getSymbolCode() - 33;
                        int row = code / 16;
                        int col = code % 16;
                        String iconName = String.format(Locale.US, "aprs%d_%d_%d", table == '/' ? 0 : 1, row, col);
                        int id = app.getResources().getIdentifier(iconName, "drawable", app.getPackageName());
                        // An id of 0 means no drawable has that name; the station is still stored,
                        // but with no bitmap, so draw shows only its name.
                        if (id != 0) {
                            Bitmap bitmap;
                            // Tables other than '/' and '\\' stamp the table character onto a
                            // mutable copy of the icon, so the same base image can carry different
                            // overlay characters.
                            if (table != '/' && table != '\\') {
                                BitmapFactory.Options o = new BitmapFactory.Options();
                                o.inMutable = true;
                                bitmap = BitmapFactory.decodeResource(app.getResources(), id, o);
                                // Table letters 'a' to 'j' are drawn as digits, e.g. 'c' becomes
                                // 0x30 + 2, the character '2'.
                                if (table >= 'a' && table <= 'j') table = 0x30 + table - 'a';
                                Canvas canvas = new Canvas(bitmap);

                                String text = String.valueOf((char) table);

                                // The character is centred horizontally with its baseline at three
                                // quarters of the icon height, using the service's white bold
                                // paint.
                                canvas.drawText(text, bitmap.getWidth() / 2f - getPaint(AprsService.this).measureText(text) / 2f, bitmap.getHeight() * 0.75f, getPaint(AprsService.this));
                            } else bitmap = BitmapFactory.decodeResource(app.getResources(), id);
                            ai.setBitmap(bitmap);
                        }
                        getStations(AprsService.this).put(host, ai);
                    } else {
                        // A known station only gets new position, speed and time; its bitmap is
                        // kept even if the symbol has changed.
                        ai.latitude = p.getLatitude();
                        ai.longitude = p.getLongitude();
                        ai.speed = p.getSpeed();
                        ai.date = p.getTime();
                    }
                    ai.source = event.packet;
                    ai.setDescription(name);
                    ai.course = course;
                    // Until the overlay has a projection the station stays unprojected;
                    // onTileLoaded projects it later.
                    Projection2 projection = getOverlayState(AprsService.this).projection;
                    if (projection != null) {
                        ai.project(projection, getOffset(AprsService.this));
                        long now = System.currentTimeMillis();
                        // Redraws are throttled: with lastUpdate at 10000 ms, a packet at 11000 ms
                        // posts nothing, while one at 11600 ms posts and moves lastUpdate to
                        // 11600.
                        if (now - getLastUpdate(AprsService.this) > 1500) {
                            setLastUpdate(AprsService.this, now);
                            app.initNotifier.post(new RenderDoneEvent());
                        }
                    }
                }
            }
        }
    };


    /**
     * Lazily filled by getInstance.
     */
    public static AprsService instance;
    public String loginLine;
    public String serverAddress;
    public Location location;
    public Timer timer;
    public boolean sendEnabled;
    public String passcode;
    public String user;
    /**
     * Stations keyed by packet host; written by the listener and the timer's refresh, read by the
     * overlay and cleared by stop.
     */
    public final HashMap<String, AprsStation> stations = new HashMap<>();
    public char symbolTable = '/';
    public char symbolCode = '>';
    /**
     * Overlay layer that hit-tests and paints the stations; its visibility follows start, stop,
     * onResume and onPause through setPintate.
     */
    public MapOverlay2 mapOverlay = new MapOverlay2() {
        public int priority;
        public Paint textPaint;
        public Bitmap icon0;
        public Bitmap icon1;
        public boolean visible;
        public float zoom;
        public float maxDistance;
        public boolean showNames;
        public int[] offset;

        @Override
        public List<Waypoint3> filterVisible(List<Waypoint3> encontrados, int xt, int yt, float mts_pixel, float ang_rad) {
            if (getStations(AprsService.this).size() > 0) {
                float ang_sin = 0;
                float ang_cos = 1;
                if (ang_rad != 0f) {
                    // The angle is multiplied by the degrees-to-radians factor, so it is taken in
                    // degrees; at 0 the default sine 0 and cosine 1 are kept.
                    double rad = ang_rad * 0.017453293;
                    ang_cos = (float) Math.cos(rad);
                    ang_sin = (float) Math.sin(rad);
                }
                // rotate the point in opposite angle
                float scale = 1 / mts_pixel;
                for (AprsStation station : getStations(AprsService.this).values()) {
                    // The touch y is moved up by half the icon height, converted to pixels with
                    // scale.
                    if (station.isHit(xt, yt - (int) (station.halfHeight * scale), scale, ang_cos, ang_sin)) {
                        encontrados.add(station);
                    }
                }
            }
            return encontrados;
        }

        @Override
        public void initialize() {
            priority = 1500;
            zoom = 1;
            offset = new int[]{0, 0};
            icon0 = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.warn0);
            icon1 = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.warn1);
            WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int boxSize = display.getWidth();
            int boxSizeY = display.getHeight();
            // Stations are culled beyond one and a half screen diagonals; a 1080 by 1920 display
            // gives about 2203 times 1.5, roughly 3304.
            maxDistance = 1.5f * (float) Math.sqrt(boxSize * boxSize + boxSizeY * boxSizeY);
            // Half the warning icon width, used to centre it when the drawing cap is hit.
            setIconOffset(AprsService.this, icon0.getWidth() / 2f);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public void invalidate() {
            textPaint.setColor(app.settings.colorLetter);
            textPaint.setTextSize(app.settings.wptTextSize);
            showNames = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getBoolean("aprs_names", false);
        }

        @Override
        public void setXYMapa(Location loc, int[] xy) {

        }

        @Override
        public void draw(Canvas canvas, int tile_size, int xtile, int ytile, int offset_x, int offset_y, float angulo) {
            // Painting happens only while visible and only for a tile_size of 2.
            if (!visible) return;
            else if (tile_size != 2) return;

            // The canvas is scaled by 1/zoom and positions are multiplied by zoom, so each station
            // lands at its screen offset from xtile and ytile.
            float escala = 1 / zoom;
            canvas.save();
            canvas.scale(escala, escala);
            int pintados = 0;
            for (AprsStation each : getStations(AprsService.this).values()) {
                float streetNameX = zoom * (each.screenX - xtile);
                float streetNameY = zoom * (each.screenY - ytile);
                // Offsets at or below 0, or at or beyond maxDistance, are skipped, so a station
                // exactly on the left or top edge is not drawn.
                if (streetNameX <= 0 || streetNameX >= maxDistance || streetNameY <= 0 || streetNameY >= maxDistance)
                    continue;
                canvas.save();
                canvas.translate(streetNameX, streetNameY);
                // The icon turns with the map angle plus the station course; the name is then
                // turned back by the course, so it follows only the map angle.
                canvas.rotate(angulo + each.course);
                if (each.bitmap != null)
                    canvas.drawBitmap(each.bitmap, -each.halfWidth, -each.halfHeight, null);
                if (showNames) {
                    canvas.rotate(-each.course);
                    canvas.drawText(each.getName(), each.halfWidth, each.halfHeight, textPaint);
                }
                pintados++;
                canvas.restore();
                // After 501 stations the loop stops and a warning icon is drawn at the screen
                // centre, alternating between two images on each draw call.
                if (pintados > 500) {
                    setFrame(AprsService.this, (getFrame(AprsService.this) + 1) % 2);
                    canvas.drawBitmap(getFrame(AprsService.this) == 0 ? icon0 : icon1, canvas.getWidth() / 2f - offset_x - getIconOffset(AprsService.this), canvas.getHeight() / 2f - offset_y - getIconOffset(AprsService.this), null);
                    break;
                }

            }
            canvas.restore();
        }

        @Override
        public int getPrioridadPintado() {
            return priority;
        }

        @Override
        public void setPintate(boolean v) {
            this.visible = v;
        }

        @Override
        public void setNivelZoom(float k) {
            this.zoom = k;
        }

        // Reprojects every station after a tile load so positions follow a new projection.
        @Override
        public void onTileLoaded(MapSource tm, int rot) {
            super.onTileLoaded(tm, rot);
            if (projection == null) return;
            for (AprsStation each : getStations(AprsService.this).values()) {
                each.project(projection, offset);
            }
        }

        @Override
        public int compareTo(MapLayer2 eachLayer) {
            // Orders layers by ascending paint priority.
            return priority - eachLayer.getPrioridadPintado();
        }
    };
    public Paint paint;
    /**
     * Offset passed to project by the packet listener.
     */
    public int[] offset = new int[]{0, 0};

    /**
     * Warning icon frame, toggled between 0 and 1.
     */
    public int frame;

    /**
     * Time in ms of the last redraw request from the listener.
     */
    public long lastUpdate;
    public float iconOffset;

    /**
     * Creates the shared instance once under the class lock, checking again inside so two threads
     * cannot both construct it.
     */
    public static AbstractLogger getInstance() {
        if (instance == null) {
            synchronized (AprsService.class) {
                if (instance == null) {
                    instance = new AprsService();
                }
            }
        }
        return instance;
    }

    /**
     * Used by restoreState: registers the service, marks APRS active and leaves it PAUSED rather
     * than STARTED, then saves and publishes that state.
     */
    private void activate() {
        app.services.register(this);
        app.settings.aprsActive = true;
        state = LoggerConstants.State.PAUSED;
        saveState();
        publishState();
    }

    /**
     * Returns null unless sending is enabled and a location is known. Bearing is printed as three
     * degree digits and speed as three knot digits: 10 m/s times 1.943844 is 19.4, printed as
     * "019".
     */
    public final String buildPacket() {
        if (sendEnabled && this.location != null) {
            return String.format(Locale.US, "%s>APRS,TCPIP*:!%s%c%s%c%03d/%03d", user,
                    Position.format(this.location.getLatitude(), true, 0), symbolTable,
                    Position.format(this.location.getLongitude(), false, 0), symbolCode, (int) this.location.getBearing(),
                    (int) (location.getSpeed() * 1.943844));
        }
        return null;
    }

    /**
     * Cancels and purges any running timer; safe to call when none exists.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    /**
     * Stops any earlier timer first, so only one refresh timer runs at a time.
     */
    public final void startTimer() {
        stopTimer();
        timer = new Timer();
        TimerTask t = new TimerTask() {
            private void refresh() {
                updateLocation();
                Iterator<AprsStation> it = getStations(AprsService.this).values().iterator();
                long now = System.currentTimeMillis();
                while (it.hasNext()) {
                    AprsStation a = it.next();
                    // Stations last heard more than an hour ago are dropped through the iterator,
                    // which avoids a ConcurrentModificationException.
                    if (now - a.date.getTime() > 60 * 60 * 1000) it.remove();
                }
                AprsClient.getInstance().send(buildPacket());
            }

            @Override
            public void run() {
                // Runs on the timer thread; while the service is not CREATED the refresh is posted
                // to the UI thread, otherwise the timer cancels itself.
                if (AprsService.this.state != LoggerConstants.State.CREATED) {
                    Aplicacion.instance.runOnUiThread(this::refresh);
                } else {
                    stopTimer();
                }
            }
        };
        // First refresh after 3 s, then every 61 s.
        timer.schedule(t, 3000, 61000);
    }

    @Override
    public void loadPreferences() {
        // Reads the profile settings, builds loginLine and serverAddress, which connect uses
        // later, and sets the outgoing symbol.
        SharedPreferences sp = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        user = sp.getString("aprs_user", "ORUXUSER");
        passcode = sp.getString("aprs_pass", "-1");
        serverAddress = sp.getString("aprs_ip", "euro.aprs2.net:14580");
        String filter = sp.getString("aprs_filter", "");

        updateLocation();
        // An empty filter becomes a 100 km range around the current location, e.g.
        // "r/10.5000/-3.2500/100", or "m/100" without a fix; a custom filter gets its {lat} and
        // {lon} placeholders filled only when a location is known.
        if (filter.length() == 0) {
            if (this.location == null) filter = "m/100";
            else filter = String.format(Locale.US, "r/%.4f/%.4f/%d",
                    this.location.getLatitude(), this.location.getLongitude(), 100);
        } else if (this.location != null)
            filter = filter.replace("{lat}", String.format(Locale.US, "%.4f", this.location.getLatitude())).replace("{lon}", String.format(Locale.US, "%.4f", this.location.getLongitude()));

        loginLine = String.format(Locale.US, "user %s pass %s vers %s %s filter %s", user, passcode, "OruxMaps", "7.4.28", filter);
        sendEnabled = sp.getBoolean("aprs_out", false);
        String icon = sp.getString("aprs_icon", "/>");
        // The stored icon must have at least two characters: the table, then the code.
        symbolTable = icon.charAt(0);
        symbolCode = icon.charAt(1);
        // An open connection logs in again so a changed filter or user applies at once.
        if (AprsClient.getInstance().isConnected())
            AprsClient.getInstance().login(loginLine);
    }

    @Override
    public void onResume() {
        // Same wiring as start, minus super.start and the aprsActive flag.
        state = LoggerConstants.State.STARTED;
        app.initNotifier.register(AprsPacketEvent.TYPE, stateListener);
        AprsClient.getInstance().connect(loginLine, serverAddress);
        startTimer();
        mapOverlay.setPintate(true);
    }

    @Override
    public void saveState() {
        // The flag saved here is always true, since this branch runs only when the state is not
        // CREATED.
        if (state != LoggerConstants.State.CREATED) {
            Bundle data = new Bundle();
            data.putBoolean("activo", state != LoggerConstants.State.CREATED);
            StateStore.put(data, "ESTADO_AprsServicio");
        } else StateStore.remove("ESTADO_AprsServicio");
    }

    @Override
    public void onPause() {
        // Keeps stations and aprsActive, unlike stop, so a later onResume shows the same stations.
        state = LoggerConstants.State.PAUSED;
        mapOverlay.setPintate(false);
        app.initNotifier.unregister(AprsPacketEvent.TYPE, stateListener);
        AprsClient.getInstance().disconnect();
        stopTimer();
        saveState();
    }

    @Override
    public void restoreState(boolean discard) {
        // With discard set, the saved state is dropped. Otherwise a saved active flag reloads
        // preferences and reactivates the service on the UI thread.
        if (discard) {
            StateStore.remove("ESTADO_AprsServicio");
        } else {
            Bundle data = StateStore.get("ESTADO_AprsServicio", null);
            if (data != null) {
                boolean active = data.getBoolean("activo", false);
                if (active) {
                    loadPreferences();
                    app.runOnUiThread(this::activate);
                }
            }
        }
    }

    @Override
    public void start(Object... args) {
        // The parent start is called before connecting and before the timer begins.
        super.start(args);
        app.initNotifier.register(AprsPacketEvent.TYPE, stateListener);
        AprsClient.getInstance().connect(loginLine, serverAddress);
        app.settings.aprsActive = true;
        saveState();
        startTimer();
        mapOverlay.setPintate(true);
    }

    @Override
    public void stop() {
        // Unlike onPause, this clears aprsActive.
        super.stop();
        mapOverlay.setPintate(false);
        app.initNotifier.unregister(AprsPacketEvent.TYPE, stateListener);
        app.settings.aprsActive = false;
        saveState();
        stopTimer();
        AprsClient.getInstance().disconnect();
        // Received stations are discarded only on stop, not on pause.
        stations.clear();
    }

    /**
     * Static accessors that the anonymous listener, overlay and timer task use to reach the
     * service's fields.
     */
    public static int getFrame(AprsService service) {
        return service.frame;
    }

    public static int setFrame(AprsService service, int frame) {
        service.frame = frame;
        return frame;
    }

    public static HashMap<String, AprsStation> getStations(AprsService service) {
        return service.stations;
    }

    public static Paint getPaint(AprsService service) {
        return service.paint;
    }

    public static MapOverlay2 getOverlayState(AprsService service) {
        return service.mapOverlay;
    }

    public static int[] getOffset(AprsService service) {
        return service.offset;
    }

    public static long getLastUpdate(AprsService service) {
        return service.lastUpdate;
    }

    public static long setLastUpdate(AprsService service, long lastUpdate) {
        service.lastUpdate = lastUpdate;
        return lastUpdate;
    }

    public static float getIconOffset(AprsService service) {
        return service.iconOffset;
    }

    public static float setIconOffset(AprsService service, float iconOffset) {
        service.iconOffset = iconOffset;
        return iconOffset;
    }

    public final void updateLocation() {
        // Refreshes location, which buildPacket and the filter in loadPreferences read.
        this.location = GpsLocationTracker.getInstance().getLastKnownLocation(true);
    }

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.APRS;
    }

    /**
     * Map waypoint for one remote station, with the course used to rotate its icon and the
     * connection packet it was last heard in.
     */
    public class AprsStation extends Waypoint3 {
        public float course;
        public ConnectionInfo source;
        public float speed;

        /**
         * The listener passes the packet host as aprsIp, the same string that keys the station in
         * stations.
         */
        public AprsStation(Track aprsTrackSegment, int dbId, int dbTrackId, double lon, double lat, float velocidad, Date time, int altitud, String aprsIp, String descripcion) {
            super(aprsTrackSegment, dbId, dbTrackId, lon, lat, velocidad, time, altitud, aprsIp, descripcion);
            speed = velocidad;
        }
    }


    /**
     * Builds the white bold paint, 18 density-scaled pixels high, used to stamp table characters
     * onto icons.
     */
    public AprsService() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        paint.setTextSize(18 * app.settings.screenDensity);
    }

    @Override
    public MapLayer2 getOverlay() {
        return mapOverlay;
    }
}
