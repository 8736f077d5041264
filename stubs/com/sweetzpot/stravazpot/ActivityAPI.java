package com.sweetzpot.stravazpot;

import java.util.List;

import retrofit.RetrofitError;

/** The athlete's activities: a page of the list, or one activity. */
public class ActivityAPI {
    private final StravaRest rest;

    public ActivityAPI(StravaConfig config) {
        rest = StravaConfig.rest(config.token);
    }

    public AthleteAPI.Call<Activity> getActivity(final long id) {
        return () -> rest.activity(id);
    }

    public ListRequest listMyActivities() {
        return new ListRequest();
    }

    public class ListRequest {
        private Long before;
        private Long after;
        private Integer page;
        private Integer perPage;

        public ListRequest before(Time time) {
            before = time.getSeconds();
            return this;
        }

        public ListRequest after(Time time) {
            after = time.getSeconds();
            return this;
        }

        public ListRequest inPage(int page) {
            this.page = page;
            return this;
        }

        public ListRequest perPage(int perPage) {
            this.perPage = perPage;
            return this;
        }

        public List<Activity> execute() {
            try {
                return rest.activities(before, after, page, perPage);
            } catch (RetrofitError e) {
                throw StravaConfig.failure(e);
            }
        }
    }
}
