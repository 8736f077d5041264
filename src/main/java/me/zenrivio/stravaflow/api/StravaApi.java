/*
 * Declares Strava's HTTP endpoints as a Retrofit interface: token exchange, listing and fetching
 * activities, and a multipart file upload. Each method returns void and delivers its parsed result
 * or error asynchronously through the Callback, whose type parameter names the model built from
 * the response.
 */
package me.zenrivio.stravaflow.api;

import java.util.List;
import java.util.Map;

import me.zenrivio.stravaflow.api.model.AuthResponse;
import me.zenrivio.stravaflow.api.model.StravaActivity;
import me.zenrivio.stravaflow.api.model.StravaUploadResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface StravaApi {
    /**
     * Each map entry is sent as one URL query parameter of the token request.
     */
    @POST("/oauth/token")
    void authenticate(@QueryMap Map<String, String> queryMap, Callback<AuthResponse> cb);

    @GET("/api/v3/athlete/activities")
    void getActivities(@Query("before") Long before, Callback<List<StravaActivity>> cb);

    @GET("/api/v3/activities/{id}")
    void getActivity(@Path("id") Integer id, Callback<StravaActivity> cb);

    /**
     * Each argument becomes its own multipart part; the private flag is sent as a string like the
     * other text fields.
     */
    @Multipart
    @POST("/api/v3/uploads")
    void uploadActivity(@Part("name") String name,
                        @Part("description") String description,
                        @Part("private") String privateString,
                        @Part("activity_type") String activityType,
                        @Part("data_type") String dataType,
                        @Part("file") TypedFile file,
                        Callback<StravaUploadResponse> cb);

}
