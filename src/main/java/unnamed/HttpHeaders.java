package unnamed;

import java.util.List;

public final class HttpHeaders {
	public static final ByteString QUOTED_SEPARATORS = ByteString.encodeUtf8("\"\\");
	public static final ByteString TOKEN_SEPARATORS = ByteString.encodeUtf8("\t ,=");

	/**
	 * Parses a {@code Content-Length} header, returning -1 if it is absent or malformed.
	 */
	public static long contentLength(HttpMessage response) {
		return parseLongOrMinusOne(response.get("Content-Length"));
	}

	/**
	 * Returns true if the response headers and status indicate that this
	 * response has a (possibly 0-length) body.
	 */
	public static boolean hasBody(HttpResponse response) {
		// HEAD requests never yield a body regardless of the response headers.
		if (response.request().method().equals("HEAD")) {
			return false;
		}

		int responseCode = response.code();
		// Any status outside 1xx, other than 204 and 304, counts as having a body.
		if ((responseCode < 100 || responseCode >= 200) && responseCode != 204
				&& responseCode != 304) {
			return true;
		}

		// Informational, 204 and 304 responses have a body only if the headers announce one.
		if (contentLengthOf(response) != -1L || "chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
			return true;
		}

		return false;
	}

	/**
	 * Does nothing when the jar is NONE or no cookie parses from the headers.
	 */
	public static void receiveHeaders(PathProvider cookieJar, HttpUrl url, HttpMessage cookie) {
		if (cookieJar == PathProvider.NONE) {
			return;
		}

		List<Cookie> cookies = Cookie.parseAll(url, cookie);
		if (cookies.isEmpty()) {
			return;
		}
		cookieJar.accept(url, cookies);
	}

	public static long contentLengthOf(HttpResponse response) {
		return contentLength(response.headers());
	}

	public static long parseLongOrMinusOne(String s) {
		try {
			// Absent and unparsable text both give -1, so callers cannot tell them apart. A
			// negative number is returned as is: "-5" gives -5.
			return s != null ? Long.parseLong(s) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Clamps to 0..Integer.MAX_VALUE: "99999999999" gives 2147483647 and "-3" gives 0. Null or
	 * text that does not fit a long gives the default.
	 */
	public static int parseIntOrDefault(String s, int defaultValue) {
		try {
			long longValue = Long.parseLong(s);
			if (longValue > Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			}
			return longValue < 0 ? 0 : (int) longValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Advances {@code pos} to the first non-whitespace character in value or value.length() if
	 * value is entirely whitespace.
	 *
	 * @param value the string to search within
	 * @param pos   the position in {@code value} to start looking from
	 * @return the position in value after whitespace
	 */
	public static int skipWhitespace(String value, int pos) {
		for (; pos < value.length(); pos++) {
			char c = value.charAt(pos);
			// Only space and tab count as whitespace.
			if (c != ' ' && c != '\t') {
				break;
			}
		}
		return pos;
	}

	/**
	 * Advances {@code pos} to the next occurrence of any character in {@code matchingChars}, or
	 * input.length() if no such character exists.
	 *
	 * @param input the string to search within
	 * @param pos   the position in {@code input} to start looking
	 * @return the found position or input.length()
	 */
	public static int skipUntil(String input, int pos, String matchingChars) {
		for (; pos < input.length(); pos++) {
			if (matchingChars.indexOf(input.charAt(pos)) != -1) {
				break;
			}
		}
		return pos;
	}
}
