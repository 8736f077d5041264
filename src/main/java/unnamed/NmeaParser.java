package unnamed;

/**
 * Reads the marine NMEA sentences the external NMEA source shows on the dashboard: depth (DBS, DBT),
 * magnetic heading (HDM) and wind (VWR relative wind, MWV relative or true wind).
 */
public final class NmeaParser {

    /** A wind reading: angle in degrees (0-360, clockwise from the bow) and speed in knots. */
    public static class Sentence {
        public final float angle;
        public final float speed;

        public Sentence(float angle, float speed) {
            this.angle = angle;
            this.speed = speed;
        }
    }

    /** Wind relative to the vessel (apparent wind). */
    public static class RelativeWindSentence extends Sentence {
        public RelativeWindSentence(float angle, float speed) {
            super(angle, speed);
        }
    }

    /** True (theoretical) wind. */
    public static class TrueWindSentence extends Sentence {
        public TrueWindSentence(float angle, float speed) {
            super(angle, speed);
        }
    }

    private NmeaParser() {
    }

    /** The fields between the sentence id and the checksum. */
    private static String[] fields(String sentence) {
        int star = sentence.indexOf('*');
        return (star > 0 ? sentence.substring(0, star) : sentence).split(",", -1);
    }

    /**
     * Depth below surface from "$xxDBS,feet,f,metres,M,fathoms,F"; unit 0 feet, 1 metres, 2 fathoms.
     * NaN when the field is empty.
     */
    public static float parseDbs(String sentence, short unit) {
        return depth(sentence, unit);
    }

    /** Depth below transducer, same layout and units as parseDbs. */
    public static float parseDbt(String sentence, short unit) {
        return depth(sentence, unit);
    }

    private static float depth(String sentence, short unit) {
        String[] f = fields(sentence);
        int i = 1 + 2 * unit;
        return i < f.length && f[i].length() > 0 ? Float.parseFloat(f[i]) : Float.NaN;
    }

    /** Magnetic heading in degrees from "$xxHDM,degrees,M". */
    public static float parseHdm(String sentence) {
        String[] f = fields(sentence);
        return f.length > 1 && f[1].length() > 0 ? Float.parseFloat(f[1]) : Float.NaN;
    }

    /**
     * Relative wind from "$xxVWR,angle,L/R,knots,N,m/s,M,km/h,K"; an angle to port (L) is turned
     * into 360 - angle. Null when a field is missing.
     */
    public static Sentence parseVwr(String sentence) {
        try {
            String[] f = fields(sentence);
            float angle = Float.parseFloat(f[1]);
            if ("L".equals(f[2])) {
                angle = 360 - angle;
            }
            return new RelativeWindSentence(angle, Float.parseFloat(f[3]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Wind from "$xxMWV,angle,R/T,speed,unit,A": R relative, T true; the speed is returned in knots
     * (units N knots, M m/s, K km/h). Null when a field is missing or the status is not A (valid).
     */
    public static Sentence parseMwv(String sentence) {
        try {
            String[] f = fields(sentence);
            if (!"A".equals(f[5])) {
                return null;
            }
            float angle = Float.parseFloat(f[1]);
            float speed = Float.parseFloat(f[3]);
            if ("M".equals(f[4])) {
                speed = speed / 0.51444444f;
            } else if ("K".equals(f[4])) {
                speed = speed / 1.852f;
            }
            return "T".equals(f[2]) ? new TrueWindSentence(angle, speed) : new RelativeWindSentence(angle, speed);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
