/*
 * Writes a UUID either as 16 raw big-endian bytes or as the 36-character lowercase hex text with
 * dashes. Binary is chosen when the generator reports binary support and isn't a yn3. Static
 * helpers pack ints into bytes or hex characters, and isEmpty treats the UUID with both halves
 * zero as empty.
 */
package unnamed;

import java.io.IOException;
import java.util.UUID;

public class UuidSerializer
    extends pf3<UUID>
{
    public final static char[] hexDigits = "0123456789abcdef".toCharArray();
    
    public UuidSerializer() {
        super(UUID.class);
    }

    @Override
    public boolean isEmpty(ga3 provider, UUID value) {
        return (value.getLeastSignificantBits() == 0L) && (value.getMostSignificantBits() == 0L);
    }
    
    @Override
    public void serialize(UUID value, ft1 g, ga3 provider)
        throws IOException
    {
        // generators that can write binary natively get the raw 16 bytes
        if (g.g() && !(g instanceof yn3)) {
            final byte[] data = toBytes(value);
            g.Q(data);
            return;
        }
        // otherwise the canonical 36-char text form
        final char[] ch = new char[36];
        final long msb = value.getMostSignificantBits();
        final long lsb = value.getLeastSignificantBits();
        // Text layout is 8-4-4-4-12, with dashes at 8, 13, 18 and 23. The final twelve digits join
        // the low 16 bits of lsb >>> 32 at 24 with the low int of lsb at 28.
        writeHexInt((int) (msb >> 32), ch, 0);
        ch[8] = '-';
        // The int cast keeps msb's low 32 bits; its high 16 bits form the second group and its low
        // 16 bits the third.
        int i = (int) msb;
        writeHexShort(i >>> 16, ch, 9);
        ch[13] = '-';
        writeHexShort(i, ch, 14);
        ch[18] = '-';
        i = (int) (lsb >>> 48);
        writeHexShort(i, ch, 19);
        ch[23] = '-';
        i = (int) (lsb >>> 32);
        writeHexShort(i, ch, 24);
        writeHexInt((int) lsb, ch, 28);
        g.Q0(ch, 0, 36);
    }

    
    public static final void writeIntBigEndian(int i, byte[] buffer, int offset)
    {
        buffer[offset] = (byte) (i >> 24);
        buffer[++offset] = (byte) (i >> 16);
        buffer[++offset] = (byte) (i >> 8);
        buffer[++offset] = (byte) i;
    }
    
    public static void writeHexInt(int i, char[] dst, int offset) {
        // The arithmetic shift may sign-extend, but writeHexShort masks each nibble, so only the
        // upper 16 bits appear.
        writeHexShort(i >> 16, dst, offset);
        writeHexShort(i, dst, offset + 4);
    }

    public static void writeHexShort(int i, char[] dst, int offset) {
        // Only the low 16 bits are read, most significant nibble first. For example, 0x1a2b writes
        // "1a2b".
        dst[offset] = hexDigits[0xf & (i >> 12)];
        dst[++offset] = hexDigits[0xf & (i >> 8)];
        dst[++offset] = hexDigits[0xf & (i >> 4)];
        dst[++offset] = hexDigits[0xf & i];
    }

    public final static byte[] toBytes(UUID uuid)
    {
        final byte[] buffer = new byte[16];
        final long hi = uuid.getMostSignificantBits();
        final long lo = uuid.getLeastSignificantBits();
        // Most significant byte first, matching the digit order of the text form.
        writeIntBigEndian((int) (hi >> 32), buffer, 0);
        writeIntBigEndian((int) hi, buffer, 4);
        writeIntBigEndian((int) (lo >> 32), buffer, 8);
        writeIntBigEndian((int) lo, buffer, 12);
        return buffer;
    }
}
