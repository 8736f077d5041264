package unnamed;

import java.nio.ByteBuffer;

/**
 * Float arrays to and from the bytes of a BLOB column (4 bytes a value, big-endian).
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static byte[] toBytes(float[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (float v : values) buffer.putFloat(v);
        return buffer.array();
    }

    public static float[] toFloats(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        float[] values = new float[bytes.length / 4];
        for (int i = 0; i < values.length; i++) values[i] = buffer.getFloat();
        return values;
    }
}
