package unnamed;

/**
 * Told when a RecordedTrack changes (a point added, a name or type set).
 */
public interface TrackListener {
    void onTrackChanged(RecordedTrack track);
}
