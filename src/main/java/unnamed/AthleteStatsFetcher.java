/*
 * Fetches statistics for one athlete: the stored id is passed to the REST interface to build a
 * Retrofit call, which is handed to the adapter's a method, whose result is returned unchanged.
 */
package unnamed;

import com.sweetzpot.stravazpot.athlete.rest.AthleteRest;

import retrofit2.Call;

public class AthleteStatsFetcher{

    public final int athleteId;
    public final AthleteRest rest;
    public final AthleteApi  adapter;

    public AthleteStatsFetcher(int athleteId,
                               AthleteRest rest,
                               AthleteApi adapter){
        this.athleteId = athleteId;
        this.rest      = rest;
        this.adapter   = adapter;
    }

    public ze3 fetchStats(){
        Call<ze3> call = rest.getAthleteStats(athleteId);
        return adapter.a(call);
    }
}
