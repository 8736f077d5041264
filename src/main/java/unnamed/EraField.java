/*
 * Two-valued field whose value at an instant is 0 when chronology.C0 of that instant is zero or
 * negative, and 1 otherwise. Setting the other value moves the instant through chronology.K0 by
 * minus the C0 result. The boundary methods return chronology.K0(0L, 1) as the split between the
 * two values, or a Long extreme on the side with no boundary.
 */
package unnamed;

import java.util.Locale;

public final class EraField extends x90 {
    public final pa0 chronology;

    public EraField(pa0 iChronology) {
        super(nt0.g());
        this.chronology = iChronology;
    }

    @Override
    public boolean u() {
        return false;
    }

    @Override
    public int c(long instant) {
        return (this.chronology.C0(instant) <= 0) ? 0 : 1;
    }

    @Override
    public String g(int value, Locale locale) {
        return ce1.h(locale).g(value);
    }

    @Override
    public long D(long instant, String text, Locale locale) {
        return this.C(instant, ce1.h(locale).f(text));
    }

    @Override
    public int n(Locale locale) {
        return ce1.h(locale).j();
    }

    @Override
    public long C(long instant, int value) {
        // The value is checked by g51.h against 0..1, the same bounds that p() and o() report. If
        // the value equals the current one, the instant comes back unchanged.
        g51.h(this, value, 0, 1);
        int current = this.c(instant);
        if (value != current) {
            final int year = this.chronology.C0(instant);
            instant = this.chronology.K0(instant, -year);
        }
        return instant;
    }

    @Override
    public long x(long instant) {
        // From value 0 the boundary ahead is K0(0L, 1); from value 1 there is none, so
        // Long.MAX_VALUE is returned.
        if (this.c(instant) == 0) {
            return this.chronology.K0(0L, 1);
        }
        return Long.MAX_VALUE;
    }

    @Override
    public long y(long instant) {
        if (this.c(instant) == 1) {
            return this.chronology.K0(0L, 1);
        }
        return Long.MIN_VALUE;
    }

    @Override
    public long A(long instant) {
        // A, B and z all return y's result.
        return this.y(instant);
    }

    @Override
    public long B(long instant) {
        return this.y(instant);
    }

    @Override
    public long z(long instant) {
        return this.y(instant);
    }

    @Override
    public k01 l() {
        return qv3.m(l01.c());
    }

    @Override
    public int p() {
        return 0;
    }

    @Override
    public int o() {
        return 1;
    }

    @Override
    public k01 r() {
        return null;
    }
}
