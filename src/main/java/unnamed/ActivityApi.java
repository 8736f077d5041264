/*
 * Builds activity requests: each call creates an ActivityRest service via the inherited
 * createService and passes it, with this API, to a new loader or list request.
 */
package unnamed;

import com.sweetzpot.stravazpot.activity.rest.ActivityRest;

public class ActivityApi extends ApiBase {

    public ActivityApi(ApiConfig apiConfig) {
        super(apiConfig);
    }


    public ActivityLoader getActivity(long id) {
        return new ActivityLoader(id, createService(ActivityRest.class), this);
    }

    public ActivityListRequest getActivities() {
        return new ActivityListRequest(createService(ActivityRest.class), this);
    }
}
