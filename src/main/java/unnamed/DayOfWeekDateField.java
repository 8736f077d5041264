/*
 * Exposes the day of the week as a date field with values 1 to 7. A timestamp's value comes from
 * the chronology, and values are turned to and from locale text through DayNames. The chronology's
 * day duration field is returned as the range field.
 */
package unnamed;

import java.util.Locale;

public final class DayOfWeekDateField extends BaseDateField {
    public final Chronology2 chronology;

    public DayOfWeekDateField(Chronology2 chronology, DurationField days) {
        super(DateTimeFieldType.dayOfWeek(), days);
        this.chronology = chronology;
    }

    @Override public int getMinimumValue() {
        return 1;
    }

    @Override public int getMaxValue() {
        return 7;
    }

    @Override public int get(long instant) {
        return chronology.dayOfWeekOf(instant);
    }

    @Override
    public String getAsText(int dayOfWeek, Locale locale) {
        return DayNames.forLocale(locale).fullName(dayOfWeek);
    }

    @Override public String getAsShortText(int dayOfWeek, Locale locale) {
        return DayNames.forLocale(locale).shortName(dayOfWeek);
    }

    /**
     * The result is whatever index DayNames gives for the text; no trimming or case folding is
     * done here.
     */
    @Override public int parseText(String fullName, Locale locale) {
        DayNames names = DayNames.forLocale(locale);
        return names.indexOf(fullName);
    }

    @Override public int getMaximumTextLength(Locale locale) {
        return DayNames.forLocale(locale).maxLength();
    }

    @Override public DurationField getRangeDurationField() {
        return chronology.days();
    }
}
