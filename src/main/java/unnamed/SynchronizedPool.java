package unnamed;

import android.support.v4.util.Pools.SimplePool;

/**
 * Pool that synchronizes access to the underlying {@link SimplePool}.
 *
 * @param <T> The type of element this pool pools.
 */
public class SynchronizedPool<T> extends SimplePool<T> {

    /**
     * The lock Object used to synchronize access to the pool
     */
    public final Object lock = new Object();

    /**
     * Creates a new SynchronizedPool with the given <tt>size</tt>.
     *
     * @param size The size of the pool.
     */
    public SynchronizedPool(int size) {
        super(size);
    }

    @Override
    public boolean release(T element) {
        // acquire and release hold the same lock, so SimplePool's state is touched by one thread
        // at a time through them.
        synchronized (lock) {
            return super.release(element);
        }
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
