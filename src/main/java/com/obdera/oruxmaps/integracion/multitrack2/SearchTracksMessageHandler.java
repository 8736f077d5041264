/*
 * Turns the server's JSON text into a SearchResult: an error code and a list of TrackSearched
 * objects. Each TrackSearched is Parcelable, so it can be passed in an Intent or a Bundle. Its
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so adding a
 * field means changing both in step. A track's map picture is held only as a URL in a MapPreview
 * until loadBitmap fetches it.
 */
package com.obdera.oruxmaps.integracion.multitrack2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the account server's answer to a track search: {@code errorCode} and the found
 * {@code tracks}, each with its server id, owner, name, figures (seconds, metres), city, map
 * preview and counts.
 */
public class SearchTracksMessageHandler {

    public static class SearchResult {
        public int errorCode;
        /**
         * Stays empty when the answer carries no tracks array.
         */
        public final ArrayList<TrackSearched> tracks = new ArrayList<>();
    }

    /** The small map picture of a found track, fetched from its URL on demand. */
    public static class MapPreview {
        public final String url;
        /**
         * Written by the loading thread and read elsewhere, hence volatile; it stays null if the
         * fetch fails or the data cannot be decoded.
         */
        public volatile Bitmap bitmap;
        /**
         * Read and set only under this object's lock, so concurrent calls start at most one fetch.
         */
        private boolean loading;

        public MapPreview(String url) {
            this.url = url;
        }

        /** Fetches the picture, on a new thread when async (the row shows it on its next bind). */
        public synchronized void loadBitmap(boolean async) {
            if (loading || bitmap != null) return;
            loading = true;
            Runnable load = () -> {
                // Any exception, such as a malformed URL or a network error, leaves bitmap null.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignore) {
                    // no picture
                }
            };
            // With async false, the fetch runs on the calling thread and holds the lock until it
            // ends.
            if (async) new Thread(load).start();
            else load.run();
        }
    }

    public static class TrackSearched implements Parcelable {
        public long id;
        /** the local track's database id once downloaded, else -1 */
        public long dbId = -1;
        /**
         * Null when the server sent no ownerId.
         */
        public Long ownerLogin;
        public String user;
        public String name;
        public String description;
        public String city;
        public String label;
        public String groupId;
        public boolean downloaded;
        public boolean loop;
        /** seconds */
        public long duration;
        /** seconds since 1970 */
        public long created;
        public long lastSaveTime;
        public int difficulty;
        public int activityType;
        public int comments;
        public int waypointCount;
        public double rating;
        public double distance;
        public double ascent;
        public double descent;
        public double maxAltitude;
        public double minAltitude;
        public MapPreview mapPreview;

        public TrackSearched() {
        }

        /**
         * The read order must match writeToParcel field by field, or every later value is read
         * from the wrong place.
         */
        protected TrackSearched(Parcel in) {
            id = in.readLong();
            dbId = in.readLong();
            // readValue pairs with writeValue so that a null ownerLogin survives the round trip.
            ownerLogin = (Long) in.readValue(Long.class.getClassLoader());
            user = in.readString();
            name = in.readString();
            description = in.readString();
            city = in.readString();
            label = in.readString();
            groupId = in.readString();
            // Booleans travel as the ints 1 and 0.
            downloaded = in.readInt() == 1;
            loop = in.readInt() == 1;
            duration = in.readLong();
            created = in.readLong();
            lastSaveTime = in.readLong();
            difficulty = in.readInt();
            activityType = in.readInt();
            comments = in.readInt();
            waypointCount = in.readInt();
            rating = in.readDouble();
            distance = in.readDouble();
            ascent = in.readDouble();
            descent = in.readDouble();
            maxAltitude = in.readDouble();
            minAltitude = in.readDouble();
            // Only the URL crosses the parcel, so a fetched bitmap has to be loaded again on the
            // other side.
            String preview = in.readString();
            mapPreview = preview == null ? null : new MapPreview(preview);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(dbId);
            dest.writeValue(ownerLogin);
            dest.writeString(user);
            dest.writeString(name);
            dest.writeString(description);
            dest.writeString(city);
            dest.writeString(label);
            dest.writeString(groupId);
            dest.writeInt(downloaded ? 1 : 0);
            dest.writeInt(loop ? 1 : 0);
            dest.writeLong(duration);
            dest.writeLong(created);
            dest.writeLong(lastSaveTime);
            dest.writeInt(difficulty);
            dest.writeInt(activityType);
            dest.writeInt(comments);
            dest.writeInt(waypointCount);
            dest.writeDouble(rating);
            dest.writeDouble(distance);
            dest.writeDouble(ascent);
            dest.writeDouble(descent);
            dest.writeDouble(maxAltitude);
            dest.writeDouble(minAltitude);
            dest.writeString(mapPreview == null ? null : mapPreview.url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable looks up this static CREATOR field to rebuild instances and arrays.
         */
        public static final Creator<TrackSearched> CREATOR = new Creator<TrackSearched>() {
            @Override
            public TrackSearched createFromParcel(Parcel in) {
                return new TrackSearched(in);
            }

            @Override
            public TrackSearched[] newArray(int size) {
                return new TrackSearched[size];
            }
        };
    }

    /**
     * dbId and downloaded are not set here, so parsed tracks keep −1 and false.
     */
    public SearchResult parse(String response) throws Exception {
        // Text before the first '{' is skipped; with no brace at all, indexOf returns −1 and
        // substring throws.
        JSONObject json = new JSONObject(response.substring(response.indexOf('{')));
        SearchResult r = new SearchResult();
        // errorCode and each track's id are required: getInt and getLong throw when they are
        // missing.
        r.errorCode = json.getInt("errorCode");
        JSONArray tracks = json.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject o = tracks.getJSONObject(i);
            TrackSearched t = new TrackSearched();
            t.id = o.getLong("id");
            t.ownerLogin = o.has("ownerId") ? o.getLong("ownerId") : null;
            // Missing text keys give empty strings from optString, and missing numbers and flags
            // give 0 and false.
            t.user = o.optString("user");
            t.name = o.optString("name");
            t.description = o.optString("description");
            t.city = o.optString("city");
            t.label = o.optString("label");
            t.groupId = o.optString("group");
            t.loop = o.optBoolean("loop");
            t.duration = o.optLong("duration");
            t.created = o.optLong("created");
            t.lastSaveTime = o.optLong("modified");
            t.difficulty = o.optInt("difficulty");
            t.activityType = o.optInt("activity");
            t.comments = o.optInt("comments");
            t.waypointCount = o.optInt("sites");
            t.rating = o.optDouble("rating", 0);
            t.distance = o.optDouble("distance", 0);
            t.ascent = o.optDouble("ascent", 0);
            t.descent = o.optDouble("descent", 0);
            t.maxAltitude = o.optDouble("maxAltitude", 0);
            t.minAltitude = o.optDouble("minAltitude", 0);
            // A MapPreview is created only when the track has a preview key.
            if (o.has("preview")) t.mapPreview = new MapPreview(o.getString("preview"));
            r.tracks.add(t);
        }
        return r;
    }
}
