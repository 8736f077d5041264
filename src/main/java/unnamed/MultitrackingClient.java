package unnamed;

import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Client for the multitracking API. Every call posts a form to the single url below, picks the
 * action with the "do" field and adds the "key" field. Requests run on a background thread, so
 * methods return before any response exists.
 */
public class MultitrackingClient {

    public final RequestHelper client;

    public MultitrackingClient(Handler responseHandler) {

        // The caller's handler is passed through RequestHelper.responseHandler; this class never
        // reads response data itself.
        client = new RequestHelper(RequestHelper.responseHandler(responseHandler));

    }



    /**
     * Deletes a user account.
     */


    public void deleteAccount(String email, String password, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", password);
        post.put("do", "delete");
        post.put("lang", lang);
        post.put("key", "YOUR_API_KEY");
        postAsync(url, null, null, post);
    }


    /**
     * Change user password.
     *
     * @param email   user email
     * @param oldpwd  user password
     * @param newpwd  new password to set
     * @param lang    language code
     */


    public void changePassword(String email, String oldpwd, String newpwd, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", oldpwd);
        post.put("new_password", newpwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "change_password");
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }



    /**
     * Change user profile.
     *
     * @param email   user email
     * @param pwd     user password
     * @param name    the username (nick)
     * @param sex     user sex
     * @param bd      birthday
     * @param weight  user weight
     * @param height  user height
     * @param minhr   minimum HR
     * @param maxhr   max HR
     * @param activity  user activity
     * @param vo2max  VO2 max
     * @param avatar  avatar, only sent when not null
     * @param lang    language code
     */
    public void changeProfile(String email, String pwd, String name, String sex, String bd, String weight,
             String height, String minhr, String maxhr, String activity, String vo2max, String avatar, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "change_profile");
        post.put("lang", lang);
        post.put("name",name);
        post.put("birthday", bd);
        post.put("sex",sex);
        post.put("weight",weight);
        post.put("height",height);
        post.put("minhr", minhr);
        post.put("maxhr", maxhr);
        post.put("vo2", vo2max);
        post.put("activity", activity);
        // Avatar is the only optional field. The other profile fields are put as given, even when
        // null.
        if (avatar != null) {
            post.put("avatar", avatar);
        }
        postAsync(url, null, null, post);
    }

    /**
     * Comments a track.
     *
     * @param email   user email
     * @param pwd     user password
     * @param trackId track id
     * @param comment comment to add
     * @param lang    language code
     */
    public void commentTrack(String email, String pwd, String trackId, String comment, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "comment_track");
        post.put("id", trackId);
        post.put("comment", comment);
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }



    /**
     * Deletes a comment.
     *
     * @param email   user email
     * @param pwd     user password
     * @param cmtId   the comment id
     * @param lang    language code
     */
    public void deleteTrackComment(String email, String pwd, String cmtId, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "delete_comment_track");
        post.put("id", cmtId);
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }

    /**
     * Deletes a track.
     *
     * @param email   user email
     * @param pwd     user password
     * @param trackId the track id
     * @param lang    language code
     */
    public void deleteTrack(String email, String pwd, String trackId, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "delete_track");
        post.put("id", trackId);
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }

    /**
     * Leaves feedback for a track.
     *
     * @param email   user email
     * @param pwd     user password
     * @param trackId the track id
     * @param lang    language code
     */


    public void feedbackTrack(String email, String pwd, String trackId, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "feedback_track");
        post.put("id", trackId);
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }


    /**
     * Starts a new thread per request, so two calls made in sequence have no guaranteed order of
     * arrival or completion. Every caller here passes null for user and passwd. The form is sent
     * as UTF-8.
     */
    public final void postAsync(final String url, final String user, final String passwd, final HashMap<String, String> params) {
		new Thread() {
			@Override
			public void run() {
				client.postForm(url, user, passwd, null, params, "UTF-8");
			}
		}.start();
	}

	/**
	 * Same threading as postAsync, but the request is multipart. The files map is keyed by form
	 * field name.
	 */
	public final void postMultipartAsync(final String url, final String user, final String passwd, final HashMap<String, String> params, final HashMap<String,File> files) {
		new Thread() {
			@Override
			public void run() {
				client.postWithFiles(url, user, passwd, null, params, files);
			}
		}.start();
	}

    /**
     * User login.
     *
     * @param email   user email
     * @param pwd     user password
     * @param lang    language code
     */
    public void login(final String email,  final String pwd,   final String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("do", "login");
        post.put("lang", lang);
        post.put("key", "YOUR_API_KEY");
        postAsync(url, null, null, post);
    }




    /**
     * Gets user statistics.
     *
     * @param email   user email
     * @param pwd     user password
     * @param lang    language code
     */
    public void myStats(String email, String pwd, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("do", "my_stats");
        post.put("lang", lang);
        post.put("key", "YOUR_API_KEY");
        postAsync(url, null, null, post);
    }



    /** Multitracking request with the current position.
     *
     * @param email user email
     * @param pwd user password
     * @param trackList list of entries (not sent)
     * @param lat current latitude
     * @param lon current longitude
     * @param ele current elevation
     * @param date time in millis, sent as UTC yyyy-MM-dd'T'HH:mm:ss'Z'
     * @param addFollowers sent as "public" 1 or 0
     * @param distance sent as "dist"
     * @param lang language code
     */


    
    public void requestWithLocation(String email, String pwd, ArrayList<MultitrackUserEntry> trackList, double lat, double lon, 
    		double ele, long date, boolean addFollowers, double distance, String lang) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII on any device locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The literal 'Z' in the pattern is correct only because the zone is forced to UTC. For
        // example, date 0 gives "1970-01-01T00:00:00Z".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "request");
        post.put("lang", lang);
        // String.valueOf(double) gives plain text such as "45.5", but switches to exponent form
        // below 0.001, for example "1.0E-4".
        post.put("lat", String.valueOf(lat));
        post.put("lon", String.valueOf(lon));
        post.put("alt", String.valueOf(ele));
        post.put("recorded", sdf.format(new Date(date)));
        post.put("public", addFollowers ? "1":"0");
        // The distance is sent under "dist", not "distance".
        post.put("dist", String.valueOf(distance));
        postAsync(url, null, null, post);

    }

    /**
     * Multitracking request without a position.
     */
    public void requestPublic(String email, String pwd, ArrayList<MultitrackUserEntry> trackList, boolean addFollowers, double distance, String lang) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        // Same "request" action as requestWithLocation, but with no lat, lon, alt or recorded
        // fields.
        post.put("do", "request");
        post.put("lang", lang);
        post.put("public", addFollowers ? "1":"0");
        post.put("dist", String.valueOf(distance));
        postAsync(url, null, null, post);

    }



    /**
     * Creates a new account.
     */
    public void newAccount(String email, String pwd,String name,  String birthday, String weight, String height, String sex, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        // The action name "new2" must match what the server expects.
        post.put("do", "new2");
        post.put("lang", lang);
        post.put("key", "YOUR_API_KEY");
        post.put("name",name);
        post.put("birthday", birthday);
        post.put("sex", sex);
        post.put("weight", weight);
        post.put("height",height);
        postAsync(url, null, null, post);
    }


    /**
     * Password reset (for current user).
     *
     * @param email   user email
     * @param lang    language code
     */
    public void forgotPassword(String email, String pwd,  String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "forgotten");
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }



    /**
     * Resends email confirmation mail (for current user).
     *
     * @param email   user email
     * @param lang    language code
     */
    public void resendConfirmation(String email, String pwd,  String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "resend");
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }

    /**
     * Rates a track.
     *
     * @param email   user email
     * @param pwd     user password
     * @param trackId the track id
     * @param rate    the rate
     * @param lang    language code
     */
    public void rateTrack(String email, String pwd, String trackId,   String rate, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "rate_track");
        post.put("id", trackId);
        post.put("rate", rate);
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }

    /**
     * Searches the tracks' database. Null filters are not sent.
     *
     * @param email   user email
     * @param pwd     user password
     * @param trackId track ids
     * @param nick    user names
     * @param emails  user emails
     * @param text for full text search
     * @param city city filter
     * @param created creation date
     * @param rate the rate
     * @param distance distance
     * @param difficulty difficulty
     * @param time track duration
     * @param offset the first row offset
     * @param limit the number of rows
     * @param lang    language code
     */
    public void searchTracks( String email, String pwd,  String trackId, String nick, String emails, String text, String city, String created, String rate, String distance, String difficulty, String time, String offset,  String limit,  String lang) {
        // Several parameters are sent under other field names: nick as "users", offset as
        // "position" and trackId as "ids".
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "search_track");
        if(nick!=null) {
            post.put("users", nick);
        }
        if(emails!=null) {
            post.put("emails", emails);
        }
        if(text!=null) {
            post.put("text", text);
        }
        if(city!=null) {
            post.put("city", city);
        }
        if(created!=null) {
            post.put("created", created);
        }
        if(rate!=null) {
            post.put("rate", rate);
        }
        if(distance!=null) {
            post.put("distance", distance);
        }
        if(difficulty!=null) {
            post.put("difficulty", difficulty);
        }
        if(offset!=null) {
            post.put("position", offset);
        }
        // Limit and lang are always put, even when null. Only the filters above are skipped on
        // null.
        post.put("limit", limit);
        post.put("alt_diff", "");
        if(trackId!=null) {
            post.put("ids", trackId);
        }
        if(time!=null) {
            post.put("time", time);
        }
        post.put("lang", lang);
        postAsync(url, null, null, post);
    }

    /**
     * Sets the sharing lists; each entry is sent as userId|email|enabled, entries joined with |.
     *
     * @param email        user email
     * @param pwd          user password
     * @param allowedList  entries sent as "allow"
     * @param requestsList entries sent as "request"
     * @param lang         language code
     */
    public void shareTrack(String email,  String pwd, ArrayList<MultitrackUserEntry> allowedList, ArrayList<MultitrackUserEntry> requestsList, String lang) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("do", "share");
        post.put("lang", lang);
        post.put("key", "YOUR_API_KEY");
        // Both lists must be non-null, because the for-each loop throws on null. For entries (7,
        // "a@x", true) and (9, "b@y", false) the value is "7|a@x|1|9|b@y|0".
        StringBuffer strBuf = new StringBuffer();
        for(MultitrackUserEntry entry: allowedList) {
            strBuf.append(entry.userId);
            strBuf.append("|");
            strBuf.append(entry.email);
            strBuf.append("|");
            strBuf.append(entry.enabled ? "1" : "0");
            strBuf.append("|");
        }
        // Drops the trailing "|" left by the last entry. An empty list sends an empty value.
        if(strBuf.length()>0) {
            strBuf.deleteCharAt(strBuf.length() - 1);
        }
        post.put("allow", strBuf.toString());
        // A fresh buffer is needed so the "request" value does not carry the "allow" entries.
        strBuf = new StringBuffer();
        for(MultitrackUserEntry entry: requestsList) {
            strBuf.append(entry.userId);
            strBuf.append("|");
            strBuf.append(entry.email);
            strBuf.append("|");
            strBuf.append(entry.enabled ? "1" : "0");
            strBuf.append("|");
        }
        if(strBuf.length()>0) {
            strBuf.deleteCharAt(strBuf.length() - 1);
        }
        post.put("request", strBuf.toString());
        postAsync(url, null, null, post);
    }

    /**
     *  Upload a KMZ record file.
     *
     * @param email user email
     * @param pwd user password
     * @param lang language code
     * @param difficulty track difficulty
     * @param shared sharing flag
     * @param type track type
     * @param file the kmz file
     */
    public void uploadKmz( String email, String pwd, String lang, String difficulty, String shared, String type, File file)  {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", pwd);
        post.put("key", "YOUR_API_KEY");
        post.put("do", "upload_kmz");
        post.put("difficulty", difficulty);
        post.put("type", type);
        post.put("shared", shared);
        post.put("lang", lang);
        // The file goes under the field "kmz", so the upload must use the multipart path rather
        // than postAsync.
        HashMap<String, File> files = new HashMap<String, File>();
        files.put("kmz",file);

        postMultipartAsync(url, null, null, post, files);
    }


    

    /**
     * The one endpoint for every action. Only the "do" field tells the requests apart.
     */
    private final String url = "https://tracking.example/multitracking4/api__/";

    
    /**
     * Delegates to client.closeAll. Threads already started by postAsync are not tracked here.
     */
    public void cancel() {
        client.closeAll();
    }

}
