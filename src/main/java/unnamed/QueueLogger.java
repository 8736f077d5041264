/*
 * Turns each logging call into a LogEvent appended to a caller-supplied queue instead of writing
 * output. The logger name is read once from the source at construction. Every event records the
 * source, that name, the time and the calling thread's name.
 */
package unnamed;

import java.util.Queue;

public class QueueLogger implements Logger2 {
    public String name;
    public NamedLogger source;
    public Queue<LogEvent> events;

    /**
     * logger must not be null, because its name is read here; the queue is used exactly as given.
     */
    public QueueLogger(NamedLogger logger, Queue<LogEvent> events) {
        this.source = logger;
        this.name = this.source.getName();
        this.events = events;
    }

    /**
     * Every level method routes through here with a null marker.
     */
    public final void logEvent(LogLevel level, String message, Object[] args, Throwable t) {
        enqueue(level, null, message, args, t);
    }

    /**
     * Timestamp and thread name are taken at call time, so they describe the thread that logged,
     * not whoever later drains the queue.
     */
    public final void enqueue(LogLevel level, Marker marker, String msg, Object[] args, Throwable throwable) {
        LogEvent le = new LogEvent();
        le.setTimeStamp(System.currentTimeMillis());
        le.setLevel(level);
        le.setLogger(source);
        le.setLoggerName(this.name);

        le.setMarker(marker);
        le.setMessage(msg);
        le.setArgumentArray(args);
        le.setThrowable(throwable);
        le.setThreadName(Thread.currentThread().getName());
        this.events.add(le);
    }

    /**
     * info, error, warn and warnWithCause record their own level; debug and trace record WARN, and
     * fatal records ERROR.
     */
    @Override
    public void info(String msg) {
        logEvent(LogLevel.INFO, msg, null, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        logEvent(LogLevel.ERROR, msg, null, t);
    }

    @Override
    public void debug(String msg, Object... arguments) {
        logEvent(LogLevel.WARN, msg, arguments, null);
    }

    @Override
    public void warnWithCause(String msg, Throwable t) {
        logEvent(LogLevel.WARN, msg, null, t);
    }

    @Override
    public void warn(String msg) {
        logEvent(LogLevel.WARN, msg, null, null);
    }

    @Override
    public void trace(String msg) {
        logEvent(LogLevel.WARN, msg, null, null);
    }

    @Override
    public void fatal(String msg, Object... arguments) {
        logEvent(LogLevel.ERROR, msg, arguments, null);
    }

    @Override
    public String getName() {
        return this.name;
    }
}
