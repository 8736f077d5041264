/*
 * Keeps a running average of positive samples inside a time window. The samples sit in a singly
 * linked list from head (oldest) to tail, with a running total and count. The window starts at the
 * current time minus startTime, so startTime works as the window length in milliseconds. Removal
 * only checks head, so samples must be added in non-decreasing time order.
 */
package unnamed;

public class SlidingAverage {
    public Sample head, tail;
    public double total, average;
    public int count;
    public long startTime;

    /**
     * e.g. startTime 10000 at time 50000 starts the window at 40000: a sample at 39000 is skipped,
     * and samples 3 at 41000 and 5 at 45000 average to 4.
     */
    public void add(long time, double value) {
        long startWindow = System.currentTimeMillis() - startTime;
        if (time >= startWindow)
            if (value > 0) {
                total += value;
                count++;
                Sample node = new Sample();
                node.value = value;
                node.time = time;
                if (tail == null)
                    head = tail = node;
                else {
                    tail.next = node;
                    tail = node;
                }
            }
        // Runs even when the sample is skipped, so old samples still expire.
        removeOlderThan(startWindow);
        if (count > 0)
            average = total / (double)count;
        else
            average = 0;

    }

    // drops samples taken before the given time
    public final void removeOlderThan(long startWindow) {
        while (head != null && head.time < startWindow) {
            count--;
            total -= head.value;
            head = head.next;
            if (head == null)
                tail = null;
        }
    }

    /**
     * Does not recompute average; getAverage keeps the value from the last add.
     */
    public void restart(long startTime) {
        this.startTime = startTime;
        removeOlderThan(System.currentTimeMillis() - startTime);
    }

    public double getAverage() {
        return average;
    }

    public class Sample {
        public long time;
        public double value;
        public Sample next;
    }
}
