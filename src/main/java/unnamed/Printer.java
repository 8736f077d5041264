package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadablePartial;
import java.io.IOException;
import java.util.Locale;

/**
 * Formats instants and partial dates into any Appendable. Write failures in the appendable come
 * back as IOException.
 */
public interface Printer
{
    /**
     * Prints an instant to an Appendable.
     *
     *
     * @param appendable the appendable to format to
     * @param instant the instant to print
     * @param chrono the chronology
     * @param displayOffset the offset for display purposes
     * @param displayZone the display zone
     * @param locale the locale
     * @throws IOException if an error occurs
     */
    public void printTo(Appendable appendable, long instant, Chronology chrono,
                        int displayOffset, DateTimeZone displayZone, Locale locale) throws IOException;

    /**
     * Prints a partial to an Appendable.
     *
     *
     * @param appendable the appendable to format to
     * @param partial the partial to format
     * @param locale the locale
     * @throws IOException if an error occurs
     */
    public void printPartialTo(Appendable appendable, ReadablePartial partial, Locale locale)
        throws IOException;

    /**
     * Estimates the length of the printed text.
     *
     * @return an estimate of the length
     */
    public int estimatePrintedLength();

}
