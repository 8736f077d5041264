package unnamed;

/**
 * An object report: ';', the name (9 characters), '*' live or '_' killed, a 7-character
 * timestamp and the position.
 */
public class ObjectPacketBody extends BinaryEntity {
    public final String objectName;
    public final boolean live;
    public final Position position;

    public ObjectPacketBody(byte[] body) {
        this(body, 10, 18);
    }

    /** The name runs from 1 to nameEnd, whose character tells live ('*', '!') from killed ('_'). */
    protected ObjectPacketBody(byte[] body, int nameEnd, int positionStart) {
        super(body);
        objectName = text(1, nameEnd).trim();
        char state = (char) body[nameEnd];
        if (state != '*' && state != '!' && state != '_')
            throw new IllegalArgumentException("bad object state " + state);
        live = state != '_';
        position = readPosition(positionStart);
    }

    public Position getPosition() {
        return position;
    }

    public boolean isLive() {
        return live;
    }

    @Override
    public String getName() {
        return (objectName + " " + comment).trim();
    }
}
