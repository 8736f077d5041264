/*
 * Runs tasks on a background HandlerThread that is created on demand and shuts itself down after
 * staying idle. execute starts the thread if needed and posts a run message (what 1). After each
 * task, runAndScheduleQuit posts a delayed quit message (what 0), and quitIfIdle stops the thread
 * only when no run message is queued. callAsync and callWithTimeout build on execute: the first
 * delivers the result through a callback on the caller's Handler, the second blocks until a
 * deadline. The thread and handler fields are guarded by lock.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class HandlerExecutor {
    public interface ResultCallback2<T> {
        public void onResult(T result);
    }

    
    /**
     * Guards handlerThread, handler and startCount across calling threads and the worker.
     */
    public final Object lock = new Object();
    public HandlerThread handlerThread;
    public Handler.Callback callback;
    public final String threadName;
    public final  int threadPriority;
    public final  int idleDelay;
    /**
     * Counts how many times a worker thread has been started.
     */
    public int startCount;

    public Handler handler;

    public HandlerExecutor(String threadName, int priority, int idleDelay) {
        this.callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what 0 is the idle-quit check; what 1 carries a Runnable to run.
                switch (msg.what) {
                    case 0:
                        quitIfIdle();
                        break;

                    case 1:
                        runAndScheduleQuit((Runnable) msg.obj);
                        break;
                }

                return true;
            }
        };

        this.threadName = threadName;
        this.threadPriority = priority;
        this.idleDelay = idleDelay;
        this.startCount = 0;
    }

    public void quitIfIdle() {
        synchronized (lock) {
            // A run message queued after this quit message was posted keeps the thread alive; that
            // task will post a new quit message when it finishes.
            if (handler.hasMessages(1)) {
                // Further work has been scheduled
                return;
            }

            // no queued work
            handlerThread.quit();
            // Clearing both fields lets the next execute start a fresh thread.
            handlerThread = null;
            handler = null;
        }
    }

    public void runAndScheduleQuit(Runnable action) {
        // The task runs outside the lock, so callers of execute are not blocked while it works.
        action.run();
        synchronized (lock) {
            // Only one pending quit is kept, so the idle delay counts from the most recent
            // finished task. With idleDelay 1000 ms, tasks finishing at 0 and 600 ms make the quit
            // check run at 1600 ms.
            handler.removeMessages(0);// Clear existing handlers in case of quick consecutive calls
            handler.sendMessageDelayed(handler.obtainMessage(0), idleDelay);
        }
    }

    public final void execute(Runnable action) {
        synchronized (lock) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread(threadName, threadPriority);
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper(), callback);
                startCount++;
            }
            // Dropping the pending quit before queueing keeps the quit check from running ahead of
            // this task.
            handler.removeMessages(0);// Clear existing handlers to put new one last
            handler.sendMessage(handler.obtainMessage(1 /* run+schedule-quit */, action));
        }
    }


    public <T> void callAsync(final Callable<T> callable, final ResultCallback2<T> callback) {

        // new Handler() binds to the calling thread's Looper, so callAsync needs a thread that has
        // one, and the callback runs there.
        final Handler callbackHandler = new Handler();

        execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    // An exception from the callable is swallowed, and the callback then receives
                    // null.
                    result = callable.call();
                } catch (Exception e) {
                }

                final T finalResult = result;

                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(finalResult);
                    }
                });
            }
        });
    }


    public <T> T callWithTimeout(final Callable<T> callable, int timeout) throws InterruptedException {
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicBoolean pending = new AtomicBoolean(true);
        execute(new Runnable() {
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception ignored) {
                }
                // pending is cleared and the waiter is signalled under the same lock the waiter
                // holds while it checks pending, so the signal cannot be lost.
                lock.lock();

                try {
                    pending.set(false);
                    condition.signal();
                } finally {
                    lock.unlock();
                }
            }
        });

        lock.lock();
        try {
            // If the task finished before waiting began, the result is returned at once.
            if (pending.get()) {
                long delay = TimeUnit.MILLISECONDS.toNanos(timeout);
                do {
                    try {
                        // awaitNanos returns the time left, so a wakeup that finds the task still
                        // pending resumes with the leftover delay. For example, with a 500 ms
                        // timeout and a wakeup after 200 ms, the next wait is about 300 ms.
                        delay = condition.awaitNanos(delay);
                    } catch (InterruptedException e) {
                        throw e;
                    }
                    if (!pending.get()) {
                        return result.get();
                    }
                }
                while (delay > 0);

                // A timeout is reported as an InterruptedException with the message "timeout",
                // while the task keeps running on the worker.
                throw new InterruptedException("timeout");
            }

            return result.get();
        } finally {
            lock.unlock();
        }
    }
}
