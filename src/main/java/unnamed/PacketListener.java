/*
 * Callback that receives a Packet together with its PacketMeta.
 */
package unnamed;

public interface PacketListener {
    void onPacket(Packet pp, PacketMeta meta);
}
