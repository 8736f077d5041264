package unnamed;

/**
 * A reply of the trip service: its type (the step it answers), success, the trip id, the error
 * messages and the url of an uploaded picture.
 */
public class SimpleResponse implements Counter {
    public int type;
    public boolean success;
    public long tripId;
    public String errors;
    public String url;

    @Override
    public int getCount() {
        return type;
    }
}
