package unnamed;

/** Receives the progress messages (ProgressEvent) of the start-up and map scans. */
public interface ProgressCallback {
    void onProgress(ProgressEvent event);
}
