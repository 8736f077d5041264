package com.sweetzpot.stravazpot;

/** The athlete's all-time totals per sport. */
public class Stats {
    Totals allRideTotals;
    Totals allRunTotals;
    Totals allSwimTotals;

    public Totals getAllRideTotals() {
        return allRideTotals;
    }

    public Totals getAllRunTotals() {
        return allRunTotals;
    }

    public Totals getAllSwimTotals() {
        return allSwimTotals;
    }
}
