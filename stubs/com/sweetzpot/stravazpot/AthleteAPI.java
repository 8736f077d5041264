package com.sweetzpot.stravazpot;

import retrofit.RetrofitError;

/** The logged-in athlete and an athlete's totals. */
public class AthleteAPI {
    private final StravaRest rest;

    public AthleteAPI(StravaConfig config) {
        rest = StravaConfig.rest(config.token);
    }

    public Call<Athlete> retrieveCurrentAthlete() {
        return () -> rest.athlete();
    }

    public Call<Stats> getAthleteTotalsAndStats(final long id) {
        return () -> rest.stats(id);
    }

    /** A prepared call. */
    public interface Call<T> {
        T run() throws RetrofitError;

        default T execute() {
            try {
                return run();
            } catch (RetrofitError e) {
                throw StravaConfig.failure(e);
            }
        }
    }
}
