/*
 * Maps the activity names "running", "hiking" and "bicycle" to integer codes read from a
 * semicolon-separated spec, and maps numeric type codes back to names. The spec constructor takes
 * the first entry as the default mode and gives it the passed code, then reads "name:code" pairs
 * from the later entries. modeName converts a code through the fixed toUrlMode table, so it never
 * consults the codes stored by setCode. The nested stats class holds track figures and renders
 * them as a localized multi-line summary using the application's unit settings.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.Serializable;
import java.util.Locale;

public class ActivityModes implements Serializable {
    public String label;
    public String mode;
    public String defaultMode;
    public String spec;
    public TrackStats stats;
    /**
     * A value of -1 means no code was assigned to that mode. modeCode also returns -1 for unknown
     * names, so callers cannot tell those two cases apart.
     */
    public int runningCode = -1;
    public int hikingCode = -1;
    public int bicycleCode = -1;

    public ActivityModes() {
    }

    /**
     * Switching on a null String throws NullPointerException, so mode must not be null. The same
     * holds for setCode.
     */
    public int modeCode(String mode) {
        switch (mode) {
            case "running":
                return runningCode;
            case "hiking":
                return hikingCode;
            case "bicycle":
                return bicycleCode;
            default:
                return -1;
        }
    }

    /**
     * For example, code 12 gives "&MOD=RNG" and so "running", while code 3 gives "" and falls back
     * to defaultMode. That fallback is null on an instance built with the no-argument constructor.
     */
    public String modeName(int code) {
        switch (toUrlMode(code)) {
            case "&MOD=HKG":
                return "hiking"; //NON-NLS
            case "&MOD=RNG":
                return "running"; //NON-NLS
            case "&MOD=BYC":
                return "bicycle"; //NON-NLS
            default:
                return defaultMode;
        }
    }

    /**
     * Names outside the three known modes are ignored without error. A repeated known name
     * overwrites the earlier code, so the last occurrence wins.
     */
    public final void setCode(String mode, int code) {
        switch (mode) {
            case "running":
                runningCode = code;
                break;
            case "hiking":
                hikingCode = code;
                break;
            case "bicycle":
                bicycleCode = code;
                break;
        }
    }

    /**
     * For example, the spec "hiking;running:12;bicycle:6" with pkgRef 5 gives defaultMode
     * "hiking", hikingCode 5, runningCode 12 and bicycleCode 6.
     */
    public ActivityModes(String strat, String lbl, int pkgRef) {
        label = lbl;
        spec = strat;
        String[] defSpec = strat.split(";");
        // The guard is needed because String.split drops trailing empty strings. A spec made only
        // of semicolons therefore yields an empty array, while an empty spec yields one empty
        // entry.
        if (defSpec.length > 0) {
            defaultMode = defSpec[0];
            setCode(defaultMode, pkgRef);
            for (int i = 1; i < defSpec.length; i++) {
                // Empty entries, as produced by doubled semicolons, are skipped.
                if (defSpec[i].length() > 0) {
                    String[] type = defSpec[i].split(":");
                    // Entries without exactly one colon are ignored. A pair whose code is not an
                    // integer is logged and skipped, and parsing continues with the next entry.
                    if (type.length == 2) {
                        try {
                            setCode(type[0], Integer.parseInt(type[1]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Several type codes share each mode. Any other code yields an empty string, which modeName
     * turns into the default mode.
     */
    static public String toUrlMode(int type) {
        switch (type) {
            case 5:
            case 7:
            case 13:
            case 28:
            case 10001:
                return "&MOD=HKG";
            case 6:
            case 8:
                return "&MOD=BYC";
            case 9:
            case 12:
                return "&MOD=RNG";
            default:
                return "";
        }
    }

    /**
     * Altitude figures are scaled by the altitude factor and speeds pass through the speed
     * converter only when formatted. The time fields are already formatted strings.
     */
    public static class TrackStats implements Serializable {
        public double accuClimb;
        public double accuDescent;
        public double startHeight;
        public double finishHeight;
        public double climbPerKm;
        public double descentPerKm;
        public double averageSpeed;
        public double maxSpeed;
        public double climbRate;
        public double descentRate;
        public double climbSpeed;
        public double descentSpeed;
        public double plainSpeed;
        public String movementTime;
        public String stopTime;
        public String plainTime;
        public String climbTime;
        public String descentTime;

        public String formatSummary() {
            // Builds 18 lines, each made of a localized label, a value and a unit. Climb and
            // descent rates carry a literal percent sign, and the time strings are printed as-is
            // with an empty unit. Per-km climb and descent use the altitude unit label. Times
            // appear in the order movement, stop, descent, plain, climb, which is not the field
            // order. The decimal separator follows the device's default locale.
            return String.format(Locale.getDefault(), "%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %s %s\n%s: %s %s\n%s: %s %s\n%s: %s %s\n%s: %s %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n", //NON-NLS
                    Aplicacion.instance.getString(R.string.accuclimb),
                    accuClimb * Aplicacion.instance.settings.altitudeFactor,
                    Aplicacion.instance.settings.altitudeUnitLabel,
                    Aplicacion.instance.getString(R.string.accudescent),
                    accuDescent * Aplicacion.instance.settings.altitudeFactor,
                    Aplicacion.instance.settings.altitudeUnitLabel,
                    Aplicacion.instance.getString(R.string.startheight),
                    startHeight * Aplicacion.instance.settings.altitudeFactor,
                    Aplicacion.instance.settings.altitudeUnitLabel,
                    Aplicacion.instance.getString(R.string.finishheight),
                    finishHeight * Aplicacion.instance.settings.altitudeFactor,
                    Aplicacion.instance.settings.altitudeUnitLabel,
                    Aplicacion.instance.getString(R.string.climbpkm),
                    climbPerKm * Aplicacion.instance.settings.altitudeFactor,
                    Aplicacion.instance.settings.altitudeUnitLabel,
                    Aplicacion.instance.getString(R.string.descentpkm),
                    descentPerKm * Aplicacion.instance.settings.altitudeFactor,
                    Aplicacion.instance.settings.altitudeUnitLabel,
                    Aplicacion.instance.getString(R.string.climbrate),
                    climbRate, "%",
                    Aplicacion.instance.getString(R.string.descentrate),
                    descentRate, "%",
                    Aplicacion.instance.getString(R.string.averagespeed),
                    Aplicacion.instance.settings.speedConverter.convert(averageSpeed),
                    Aplicacion.instance.settings.speedUnitLabel,
                    Aplicacion.instance.getString(R.string.maxspeed),
                    Aplicacion.instance.settings.speedConverter.convert(maxSpeed),
                    Aplicacion.instance.settings.speedUnitLabel,
                    Aplicacion.instance.getString(R.string.movementtime),
                    movementTime, "",
                    Aplicacion.instance.getString(R.string.stoptime),
                    stopTime, "",
                    Aplicacion.instance.getString(R.string.descenttime),
                    descentTime, "",
                    Aplicacion.instance.getString(R.string.plaintime),
                    plainTime, "",
                    Aplicacion.instance.getString(R.string.climbtime),
                    climbTime, "",
                    Aplicacion.instance.getString(R.string.climbspeed),
                    Aplicacion.instance.settings.speedConverter.convert(climbSpeed),
                    Aplicacion.instance.settings.speedUnitLabel,
                    Aplicacion.instance.getString(R.string.plainspeed),
                    Aplicacion.instance.settings.speedConverter.convert(plainSpeed),
                    Aplicacion.instance.settings.speedUnitLabel,
                    Aplicacion.instance.getString(R.string.descentspeed),
                    Aplicacion.instance.settings.speedConverter.convert(descentSpeed),
                    Aplicacion.instance.settings.speedUnitLabel);
        }

    }
}
