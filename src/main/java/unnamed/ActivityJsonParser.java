/*
 * Parses a JSON activity report into an ActivityModes result. It reads the detected mode and
 * reference, and takes an integer "ibp" code from each hiking, running or bicycle section that is
 * present. It then builds a summary string in spec and copies the statistics of one chosen section
 * into a TrackStats object. Speeds are converted from km/h to m/s, while times are kept as the raw
 * JSON strings.
 */
package unnamed;

import org.json.JSONObject;

public class ActivityJsonParser {
    public ActivityModes parse(String jsonData) throws Exception {
        // Any text before the first brace is dropped so a prefixed response still parses; with no
        // brace at all the whole string goes to JSONObject, whose constructor then throws.
        int idx = jsonData.indexOf("{");
        if (idx > 0)
            jsonData = jsonData.substring(idx);
        final ActivityModes result = new ActivityModes();
        final JSONObject bs = new JSONObject(jsonData);
        result.defaultMode = bs.has("detectedmodality") ? bs.getString("detectedmodality") : null;
        result.label = bs.has("reference") ? bs.getString("reference") : null;
        // spec starts with the detected mode, or "null" when absent, then one "name:code;" entry
        // per present section, e.g. "hiking;hiking:3;running:5;". A section without "ibp" shows
        // whatever code ActivityModes already held.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(result.defaultMode);
        stringBuilder.append(";");
        JSONObject obj;
        if (bs.has("hiking")) {
            obj = bs.getJSONObject("hiking");
            if (obj != null && obj.has("ibp"))
                result.hikingCode = obj.getInt("ibp");
            stringBuilder.append("hiking");
            stringBuilder.append(":");
            stringBuilder.append(result.hikingCode);
            stringBuilder.append(";");
        }
        if (bs.has("running")) {
            obj = bs.getJSONObject("running");
            if (obj != null && obj.has("ibp"))
                result.runningCode = obj.getInt("ibp");
            stringBuilder.append("running");
            stringBuilder.append(":");
            stringBuilder.append(result.runningCode);
            stringBuilder.append(";");
        }
        if (bs.has("bicycle")) {
            obj = bs.getJSONObject("bicycle");
            if (obj != null && obj.has("ibp"))
                result.bicycleCode = obj.getInt("ibp");
            stringBuilder.append("bicycle");
            stringBuilder.append(":");
            stringBuilder.append(result.bicycleCode);
            stringBuilder.append(";");
        }
        // An "error" entry is stored in mode.
        if (bs.has("error"))
            result.mode = bs.getString("error");
        result.spec = stringBuilder.toString();
        String mode = null;
        // Stats are read only when a detected mode exists, and then from the first of hiking,
        // running and bicycle whose code is zero or more, in that fixed order, whichever mode was
        // detected.
        if (result.defaultMode != null) {
            if (result.hikingCode >= 0)
                mode = "hiking";
            else if (result.runningCode >= 0)
                mode = "running";
            else if (result.bicycleCode >= 0)
                mode = "bicycle";
        }
        if (mode != null) {
            // Each statistic below is copied only if its key is present, so absent ones keep the
            // TrackStats defaults.
            JSONObject bsStats = bs.getJSONObject(mode);
            result.stats = new ActivityModes.TrackStats();
            if (bsStats.has("accuclimb"))
                result.stats.accuClimb = bsStats.getDouble("accuclimb");
            if (bsStats.has("accudescent"))
                result.stats.accuDescent = bsStats.getDouble("accudescent");
            if (bsStats.has("averagespeed"))
                result.stats.averageSpeed = bsStats.getDouble("averagespeed") * 0.277778;
            if (bsStats.has("climbpkm"))
                result.stats.climbPerKm = bsStats.getDouble("climbpkm");
            if (bsStats.has("climbrate"))
                result.stats.climbRate = bsStats.getDouble("climbrate");
            if (bsStats.has("climbspeed"))
                result.stats.climbSpeed = bsStats.getDouble("climbspeed") * 0.277778;
            if (bsStats.has("climbtime"))
                result.stats.climbTime = bsStats.getString("climbtime");
            if (bsStats.has("descentpkm"))
                result.stats.descentPerKm = bsStats.getDouble("descentpkm");
            if (bsStats.has("descentrate"))
                result.stats.descentRate = bsStats.getDouble("descentrate");
            if (bsStats.has("descentspeed"))
                result.stats.descentSpeed = bsStats.getDouble("descentspeed") * 0.277778;
            if (bsStats.has("descenttime"))
                result.stats.descentTime = bsStats.getString("descenttime");
            if (bsStats.has("finishheight"))
                result.stats.finishHeight = bsStats.getDouble("finishheight");
            if (bsStats.has("maxspeed"))
                result.stats.maxSpeed = bsStats.getDouble("maxspeed") * 0.277778;
            if (bsStats.has("movementtime"))
                result.stats.movementTime = bsStats.getString("movementtime");
            if (bsStats.has("stoptime"))
                result.stats.stopTime = bsStats.getString("stoptime");
            if (bsStats.has("startheight"))
                result.stats.startHeight = bsStats.getDouble("startheight");
            if (bsStats.has("plaintime"))
                result.stats.plainTime = bsStats.getString("plaintime");
            if (bsStats.has("plainspeed"))
                result.stats.plainSpeed = bsStats.getDouble("plainspeed") * 0.277778;
        }
        return result;
    }
}
