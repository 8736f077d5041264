package unnamed;

/** An item report: ')', a name of 3 to 9 characters ended by '!' live or '_' killed, the position. */
public class ItemPacketBody extends ObjectPacketBody {

    public ItemPacketBody(byte[] body) {
        super(body, nameEnd(body), nameEnd(body) + 1);
    }

    private static int nameEnd(byte[] body) {
        for (int i = 4; i < Math.min(body.length, 11); i++) {
            if (body[i] == '!' || body[i] == '_') return i;
        }
        throw new IllegalArgumentException("item name without end");
    }
}
