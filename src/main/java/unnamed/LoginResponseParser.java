/*
 * Turns one server reply string into a ParsedLoginResponse. parse drops any text before the first
 * brace and reads the error code. It then fills lists with the shared entries and then the wanted
 * entries, both built by entries. A profile is built only when the reply holds a profile object.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the account server's JSON answer to login, register, profile and friend-list requests:
 * {@code errorCode} (0 = done, otherwise an index into mt_errors), the user's {@code profile} and
 * the two friend lists {@code shared} and {@code wanted}.
 */
public class LoginResponseParser {

    public static class ParsedLoginResponse {
        public int errorCode;
        /** 0: the users the account shares its position with; 1: the users it follows. */
        public final List<List<MultitrackUserEntry>> lists = new ArrayList<>();
        public MultitrackUser profile;
    }

    public ParsedLoginResponse parse(String response) throws Exception {
        // With no '{' in the reply, indexOf gives -1 and substring throws, and a null response
        // throws as well; callers must catch.
        JSONObject json = new JSONObject(response.substring(response.indexOf('{')));
        ParsedLoginResponse parsed = new ParsedLoginResponse();
        // getInt throws when errorCode is absent, so such a reply fails as a whole instead of
        // reading as success.
        parsed.errorCode = json.getInt("errorCode");
        // The order of these two adds fixes index 0 as shared and 1 as wanted. A missing array
        // still adds an empty list, so lists always holds exactly two lists.
        parsed.lists.add(entries(json.optJSONArray("shared"), MultitrackUserEntry.ListType.COMPARTIDOS));
        parsed.lists.add(entries(json.optJSONArray("wanted"), MultitrackUserEntry.ListType.DESEADOS));
        JSONObject p = json.optJSONObject("profile");
        if (p != null) {
            // The password is never read from the reply and stays null. id and email are required
            // (getLong and getString throw), a missing birthDate becomes new Date(0), and male
            // defaults to true.
            parsed.profile = new MultitrackUser(p.getLong("id"), p.getString("email"), null, p.optString("nick"),
                    p.optString("photo"), new Date(p.optLong("birthDate")), p.optBoolean("male", true),
                    (float) p.optDouble("weight", 0), (float) p.optDouble("height", 0), true, p.optLong("registered"));
            parsed.profile.setCoef((float) p.optDouble("coef", 0));
            parsed.profile.setMinPulse((float) p.optDouble("minPulse", 0));
            parsed.profile.setMaxPulse((float) p.optDouble("maxPulse", 0));
            parsed.profile.setVo2max((float) p.optDouble("vo2max", 0));
        }
        return parsed;
    }

    private static List<MultitrackUserEntry> entries(JSONArray array, MultitrackUserEntry.ListType type) throws Exception {
        List<MultitrackUserEntry> list = new ArrayList<>();
        // A null array ends the loop at once, giving an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            MultitrackUserEntry e = new MultitrackUserEntry();
            e.id = o.getLong("id");
            // userId falls back to the entry's own id when the field is absent.
            e.userId = o.optLong("userId", e.id);
            e.email = o.getString("email");
            e.nick = o.optString("nick");
            e.enabled = o.optBoolean("enabled", true);
            e.listType = type;
            list.add(e);
        }
        return list;
    }
}
