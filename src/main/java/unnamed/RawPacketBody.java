/*
 * Binary entity body that passes the given raw bytes straight to BinaryEntity.
 */
package unnamed;

public class RawPacketBody extends BinaryEntity
{
    public RawPacketBody(byte[] valueBytes)
    {
        super(valueBytes);
    }
}
