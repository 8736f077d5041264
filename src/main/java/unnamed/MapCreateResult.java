package unnamed;

/**
 * A reply of the map service: success, the mapId on success or the message on failure.
 */
public class MapCreateResult implements ServerResponse {
    public int type;
    public boolean success;
    public String mapId;
    public String message;

    @Override
    public int getType() {
        return type;
    }
}
