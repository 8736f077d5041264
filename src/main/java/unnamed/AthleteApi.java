/*
 * Builds athlete requests: each call creates an AthleteRest service via the inherited
 * createService and passes it, with this API, to a new stats fetcher or list request.
 */
package unnamed;

import com.sweetzpot.stravazpot.athlete.rest.AthleteRest;

public class AthleteApi extends ApiBase {

    public AthleteApi(ApiConfig apiConfig) {
        super(apiConfig);
    }


    public AthleteStatsFetcher getAthleteById(int id) {
        return new AthleteStatsFetcher(id, createService(AthleteRest.class), this);
    }


    public AthleteListRequest getAthlete() {
        return new AthleteListRequest(createService(AthleteRest.class), this);
    }
}
