/*
 * Writes a Calendar either as a number of epoch milliseconds or as formatted text, depending on
 * what shouldUseTimestamp reports for the current context. withFormat gives a new instance with
 * the chosen timestamp and format settings.
 */
package unnamed;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

@TypeMarker
public class CalendarSerializer extends TimestampSerializerBase<Calendar>
{
    public final static CalendarSerializer INSTANCE = new CalendarSerializer();

    public CalendarSerializer() { this(null, null); }
    public CalendarSerializer(Boolean useTimestamp, DateFormat customFormat) {
        super(Calendar.class, useTimestamp, customFormat);
    }

    @Override
    public CalendarSerializer withFormat(Boolean timestamp, DateFormat customFormat) {
        return new CalendarSerializer(timestamp, customFormat);
    }

    @Override
    public void serialize(Calendar value, JsonOutput gen, SerializerContext serializers) throws IOException
    {
        if (shouldUseTimestamp(serializers)) {
            gen.writeNumber(toEpochMillis(value));
        } else {
            writeFormatted(value.getTime(), gen, serializers);
        }
    }

    public long toEpochMillis(Calendar v) {
        // A null Calendar gives 0 rather than an exception, so a null that reaches the timestamp
        // branch is written as 0.
        return (v == null ? 0L : v.getTimeInMillis());
    }
}
