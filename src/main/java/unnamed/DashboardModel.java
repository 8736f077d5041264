/*
 * Keeps the latest DashboardCell of each field type and hands each update to the MapListeners
 * registered under that field's numeric id. Producers call update from any thread. The model
 * stores the cells and snapshots the matching listeners under its lock, then delivers them on the
 * main looper, at once when already there. Views register by field id or by title resource, and
 * isVisible lets producers skip fields that no listener shows. DashboardFieldType derives each
 * field's preference key, default visibility, group bits and width from its constructor arguments.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dashboard's data: the loggers and trackers put each new value into a DashboardCell and call
 * update; the model keeps the last cell of each field and hands it, on the main thread, to the views
 * registered for that field (register / addListener by field id).
 */
public class DashboardModel {

    /** The sensor a dashboard field needs running to show values. */
    public enum FieldInfo { NONE, BAROMETRO, TEMPERATURA, ORIENTACION, TIME }

    /** Receives the cells of the fields it registered for, on the main thread. */
    public interface MapListener {
        /**
         * Receives the stored cell instance itself, not a copy; dirty is cleared right after this
         * returns.
         */
        void updateText(DashboardCell cell);
    }

    /** The kinds of dashboard fields. */
    public enum DashboardFieldType {
        /**
         * Id 0 is the empty slot: the id check keeps it out of the default set although its group
         * is 0, and the id check on visibility keeps it offered for the upper dashboard.
         */
        NULO(0, R.string.dash_t_nulo, 0, 0, false, FieldInfo.NONE),
        /**
         * Group 0 with a value of its own: shown by default, one cell wide, groupMask 1.
         */
        ALTITUD(1, R.string.dash_t_altitud, R.drawable.dash_altitude, 0, true, FieldInfo.NONE),
        ALTURADEM(2, R.string.dash_t_alturadem, R.drawable.dash_altitude, 0, true, FieldInfo.NONE),
        VELOCIDAD(3, R.string.dash_t_velocidad, R.drawable.dash_speed, 0, true, FieldInfo.NONE),
        RUMBO_GPS(4, R.string.dash_t_rumbo_gps, R.drawable.dash_bearing_true, 0, true, FieldInfo.NONE),
        PRECISION(5, R.string.dash_t_precision, 0, 0, true, FieldInfo.NONE),
        /**
         * Without a value of its own, this field is two cells wide and, with visibility 2, not
         * offered for the upper dashboard; the same holds for the other fields built with
         * hasDetail false.
         */
        COORDENADAS(6, R.string.dash_t_coordenadas, 0, 0, false, FieldInfo.NONE),
        COORDENADAS_LAT(7, R.string.dash_t_coordenadas_lat, 0, 0, false, FieldInfo.NONE),
        COORDENADAS_LON(8, R.string.dash_t_coordenadas_lon, 0, 0, false, FieldInfo.NONE),
        DATUM(9, R.string.dash_t_datum, 0, 0, false, FieldInfo.NONE),
        ZOOM(10, R.string.dash_t_zoom, 0, 0, true, FieldInfo.NONE),
        MAPA(11, R.string.dash_t_mapa, 0, 0, false, FieldInfo.NONE),
        /**
         * ORIENTACION marks the four fields that need the orientation sensor running.
         */
        RUMBO_BRUJULA(12, R.string.dash_t_rumbo_brujula, 0, 0, true, FieldInfo.ORIENTACION),
        RUMBO_BRUJULANORTEVERDADERO(13, R.string.dash_t_rumbo_brujulanorteverdadero, 0, 0, true, FieldInfo.ORIENTACION),
        LADEOFRONTAL(14, R.string.dash_t_ladeofrontal, 0, 0, true, FieldInfo.ORIENTACION),
        LADEOLATERAL(15, R.string.dash_t_ladeolateral, 0, 0, true, FieldInfo.ORIENTACION),
        DISTANCIA_RECORRIDA(16, R.string.dash_t_distancia_recorrida, R.drawable.dash_current_track_distance, 1, true, FieldInfo.NONE),
        /**
         * The only field flagged TIME.
         */
        TIEMPO_GRABANDO(17, R.string.dash_t_tiempo_grabando, R.drawable.dash_time_recording_track, 1, true, FieldInfo.TIME),
        VELOCIDAD_MEDIA(18, R.string.dash_t_velocidad_media, R.drawable.dash_avg_speed, 1, true, FieldInfo.NONE),
        ALTURA_SUBIDA(19, R.string.dash_t_altura_subida, R.drawable.dash_altitude_up, 1, true, FieldInfo.NONE),
        CALORIAS(20, R.string.dash_t_calorias, 0, 1, true, FieldInfo.NONE),
        DISTANCIA_DESTINO(21, R.string.dash_t_distancia_destino, R.drawable.dash_distance_to_target, 2, true, FieldInfo.NONE),
        ETA(22, R.string.dash_t_eta, 0, 2, true, FieldInfo.NONE),
        ETE(23, R.string.dash_t_ete, R.drawable.dash_ete, 2, true, FieldInfo.NONE),
        RUMBO_DESTINOMAGNETICO(24, R.string.dash_t_rumbo_destinomagnetico, 0, 2, true, FieldInfo.NONE),
        RUMBO_DESTINONORTEVERDADERO(25, R.string.dash_t_rumbo_destinonorteverdadero, R.drawable.dash_beagin_to_target, 2, true, FieldInfo.NONE),
        FINEZA_SIGUIENTE(26, R.string.dash_t_fineza_siguiente, 0, 2, true, FieldInfo.NONE),
        WPT(27, R.string.dash_t_wpt, 0, 2, false, FieldInfo.NONE),
        VMG(28, R.string.dash_t_vmg, 0, 2, true, FieldInfo.NONE),
        RUTA(29, R.string.dash_t_ruta, 0, 3, false, FieldInfo.NONE),
        PORCENTAJE_RUTA(30, R.string.dash_t_porcentaje_ruta, R.drawable.dash_completed, 3, true, FieldInfo.NONE),
        DISTANCIA_FINAL_WPTS(31, R.string.dash_t_distancia_final_wpts, 0, 3, true, FieldInfo.NONE),
        ETA_FINAL(32, R.string.dash_t_eta_final, 0, 3, true, FieldInfo.NONE),
        ETE_FINAL(33, R.string.dash_t_ete_final, 0, 3, true, FieldInfo.NONE),
        FINEZA_FINAL(34, R.string.dash_t_fineza_final, 0, 3, true, FieldInfo.NONE),
        XTE(35, R.string.dash_t_xte, 0, 3, true, FieldInfo.NONE),
        RETRASO(36, R.string.dash_t_retraso, 0, 3, true, FieldInfo.NONE),
        DISTANCIA_NEXTPOI(37, R.string.dash_t_distancia_nextpoi, 0, 3, true, FieldInfo.NONE),
        ETE_NEXTPOI(38, R.string.dash_t_ete_nextpoi, 0, 3, true, FieldInfo.NONE),
        RUMBO_NEXTPOINORTEVERDADERO(39, R.string.dash_t_rumbo_nextpoinorteverdadero, 0, 3, true, FieldInfo.NONE),
        HDM(40, R.string.dash_t_hdm, 0, 3, true, FieldInfo.NONE),
        /**
         * Group 4 becomes mask 16 | 32 = 48, the only group the constructor maps to two bits.
         */
        PULSO(41, R.string.dash_t_pulso, R.drawable.dash_heart_rate, 4, true, FieldInfo.NONE),
        PULSO_KAR(42, R.string.dash_t_pulso_kar, R.drawable.dash_heart_rate, 4, true, FieldInfo.NONE),
        PULSO_MIN(43, R.string.dash_t_pulso_min, R.drawable.dash_heart_rate, 4, true, FieldInfo.NONE),
        PULSO_MAX(44, R.string.dash_t_pulso_max, R.drawable.dash_heart_rate, 4, true, FieldInfo.NONE),
        PULSO_MED(45, R.string.dash_t_pulso_med, R.drawable.dash_heart_rate, 4, true, FieldInfo.NONE),
        PULSO_MED_KAR(46, R.string.dash_t_pulso_med_kar, R.drawable.dash_heart_rate, 4, true, FieldInfo.NONE),
        PULSO_BATERIA(47, R.string.dash_t_pulso_bateria, 0, 4, true, FieldInfo.NONE),
        ANTVELO(48, R.string.dash_t_antvelo, 0, 5, true, FieldInfo.NONE),
        ANTDIST(49, R.string.dash_t_antdist, 0, 5, true, FieldInfo.NONE),
        ANTCADENCE(50, R.string.dash_t_antcadence, 0, 5, true, FieldInfo.NONE),
        ANTSTRIDES(51, R.string.dash_t_antstrides, 0, 5, true, FieldInfo.NONE),
        ANT_BIKE_CADENCE(52, R.string.dash_t_ant_bike_cadence, 0, 5, true, FieldInfo.NONE),
        ANT_BIKE_TICKS(53, R.string.dash_t_ant_bike_ticks, 0, 5, true, FieldInfo.NONE),
        ANT_BIKE_BATERIA(54, R.string.dash_t_ant_bike_bateria, 0, 5, true, FieldInfo.NONE),
        ANT_SDM_BATERIA(55, R.string.dash_t_ant_sdm_bateria, 0, 5, true, FieldInfo.NONE),
        ANT_TEMP_BATERIA(56, R.string.dash_t_ant_temp_bateria, 0, 5, true, FieldInfo.NONE),
        ANT_POWER(57, R.string.dash_t_ant_power, 0, 5, true, FieldInfo.NONE),
        ANT_POWER_TOT(58, R.string.dash_t_ant_power_tot, 0, 5, true, FieldInfo.NONE),
        ANT_TORQUE(59, R.string.dash_t_ant_torque, 0, 5, true, FieldInfo.NONE),
        ANT_TORQUE_TOT(60, R.string.dash_t_ant_torque_tot, 0, 5, true, FieldInfo.NONE),
        TEMPERATURA_ANT(61, R.string.dash_t_temperatura_ant, 0, 5, true, FieldInfo.NONE),
        CSCVELO(62, R.string.dash_t_cscvelo, 0, 6, true, FieldInfo.NONE),
        CSCDIST(63, R.string.dash_t_cscdist, 0, 6, true, FieldInfo.NONE),
        CSCCADENCE(64, R.string.dash_t_csccadence, 0, 6, true, FieldInfo.NONE),
        CSCCADENCE_T1(65, R.string.dash_t_csccadence_t1, 0, 6, true, FieldInfo.NONE),
        CSCCADENCE_T2(66, R.string.dash_t_csccadence_t2, 0, 6, true, FieldInfo.NONE),
        CSCBATTERY(67, R.string.dash_t_cscbattery, 0, 6, true, FieldInfo.NONE),
        CYCLEPOWER(68, R.string.dash_t_cyclepower, 0, 7, true, FieldInfo.NONE),
        CYCLETORQUE(69, R.string.dash_t_cycletorque, 0, 7, true, FieldInfo.NONE),
        CYCLEMAX_FORCE(70, R.string.dash_t_cyclemax_force, 0, 7, true, FieldInfo.NONE),
        CYCLEMIN_FORCE(71, R.string.dash_t_cyclemin_force, 0, 7, true, FieldInfo.NONE),
        CYCLEMAX_TORQUE(72, R.string.dash_t_cyclemax_torque, 0, 7, true, FieldInfo.NONE),
        CYCLEMIN_TORQUE(73, R.string.dash_t_cyclemin_torque, 0, 7, true, FieldInfo.NONE),
        CYCLEACCUM_ENERGY(74, R.string.dash_t_cycleaccum_energy, 0, 7, true, FieldInfo.NONE),
        /**
         * BAROMETRO marks the three group 8 fields, which need the pressure sensor.
         */
        VELOCIDAD_VERTICAL(75, R.string.dash_t_velocidad_vertical, 0, 8, true, FieldInfo.BAROMETRO),
        VELOCIDAD_MEDIA_VERTICAL(76, R.string.dash_t_velocidad_media_vertical, 0, 8, true, FieldInfo.BAROMETRO),
        ALTURA_TERMICA(77, R.string.dash_t_altura_termica, 0, 8, true, FieldInfo.BAROMETRO),
        /**
         * Group 10 gives mask 1 << 10 = 1024.
         */
        AWA(78, R.string.dash_t_awa, 0, 10, true, FieldInfo.NONE),
        AWS(79, R.string.dash_t_aws, 0, 10, true, FieldInfo.NONE),
        TWA(80, R.string.dash_t_twa, 0, 10, true, FieldInfo.NONE),
        TWS(81, R.string.dash_t_tws, 0, 10, true, FieldInfo.NONE),
        DBS(82, R.string.dash_t_dbs, 0, 10, true, FieldInfo.NONE),
        DBT(83, R.string.dash_t_dbt, 0, 10, true, FieldInfo.NONE),
        TPMS_P1(84, R.string.dash_t_tpms_p1, 0, 11, true, FieldInfo.NONE),
        TPMS_P2(85, R.string.dash_t_tpms_p2, 0, 11, true, FieldInfo.NONE),
        TPMS_P3(86, R.string.dash_t_tpms_p3, 0, 11, true, FieldInfo.NONE),
        TPMS_P4(87, R.string.dash_t_tpms_p4, 0, 11, true, FieldInfo.NONE),
        TPMS_T1(88, R.string.dash_t_tpms_t1, 0, 11, true, FieldInfo.NONE),
        TPMS_T2(89, R.string.dash_t_tpms_t2, 0, 11, true, FieldInfo.NONE),
        TPMS_T3(90, R.string.dash_t_tpms_t3, 0, 11, true, FieldInfo.NONE),
        TPMS_T4(91, R.string.dash_t_tpms_t4, 0, 11, true, FieldInfo.NONE),
        /**
         * The only field flagged TEMPERATURA; TEMPERATURA_ANT uses NONE.
         */
        TEMPERATURA_BT(92, R.string.dash_t_temperatura_bt, 0, 12, true, FieldInfo.TEMPERATURA),
        HUMEDAD_RELATIVA_BT(93, R.string.dash_t_humedad_relativa_bt, 0, 12, true, FieldInfo.NONE),
        /**
         * Ids 94 to 100 go back to groups 0 and 1, so a group's ids need not be contiguous.
         */
        VELOCIDAD_MAXIMA(94, R.string.dash_t_velocidad_maxima, 0, 1, true, FieldInfo.NONE),
        ALTURA_BAJADA(95, R.string.dash_t_altura_bajada, 0, 1, true, FieldInfo.NONE),
        PENDIENTE(96, R.string.dash_t_pendiente, 0, 1, true, FieldInfo.NONE),
        FINEZA(97, R.string.dash_t_fineza, 0, 1, true, FieldInfo.NONE),
        /**
         * Group 0 makes this and PUESTA_SOL visible by default, like the other group 0 fields.
         */
        SALIDA_SOL(98, R.string.dash_t_salida_sol, 0, 0, true, FieldInfo.NONE),
        PUESTA_SOL(99, R.string.dash_t_puesta_sol, 0, 0, true, FieldInfo.NONE),
        /**
         * Highest id; byId returns null for any id above it or otherwise unused.
         */
        TMG(100, R.string.dash_t_tmg, 0, 1, true, FieldInfo.NONE);

