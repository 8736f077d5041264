package com.nullwire.trace;

import android.content.Context;

/**
 * Stand-in for the crash-report library android-remote-stacktrace (no artifact is served). The
 * real one installs an uncaught-exception handler that uploads stack traces to the given URL; this
 * one sends nothing anywhere and leaves the default handler in place.
 */
public class ExceptionHandler {

	/** Returns false: there are no stored traces to submit. */
	public static boolean register(Context context, String url) {
		return false;
	}
}
