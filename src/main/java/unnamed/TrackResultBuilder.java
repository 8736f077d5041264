package unnamed;

/**
 * An accepted upload: the link to the uploaded track.
 */
public class TrackResultBuilder extends TrackUploadResult {
    public String url;

    @Override
    public int getType() {
        return 1;
    }
}
