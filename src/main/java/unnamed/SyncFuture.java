/*
 * Computes a value at most once and hands it to every get() caller. All coordination rests on the
 * state reference: it moves from null to STARTED and then to DONE or a wrapped failure, or to
 * CANCELLED either before starting or by interrupting the running thread. The latch releases
 * waiting callers once the outcome is fixed. The volatile result field makes the computed value
 * visible to those waiters.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

// The first caller of get() runs compute() on its own thread; later callers wait for that result.
public abstract class SyncFuture<X> implements Future<X> {
    /**
     * Null means not yet started. The marker instances are compared by identity; any other
     * ExecutionException held here is a recorded failure.
     */
    public final AtomicReference<ExecutionException> state = new AtomicReference<ExecutionException>(null);
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile Thread runner;
    public volatile X result;
    public static final ExecutionException STARTED     = new StateMarker("started");
    public static final ExecutionException CANCELLED   = new StateMarker("cancelled");
    public static final ExecutionException DONE        = new StateMarker("done");
    
    public static class StateMarker extends ExecutionException {
        /**
         * Returning null skips stack capture, so the shared markers are cheap to create and carry
         * no misleading trace.
         */
        public synchronized Throwable fillInStackTrace() {
            return null;
        }

        public StateMarker(String msg) {
            super(msg, null);
        }

        public String toString() {
            return "[state marker "+getMessage()+"]";
        }
    }

    public final void run() throws ExecutionException, InterruptedException {
        this.runner = Thread.currentThread();
        try {
            result = compute();
            // The swap only happens from STARTED, so if cancel already set CANCELLED, that outcome
            // stays and callers get a CancellationException even though a result was stored.
            state.compareAndSet(STARTED, DONE);
        } catch (RuntimeException e) {
            state.compareAndSet(STARTED, new ExecutionException(e));
        } catch (ExecutionException e) {
            state.compareAndSet(STARTED, e);
        } catch (InterruptedException e) {
            state.compareAndSet(STARTED, new ExecutionException(e));
            throw e;
        } finally {
            this.runner = null;
            // Runs even when compute() throws InterruptedException, which is recorded and rethrown, so
            // waiting callers still wake.
            latch.countDown();
        }
    }

    public final void throwIfFailed() throws ExecutionException {
        final ExecutionException state = this.state.get();
        // Cancellation is reported as such; other markers are not failures, so only a wrapped exception is rethrown.
        if (state == CANCELLED) {
            throw new CancellationException();
        }
        if (state != null && !(state instanceof StateMarker)) {
            throw state;
        }
    }
    public boolean cancel(boolean mayInterruptIfRunning) {
        ExecutionException state = this.state.get();
        if (state == CANCELLED) { 
            return true;
        }
        // Failure states are neither CANCELLED nor DONE, so a failed computation still reaches the
        // swaps below, which then fail and return false.
        if (this.state.get() == DONE) { 
            return false;
        }
        if (mayInterruptIfRunning) {
            Thread runner = this.runner;
            // Here the latch is not counted down; the interrupted run() does that in its finally
            // block.
            if (runner != null && this.state.compareAndSet(STARTED, CANCELLED)) {
                runner.interrupt();
                return true;
            }
        }
        // The computation has not started, so no run() will ever release waiters; counting down
        // here lets blocked get() calls wake and see the cancellation.
        if (this.state.compareAndSet(null, CANCELLED)) {
            latch.countDown();
            return true;
        }
        // Reached when the task is running and interruption was not allowed, or when the state
        // changed concurrently.
        return false;
    }

    public X get() throws InterruptedException, ExecutionException {
        // Only the caller whose swap from null succeeds runs compute(), on its own thread. A get()
        // after an early cancel finds the latch already open and throws CancellationException.
        if (state.compareAndSet(null, STARTED)) {
            run();
        } else {
            latch.await();
        }
        throwIfFailed();
        return result;
    }

    public boolean isDone() {
        ExecutionException e = state.get();
        // True for DONE, CANCELLED or a recorded failure; false while not started or running.
        return e != null && e != STARTED;
    }

    public X get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout bounds only the wait of later callers. The caller that wins the swap runs
        // compute() with no time limit.
        if (state.compareAndSet(null, STARTED)) {
            run();
        } else {
            if (!latch.await(timeout, unit)) {
                throw new TimeoutException();
            }
        }
        throwIfFailed();
        return result;
    }

    public boolean isCancelled() {
        return state.get() == CANCELLED;
    }
    
    public abstract X compute() throws ExecutionException, InterruptedException;
}
