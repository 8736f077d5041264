package unnamed;

import android.util.SparseArray;

/**
 * Splits a BLE advertisement (scan record) into its AD structures: manufacturer specific data by
 * company id and 16-bit service data by service UUID.
 */
public class ManufacturerDataParser {

    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();
    private final SparseArray<byte[]> serviceData = new SparseArray<>();

    /** The parsed record (a truncated structure ends it), or null when there is no record. */
    public static ManufacturerDataParser parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ManufacturerDataParser p = new ManufacturerDataParser();
        int i = 0;
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0) {
                break;
            }
            if (i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0xFF && len >= 3) {
                int company = (scanRecord[i + 2] & 0xFF) | (scanRecord[i + 3] & 0xFF) << 8;
                p.manufacturerData.put(company, copy(scanRecord, i + 4, len - 3));
            } else if (type == 0x16 && len >= 3) {
                int uuid = (scanRecord[i + 2] & 0xFF) | (scanRecord[i + 3] & 0xFF) << 8;
                p.serviceData.put(uuid, copy(scanRecord, i + 4, len - 3));
            }
            i += len + 1;
        }
        return p;
    }

    private static byte[] copy(byte[] src, int from, int n) {
        byte[] out = new byte[n];
        System.arraycopy(src, from, out, 0, n);
        return out;
    }

    /** Manufacturer data by company id (the two id bytes removed). */
    public SparseArray<byte[]> getManufacturerData() {
        return manufacturerData;
    }

    /** Service data by 16-bit service UUID (the two UUID bytes removed). */
    public SparseArray<byte[]> getServiceData() {
        return serviceData;
    }
}