        /** Stable number of the field (listener registration, wear messages). */
        public final int id;
        /** Name of the field (string resource). */
        public final int title;
        /** Longer description (string resource), 0 if none. */
        public final int description;
        /**
         * 0 when the field has no icon; the constructor sets iconAlt to the same value.
         */
        public final int icon;
        public final int iconAlt;
        /** Profile preference that says whether the field is shown. */
        public final String key;
        /**
         * True only for group 0 fields other than NULO.
         */
        public final boolean defaultVisible;
        /** The dashboard group bits (see DashboardViews.computeFlags) the field belongs to; heart rate also shows with ANT+. */
        public final long groupMask;
        /** The field has a value and a unit of its own (else it shows one line of text). */
        public final boolean hasDetail;
        /** Width in dashboard cells. */
        public final int widthUnits;
        /**
         * The sensor that must be running; NONE for most fields.
         */
        public final FieldInfo fieldInfo;
        /** 2: not offered for the upper dashboard. */
        public final int visibility;

        /**
         * title is also the lookup key for register; group is turned into groupMask bits.
         */
        DashboardFieldType(int id, int title, int icon, int group, boolean hasDetail, FieldInfo fieldInfo) {
            this.id = id;
            this.title = title;
            this.description = 0;
            this.icon = icon;
            this.iconAlt = icon;
            // The key follows the constant's name, so ALTITUD reads "dsh_ALTITUD", and renaming a
            // constant changes the stored preference it reads.
            this.key = "dsh_" + name();
            this.defaultVisible = group == 0 && id != 0;
            // Group 2 gives 1 << 2 = 4; group 4 gives 48.
            this.groupMask = group == 4 ? 1L << 4 | 1L << 5 : 1L << group;
            this.hasDetail = hasDetail;
            this.widthUnits = hasDetail ? 1 : 2;
            this.fieldInfo = fieldInfo;
            // Fields without hasDetail get 2, except NULO.
            this.visibility = hasDetail || id == 0 ? 0 : 2;
        }

