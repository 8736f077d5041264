package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferSerializer extends pf3<ByteBuffer>
{
    public ByteBufferSerializer() {
        super(ByteBuffer.class);
    }

    @Override
    public void serialize(ByteBuffer value, ft1 gen, ga3 provider)
            throws IOException
    {
        // Writes bytes 0 to limit of the buffer, regardless of the current position.
        if (value.hasArray()) {
            // common case first: simple wrapper on top of `byte[]`
            gen.T(value.array(), value.arrayOffset(), value.limit());
            return;
        }
        // return contents between [0, limit[
        ByteBuffer curr = value.asReadOnlyBuffer();
        if (curr.position() > 0) {
            curr.rewind();
        }
        // implemented as `InputStream`, so:
        InputStream in = new cg0(curr);
        // After the rewind, remaining equals limit.
        gen.I(in, curr.remaining());
        in.close();
    }

    @Override
    public void acceptJsonFormatVisitor(dt1 v, vr1 typeHint)
            throws st1 {
        v.h(typeHint);
    }
}
