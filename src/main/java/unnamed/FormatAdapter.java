package unnamed;

/**
 * Adapts a plain TextMatcher to PrinterParser by delegating every call.
 */
public class FormatAdapter implements PrinterParser, TextMatcher {
	  public final TextMatcher delegate;

	  public FormatAdapter(TextMatcher delegate) {
	    this.delegate = delegate;
	  }

	  @Override
	  public boolean equals(Object object) {
	    if (object == this) return true;
	    if (!(object instanceof FormatAdapter)) return false;

	    FormatAdapter that = (FormatAdapter) object;
	    // Equality depends only on the wrapped delegate.
	    return this.delegate.equals(that.delegate);
	  }

	  @Override
	  public int hashCode() {
	    return delegate.hashCode();
	  }

	  @Override
	  public int getCount() {
	    return delegate.getCount();
	  }

	  @Override
	  public int parseIntoString(
	      ParseBucket bucket, String text, int position) {
	    // A String is passed as a CharSequence to the same matchAt.
	    return delegate.matchAt(bucket, text, position);
	  }

	  @Override
	  public int matchAt(ParseBucket bucket,
	      CharSequence text, int position) {
	    return delegate.matchAt(bucket, text, position);
	  }

	  /**
	   * Returns the given matcher as a {@link PrinterParser}, unwrapping or wrapping it as needed.
	   *
	   * @param textPrinter Text matcher
	   * @return Printer parser, or null if the matcher is null
	   */
	  public static PrinterParser wrap(TextMatcher textPrinter) {
	    // Unwrapping comes first, so adapters do not pile up. The null check can come after, since
	    // instanceof is false for null.
	    if (textPrinter instanceof MatcherWrapper) {
	      return ((MatcherWrapper) textPrinter).unwrap();
	    }
	    if (textPrinter instanceof PrinterParser) {
	      return (PrinterParser) textPrinter;
	    }
	    if (textPrinter == null) {
	      return null;
	    }
	    return new FormatAdapter(textPrinter);
	  }
	}