        /**
         * Linear search over all constants; null for an id no field has, so callers passing stored
         * ids must handle null.
         */
        public static DashboardFieldType byId(int id) {
            for (DashboardFieldType t : values()) {
                if (t.id == id) return t;
            }
            return null;
        }
    }

    /** One value of a dashboard field: value, decimals (or any text after the value) and unit. */
    public static class DashboardCell {
        public final DashboardFieldType type;
        /**
         * Shown until a producer sets a value.
         */
        public String value = "--";
        public String decimals = "";
        public String unit = "";
        public int color;
        public boolean colorChanged;
        /** Set when the value changed since the views last showed it. */
        public boolean dirty;
        public float textSize;

        public DashboardCell(DashboardFieldType type) {
            this.type = type;
        }

        @Override
        public String toString() {
            // Value "12", decimals ".5" and unit "km" give "12.5 km"; an empty unit adds no
            // trailing space.
            return value + decimals + (unit.length() > 0 ? " " + unit : "");
        }
    }

    /**
     * One cell per field type; a later update for the type replaces the stored object.
     */
    private final Map<DashboardFieldType, DashboardCell> cells = new HashMap<>();
    /**
     * Lists keyed by field id are created on first add and left in place when emptied, which
     * isVisible treats the same as an absent list.
     */
    private final SparseArray<List<MapListener>> listeners = new SparseArray<>();
    /**
     * Delivers cells on the main thread when update runs on another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The last cell given for the field, or null. */
    public synchronized DashboardCell getCell(DashboardFieldType type) {
        // Returns the shared instance, so changing it changes what listeners will be shown.
        return cells.get(type);
    }

