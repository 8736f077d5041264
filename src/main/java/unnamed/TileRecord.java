/*
 * Mutable holder for one tile: its x, y and zoom, layer, id, timestamp, flags, checksum, name and
 * payload bytes. Setters and getters only assign or return fields with no checks, so any value is
 * accepted.
 */
package unnamed;

public class TileRecord {

    public long id;
    public int x;
    public int y;
    public int z;
    public long timestamp;
    public int flags;
    public int checksum;
    public String name;
    public byte[] tile_data;
    public int layer;

    public int getZoom() {
        return z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLayer() {
        return layer;
    }

    public void setName(String name){
        this.name = name;
    }
    /**
     * Keeps the caller's array itself, so later changes to it show here.
     */
    public void setPayload(byte[] tile_data){
        this.tile_data = tile_data;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setZoom(int z) {
        this.z = z;
    }

    public void setTileX(int x) {
        this.x = x;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public void setId(long id){
       this.id = id;
    }
    public void setFlags(int flags){
        this.flags = flags;
    }

    public void setLayer(int layer){
        this.layer = layer;
    }

    public void setTileY(int y) {
        this.y = y;
    }
}
