package com.sweetzpot.stravazpot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

/** Where and as whom the API calls go: https://www.strava.com with the athlete's token. */
public class StravaConfig {
    static final String ENDPOINT = "https://www.strava.com";

    final Token token;

    private StravaConfig(Token token) {
        this.token = token;
    }

    public static Builder withToken(Token token) {
        return new Builder(token);
    }

    /**
     * Unlike the library's builder, this one has no debug() option, so requests are never logged.
     */
    public static class Builder {
        private final Token token;

        Builder(Token token) {
            this.token = token;
        }

        public StravaConfig build() {
            return new StravaConfig(token);
        }
    }

    /** The REST interface, sending the token when there is one; times are ISO 8601 in UTC. */
    static StravaRest rest(final Token token) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> {
                    try {
                        return iso().parse(json.getAsString());
                    } catch (Exception e) {
                        return null;
                    }
                })
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, ctx) -> new JsonPrimitive(iso().format(date)))
                .create();
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .setClient(new UrlConnectionClient())
                .setConverter(new GsonConverter(gson));
        if (token != null) {
            builder.setRequestInterceptor(request -> request.addHeader("Authorization", token.toString()));
        }
        return builder.build().create(StravaRest.class);
    }

    static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** A refused token becomes StravaUnauthorizedException, any other failure StravaAPIException. */
    static RuntimeException failure(RetrofitError e) {
        if (e.getResponse() != null && e.getResponse().getStatus() == 401) {
            return new StravaUnauthorizedException();
        }
        return new StravaAPIException(e);
    }
}
