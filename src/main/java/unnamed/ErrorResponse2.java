package unnamed;

/**
 * A refused upload: the site's reason.
 */
public class ErrorResponse2 extends TrackUploadResult {
    public String reason;

    @Override
    public int getType() {
        return 6;
    }
}
