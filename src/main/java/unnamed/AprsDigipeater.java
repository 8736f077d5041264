package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/** One hop of an APRS packet's path ("WIDE1-1", "TCPIP*"); a trailing '*' marks a hop already used. */
public class AprsDigipeater implements Serializable {
    public final String callsign;
    public final boolean used;

    public AprsDigipeater(String hop) {
        used = hop.endsWith("*");
        callsign = (used ? hop.substring(0, hop.length() - 1) : hop).toUpperCase();
    }

    /** The hops of a comma separated path; the first entry (the destination) only with includeFirst. */
    public static ArrayList<AprsDigipeater> parsePath(String path, boolean includeFirst) {
        ArrayList<AprsDigipeater> hops = new ArrayList<>();
        String[] parts = path.split(",");
        for (int i = includeFirst ? 0 : 1; i < parts.length; i++) {
            if (parts[i].length() > 0) hops.add(new AprsDigipeater(parts[i]));
        }
        return hops;
    }

    @Override
    public String toString() {
        return used ? callsign + "*" : callsign;
    }
}
