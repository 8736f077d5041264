/*
 * Wraps android.util.Log for one tag and checks a public per-level flag before each call. Every
 * flag starts false and nothing here turns one on, so no output appears until a caller sets the
 * fields directly.
 */
package unnamed;

import android.util.Log;

public class TagLogger {
    public String tag;
    public boolean debugEnabled, errorEnabled, verboseEnabled, warnEnabled, infoEnabled;

    public TagLogger(Object tag) {
        // The tag is converted once with toString(); a null tag throws NullPointerException here.
        this.tag = tag.toString();
        debugEnabled = false;
        errorEnabled = false;
        verboseEnabled = false;
        warnEnabled = false;
        infoEnabled = false;
    }

    public void debug(Object msg) {
        // The message is converted with toString() only when the level is on, so a null msg throws
        // only in that case.
        if (isDebugEnabled())
            Log.d(tag, msg.toString());
    }

    public void debug(Object msg, Throwable thr) {
        if (isDebugEnabled())
            Log.d(tag, msg.toString(), thr);
    }

    public void error(Object msg) {
        if (isErrorEnabled())
            Log.e(tag, msg.toString());
    }

    public void error(Object msg, Throwable thr) {
        if (isErrorEnabled())
            Log.e(tag, msg.toString(), thr);
    }

    public void info(Object msg) {
        if (isInfoEnabled())
            Log.i(tag, msg.toString());
    }

    public void warn(Object msg) {
        if (isWarnEnabled())
            Log.w(tag, msg.toString());
    }

    public void warn(Object msg, Throwable thr) {
        if (isWarnEnabled())
            Log.w(tag, msg.toString(), thr);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    public boolean isWarnEnabled() {
        return warnEnabled;
    }
}
