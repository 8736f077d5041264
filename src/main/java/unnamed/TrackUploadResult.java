package unnamed;

/**
 * The route site's answer to a track upload: type 1 carries the track's link, type 6 the reason
 * of a refusal.
 */
public abstract class TrackUploadResult {

    public abstract int getType();
}
