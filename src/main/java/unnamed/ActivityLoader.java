/*
 * Requests one activity by its stored id through the ActivityRest client and hands the resulting
 * Retrofit Call to the stored handler, returning what it produces.
 */
package unnamed;

import com.sweetzpot.stravazpot.activity.rest.ActivityRest;

import retrofit2.Call;

public class ActivityLoader {
    public final long activityId;
    public final ActivityRest activityRest;
    public final h6 responseHandler;
    /**
     * Null unless assigned; it is passed unchanged to getActivity on every fetch.
     */
    public Boolean includeAllEfforts;

    public ActivityLoader(long activityId, ActivityRest activityRest, h6 activityApi) {
        this.activityId = activityId;
        this.activityRest = activityRest;
        this.responseHandler = activityApi;
    }

    public g6 fetchActivity() {
        Call<g6> call = activityRest.getActivity(activityId, includeAllEfforts);
        return responseHandler.a(call);
    }
}
