package com.sweetzpot.stravazpot;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Stand-in for the StravaZpot library (com.sweetzpot.stravazpot:lib, not served): the Strava v3
 * REST calls the app makes, over the served retrofit 1.9 and gson. The other files of this package
 * are the library's builders and models as the app calls them.
 */
interface StravaRest {

    @FormUrlEncoded
    @POST("/oauth/token")
    LoginResult token(@Field("client_id") int clientId, @Field("client_secret") String secret, @Field("code") String code);

    @GET("/api/v3/athlete")
    Athlete athlete();

    @GET("/api/v3/athletes/{id}/stats")
    Stats stats(@Path("id") long id);

    @GET("/api/v3/athlete/activities")
    List<Activity> activities(@Query("before") Long before, @Query("after") Long after, @Query("page") Integer page,
                              @Query("per_page") Integer perPage);

    @GET("/api/v3/activities/{id}")
    Activity activity(@Path("id") long id);

    @Multipart
    @POST("/api/v3/uploads")
    UploadStatus upload(@Part("data_type") String dataType, @Part("external_id") String externalId,
                        @Part("name") String name, @Part("private") Integer isPrivate, @Part("trainer") Integer trainer,
                        @Part("commute") Integer commute, @Part("activity_type") String activityType,
                        @Part("description") String description, @Part("file") TypedFile file);
}
