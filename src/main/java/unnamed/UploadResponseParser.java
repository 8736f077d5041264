package unnamed;

import org.json.JSONObject;

/**
 * Reads the account server's answer to a track upload: its {@code errorCode} (0 done) and the
 * {@code id} the server gave the track.
 */
public class UploadResponseParser {

    public static class Result {
        public int code;
        public long id = -1;
    }

    public Result parse(String response) throws Exception {
        JSONObject json = new JSONObject(response.substring(response.indexOf('{')));
        Result r = new Result();
        r.code = json.getInt("errorCode");
        r.id = json.optLong("id", -1);
        return r;
    }
}
