package unnamed;

import org.json.JSONObject;

/**
 * Reads the account server's answer to a track deletion: its {@code errorCode} (0 done).
 */
public class DeleteResponseParser {

    public static class Result {
        public int code;
    }

    public Result parse(String response) throws Exception {
        Result r = new Result();
        r.code = new JSONObject(response.substring(response.indexOf('{'))).getInt("errorCode");
        return r;
    }
}
