package unnamed;

public class GridRefFormatter {

    /**
     * Format a grid reference from zone, easting and northing,
     * dropping the given number of trailing digits.
     */
    public static String formatGridReference(int zoneNumber, char zoneLetter, double latitude, double easting,
                                             double northing, int precision) {
        String gridReference = "";
        String e100k;
        String n100k;
        int[] l = new int[3];
        int colOffset = 0;
        boolean northSet;
        double northernOffset;
        int ni;

        // Zones cycle through six sets, and a multiple of 6 maps to set 6: zone 30 gives set 6,
        // column offset 18 and the northern offset, while zone 31 gives set 1 and offset 0.
        long set = zoneNumber % 6;
        if (set == 0)
            set = 6;
        switch ((int) set) {
            case 1:
            case 4:
                colOffset = 0;
                break;
            case 2:
            case 5:
                colOffset = 9;
                break;
            case 3:
            case 6:
                colOffset = 18;
                break;
        }

        northSet = set % 2 == 0;

        northernOffset = northSet ? 1.5 * 10e5 : 0.0;

        double tNorthing = northing == 10000000 ? northing - 1 : northing;

        // keep northing within 0 - 2000000
        while (tNorthing >= 2000000)
            tNorthing -= 2000000;

        tNorthing -= northernOffset;
        if (tNorthing < 0)
            tNorthing += 2000000;

        double tEasting = easting;
        if (zoneLetter == 'V' && zoneNumber == 31 && easting == 500000)
            tEasting = easting - 1; // Subtract 1 meter to get SV instead of SW.

        l[2] = (int) (tNorthing / 100000);
        if (l[2] > 7)
            l[2]++;
        if (l[2] > 13)
            l[2]++;

        ni = (int) (tEasting / 100000);
        l[1] = (ni - 1) + colOffset;
        if (colOffset == 9 && l[1] > 13) {
            l[1] = l[1] + 1;
        }

        e100k = String.valueOf((int) easting);
        n100k = String.valueOf((int) northing);

        // Keeps the last five digits and drops precision trailing ones, e.g. easting 432100 with
        // precision 2 gives 321; a value under five digits throws, so the result is empty.
        try {
            gridReference = String.valueOf(zoneNumber) + zoneLetter + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(l[1])
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(l[2])
                    + e100k.substring(e100k.length() - 5, e100k.length() - precision) + " "
                    + n100k.substring(n100k.length() - 5, n100k.length() - precision);
        } catch (Exception e) {
            return "";
        }
        return gridReference;
    }
}
