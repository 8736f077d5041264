package unnamed;

/**
 * A position report: '!' and '=' without timestamp, '/' and '@' with one (7 characters, the time
 * of receipt is kept instead), '`' and '\'' Mic-E (latitude in the destination call, longitude,
 * speed, course and symbol in the body). A '$' raw GPS sentence gives no position.
 */
public class PositionPacketBody extends BinaryEntity {
    public final Position position;

    public PositionPacketBody(byte[] body, String dest) {
        super(body);
        switch (getTypeChar()) {
            case '!':
            case '=':
                position = readPosition(1);
                break;
            case '/':
            case '@':
                position = readPosition(8);
                break;
            case '`':
            case '\'':
                position = readMicE(dest);
                break;
            default:
                position = null;
        }
    }

    public Position getPosition() {
        return position;
    }

    /** Mic-E: latitude digits and the N/S, +100 and W/E flags from the six destination characters. */
    private Position readMicE(String dest) {
        String d = dest.indexOf('-') > 0 ? dest.substring(0, dest.indexOf('-')) : dest;
        if (d.length() < 6 || rawBytes.length < 9) throw new IllegalArgumentException("short Mic-E packet");
        int[] digit = new int[6];
        for (int i = 0; i < 6; i++) {
            char c = d.charAt(i);
            if (c >= '0' && c <= '9') digit[i] = c - '0';
            else if (c >= 'A' && c <= 'J') digit[i] = c - 'A';
            else if (c >= 'P' && c <= 'Y') digit[i] = c - 'P';
            else if (c != 'K' && c != 'L' && c != 'Z') throw new IllegalArgumentException("bad Mic-E destination " + dest);
        }
        double lat = digit[0] * 10 + digit[1] + (digit[2] * 10 + digit[3] + (digit[4] * 10 + digit[5]) / 100.0) / 60;
        if (d.charAt(3) < 'P') lat = -lat;
        int deg = (rawBytes[1] & 0xff) - 28 + (d.charAt(4) >= 'P' ? 100 : 0);
        if (deg >= 180 && deg <= 189) deg -= 80;
        else if (deg >= 190 && deg <= 199) deg -= 190;
        int min = (rawBytes[2] & 0xff) - 28;
        if (min >= 60) min -= 60;
        double lon = deg + (min + ((rawBytes[3] & 0xff) - 28) / 100.0) / 60;
        if (d.charAt(5) >= 'P') lon = -lon;
        int dc = (rawBytes[5] & 0xff) - 28;
        int knots = ((rawBytes[4] & 0xff) - 28) * 10 + dc / 10;
        if (knots >= 800) knots -= 800;
        int course = (dc % 10) * 100 + (rawBytes[6] & 0xff) - 28;
        if (course >= 400) course -= 400;
        Position p = new Position(lat, lon, (char) rawBytes[8], (char) rawBytes[7]);
        p.speed = knots * 0.514444f;
        namedEntity = new CourseEntity(course, knots);
        comment = text(9, rawBytes.length).trim();
        return p;
    }
}
