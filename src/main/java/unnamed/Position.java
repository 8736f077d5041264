package unnamed;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/** A position reported in an APRS packet, with the station's map symbol and its speed. */
public class Position implements Serializable {
    public final double latitude;
    public final double longitude;
    /** The symbol table: '/' primary, '\\' alternate, else an overlay character on the alternate table. */
    public final char symbolTable;
    public final char symbolCode;
    /** Speed in m/s, 0 when the packet gives none. */
    public float speed;
    /** When the packet was received. */
    public final Date time = new Date();

    public Position(double latitude, double longitude, char symbolTable, char symbolCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.symbolTable = symbolTable;
        this.symbolCode = symbolCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public char getSymbolTable() {
        return symbolTable;
    }

    public char getSymbolCode() {
        return symbolCode;
    }

    public float getSpeed() {
        return speed;
    }

    public Date getTime() {
        return time;
    }

    /**
     * A coordinate as APRS writes it: "DDMM.mmN" for a latitude, "DDDMM.mmE" for a longitude;
     * ambiguity blanks that many digits from the right (4903.5 N for 1).
     */
    public static String format(double value, boolean latitude, int ambiguity) {
        long hundredths = Math.round(Math.abs(value) * 6000);
        char[] c = String.format(Locale.US, latitude ? "%02d%02d.%02d" : "%03d%02d.%02d",
                hundredths / 6000, hundredths / 100 % 60, hundredths % 100).toCharArray();
        for (int i = c.length - 1, n = ambiguity; i >= 0 && n > 0; i--) {
            if (c[i] != '.') {
                c[i] = ' ';
                n--;
            }
        }
        return new String(c) + (latitude ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E'));
    }
}
