package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the account server's answer to the comment requests of a track: {@code errorCode}, the
 * track's mean {@code rating} and {@code count} of ratings, and its {@code comments}.
 */
public class CommentParser {

    public static class Comment {
        public long id;
        /** the author's user id */
        public Long login;
        public String author;
        public String text;
        public float rating;
        /** seconds since 1970 */
        public long timestamp;
    }

    public static class Response {
        public int errorCode;
        public float rating;
        public int count;
        public List<Comment> comments = new ArrayList<>();
    }

    public Response parse(String response) throws Exception {
        JSONObject json = new JSONObject(response.substring(response.indexOf('{')));
        Response r = new Response();
        r.errorCode = json.getInt("errorCode");
        r.rating = (float) json.optDouble("rating", 0);
        r.count = json.optInt("count");
        JSONArray list = json.optJSONArray("comments");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Comment c = new Comment();
            c.id = o.getLong("id");
            c.login = o.getLong("userId");
            c.author = o.optString("user");
            c.text = o.optString("text");
            c.rating = (float) o.optDouble("rating", 0);
            c.timestamp = o.optLong("date");
            r.comments.add(c);
        }
        return r;
    }
}