    /** Whether any view or listener shows the field now, so a logger may skip computing it. */
    public synchronized boolean isVisible(DashboardFieldType type) {
        List<MapListener> l = listeners.get(type.id);
        return l != null && !l.isEmpty();
    }

    /** Registers a dashboard view for the field whose title is titleRes. */
    public void register(MapListener view, int titleRes) {
        // Registers under every type whose title equals titleRes; a resource no type uses
        // registers nothing.
        for (DashboardFieldType t : DashboardFieldType.values()) {
            if (t.title == titleRes) {
                addListener(view, t.id);
            }
        }
    }

    /**
     * A listener is added once per id; a call without ids does nothing.
     */
    public synchronized void addListener(MapListener listener, int... ids) {
        for (int id : ids) {
            List<MapListener> l = listeners.get(id);
            if (l == null) {
                l = new ArrayList<>();
                listeners.put(id, l);
            }
            if (!l.contains(listener)) l.add(listener);
        }
    }

    /** Removes the listener from the given fields, or from all fields when none are given. */
    public synchronized void removeListener(MapListener listener, int... ids) {
        if (ids.length == 0) {
            // Emptied lists stay in the array.
            for (int i = 0; i < listeners.size(); i++) listeners.valueAt(i).remove(listener);
            return;
        }
        for (int id : ids) {
            List<MapListener> l = listeners.get(id);
            if (l != null) l.remove(listener);
        }
    }

    /** Stores the cells and hands each to the listeners of its field on the main thread. */
    public void update(DashboardCell... updated) {
        // Pairs are collected under the lock and run outside it, so listener code never holds the
        // model's lock and later registration changes do not alter a delivery already collected.
        final List<Object[]> calls = new ArrayList<>();
        synchronized (this) {
            for (DashboardCell cell : updated) {
                // Marked before delivery and cleared once a listener has been given the cell.
                cell.dirty = true;
                cells.put(cell.type, cell);
                List<MapListener> l = listeners.get(cell.type.id);
                if (l != null) {
                    for (MapListener m : l) calls.add(new Object[]{m, cell});
                }
            }
        }
        // With no listeners the cell is still stored for getCell, but nothing is posted.
        if (calls.isEmpty()) return;
        Runnable r = () -> {
            for (Object[] c : calls) {
                DashboardCell cell = (DashboardCell) c[1];
                ((MapListener) c[0]).updateText(cell);
                // Cleared after each listener, so with two listeners on one field the flag is
                // already false when the second one runs.
                cell.dirty = false;
            }
        };
        // On the main thread, delivery is synchronous and the views are updated before update
        // returns; from other threads it runs later, from the handler's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }
}
