package unnamed;

/**
 * Checksums of the frames read from external devices: NMEA sentences ("*hh" XOR of the characters
 * between '$' or '!' and '*') and the binary heart-rate monitor frames (CRC-8, reflected polynomial
 * 0x8C, over the payload; byte 2 holds the payload length, the payload starts at byte 3 and the
 * checksum follows it).
 */
public final class NmeaValidator {

    private NmeaValidator() {
    }

    /** True when the sentence carries a "*hh" checksum that matches its characters. */
    public static boolean isValid(String sentence) {
        if (sentence == null) {
            return false;
        }
        int star = sentence.lastIndexOf('*');
        if (sentence.length() < 2 || star < 1 || star + 3 > sentence.length()) {
            return false;
        }
        char first = sentence.charAt(0);
        int start = first == '$' || first == '!' ? 1 : 0;
        int sum = 0;
        for (int i = start; i < star; i++) {
            sum ^= sentence.charAt(i);
        }
        try {
            return sum == Integer.parseInt(sentence.substring(star + 1, star + 3), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True when the heart-rate frame's CRC-8 matches its payload. */
    public static boolean isValid(byte[] frame) {
        if (frame.length < 5) {
            return false;
        }
        int end = 3 + (0xFF & frame[2]);
        if (end >= frame.length) {
            return false;
        }
        int crc = 0;
        for (int k = 3; k < end; k++) {
            crc = (crc ^ frame[k]) & 0xFF;
            for (int m = 0; m < 8; m++) {
                crc = (crc & 1) == 0 ? crc >> 1 : 0x8C ^ (crc >> 1);
            }
        }
        return (byte) crc == frame[end];
    }
}
