/*
 * Tree node that wraps a byte array as a binary value. It reports an embedded-object token and the
 * BINARY type, serializes through the Base64 format from the serializer config, and renders text
 * with the default Base64 format. The factory maps null to null and every empty array to the one
 * shared EMPTY node.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * {@link NodeValue} that represents binary values.
 */
public class ByteArrayNode
    extends NodeValue
{
    public final static ByteArrayNode EMPTY = new ByteArrayNode(new byte[0]);

    public final byte[] bytes;

    public ByteArrayNode(byte[] data) {
        // Stores the caller's array itself, so later changes to that array show through this node.
        bytes = data;
    }

    public static ByteArrayNode of(byte[] d)
    {
        if (d == null) {
            return null;
        }
        int len = d.length;
        if (len == 0) { // let's share empty instances
            return EMPTY;
        }
        return new ByteArrayNode(d);
    }

    @Override
    public JsonToken2 asToken() {
        return JsonToken2.VALUE_EMBEDDED_OBJECT;
    }

    @Override
    public ValueType getNodeType() {
        return ValueType.BINARY;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof ByteArrayNode)) {
            return false;
        }
        // Compares contents, so two nodes over distinct arrays holding the same bytes are equal.
        return Arrays.equals(((ByteArrayNode) o).bytes, this.bytes);
    }

    @Override
    public int hashCode() {
        // Hashes only the length, which stays consistent with content equality; for example, [1,2]
        // and [3,4] both hash to 2.
        return (bytes == null) ? -1 : bytes.length;
    }
    
    @Override
    public final void serialize(TokenWriter g,
            SerializerContext provider) throws IOException, LocatedIOException
    {
    	// Uses the variant from the serializer config, not the default that asText and toString
    	// use.
    	Base64Format b64variant = provider.getConfig().getBase64Format();
        g.writeBinary(b64variant, bytes, 0, bytes.length);
    }

    @Override
    public String asText() {
        return Base64Formats.getDefault().encode(bytes, false);
    }

    @Override
    public String toString() {
        return Base64Formats.getDefault().encode(bytes, true);
    }    
}
