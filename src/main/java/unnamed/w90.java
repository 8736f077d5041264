/*
 * Holds an instant in the volatile field a together with an ok0 in b. Each constructor first
 * normalises the chronology through l, which delegates to xt0.c. It then passes the instant
 * through m, which returns it unchanged here but can be overridden, and finally calls k. The
 * no-argument form uses xt0.b() and on1.T(), while the Object form takes both values from the
 * converter returned by jq0.a().b(instant). o and n later replace a and b separately.
 */
package unnamed;

import java.io.Serializable;

public abstract class w90 extends i2 implements Serializable {

    public volatile long a;
    public volatile ok0 b;

    public w90() {
        this(xt0.b(), on1.T());
    }

    public w90(Object instant, ok0 chronology) {
        super();
        sp1 converter = jq0.a().b(instant);
        this.b = l(converter.c(instant, chronology));
        this.a = m(converter.a(instant, chronology), this.b);
        k();
    }

    public w90(long instant) {
        this(instant, on1.T());
    }

    public w90(long instant, yt0 zone) {
        this(instant, on1.U(zone));
    }

    public w90(long instant, ok0 chronology) {
        super();
        this.b = l(chronology);
        this.a = m(instant, this.b);
        k();
    }

    public w90(int year, int monthOfYear, int dayOfMonth,
               int hourOfDay, int minuteOfHour, int secondOfMinute,
               int millisOfSecond, ok0 chronology) {
        super();
        this.b = l(chronology);
        // The field values are turned into an instant by the already normalised b, so l must run
        // before this call.
        long instant = this.b.l(year, monthOfYear, dayOfMonth,
                hourOfDay, minuteOfHour, secondOfMinute,
                millisOfSecond);
        this.a = m(instant, this.b);
        k();
    }

    public ok0 l(ok0 chronology) {
        return xt0.c(chronology);
    }

    public long m(long instant, ok0 chronology) {
        return instant;
    }

    // At the extreme instants the chronology is replaced by its J() form.
    public final void k() {
        if (a == Long.MIN_VALUE || a == Long.MAX_VALUE) {
            b = b.J();
        }
    }

    @Override
    public long c() {
        return a;
    }

    public void o(long instant) {
        a = m(instant, b);
    }

    @Override
    public ok0 getChronology() {
        return b;
    }

    public void n(ok0 chronology) {
        this.b = l(chronology);
    }

}
