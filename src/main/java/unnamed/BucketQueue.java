/*
 * Sorts track points into 11 bucket levels, each holding one list per slot of a store taken from
 * the config's future. The constructor waits on that future, configures the store with the options
 * and zoom, builds the levels and sets the store scale. Callers pick a level with selectBucket
 * before adding points with add2, and report completion through notifyDone.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BucketQueue {

    public final QueueConfig config;
    public final BucketStore store;
    public final DoneCallback callback;
    public final List<Candidate> items;

    public final List<List<List<TrackPoint>>> buckets;
    public List<List<TrackPoint>> currentBucket;

    public BucketQueue(
            QueueConfig config,
            DoneCallback callback) throws InterruptedException, ExecutionException {
        this.config = config;
        this.items = new LinkedList<>();
        this.callback = callback;

        // Blocks until the store is available; an interruption or a failed future propagates out
        // of the constructor.
        store = config.storeFuture.get();
        store.configure(config.options, config.settings.zoom);
        // Must run after the store is assigned, because the number of lists per level comes from
        // store.size().
        buckets = createBuckets();
        setZoomScale(config.settings.zoom);
    }

    /** Creates 11 bucket levels, each holding one list per store slot. */
    public final List<List<List<TrackPoint>>> createBuckets() {
        List<List<List<TrackPoint>>> buckets = new ArrayList<>(11);
        final int size = store.size();
        byte i = (byte) 10; // i keeps the current bucket index
        while (i >= 0) {
            List<List<TrackPoint>> bucketItems = new ArrayList<>(size);
            for (int k = size-1; k >= 0; k--) {
                bucketItems.add(new ArrayList<>(0));
            }
            buckets.add(bucketItems);
            i--;
        }
        return buckets;
    }

    public final void setZoomScale(byte zoomLevel) {
        // Scale grows by a factor of 1.5 for each zoom step above 12 and is 1 at or below it; zoom
        // 14 gives 1.5^2 = 2.25.
        int tempZoom = Math.max(zoomLevel - 12, 0);
        float outscale = (float) Math.pow(1.5, tempZoom);
        store.setScale(outscale, this.config.settings.zoom);
    }

    public void add2(int pos, TrackPoint output) {
        // pos indexes a store slot; currentBucket stays null until selectBucket has run, so that
        // call must come first.
        currentBucket.get(pos).add(output);
    }

    public void notifyDone() {
        callback.onDone();
    }

    /**
     * Out-of-range levels are clamped, so -3 selects level 0 and 15 selects level 10.
     */
    public void selectBucket(byte bucket) {
        if (bucket < 0) {
            bucket = 0;
        } else if (bucket >= 11) {
            bucket = 10;
        }
        this.currentBucket = this.buckets.get(bucket);
    }

}
