/*
 * Checks the key, parses the uploaded GPX and answers JSON with invented figures for three
 * modalities, always detecting hiking.
 */
package standins;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the difficulty-index service www.ibpindex.com/api/: a multipart GPX "file" with the
 * app's "key" is analysed; the JSON answer holds the detected modality, a reference and per
 * modality the index and climb figures computed from the track's points.
 */
public final class DifficultyIndexService implements ServiceHost.Service {
    public final List<byte[]> analysed = new CopyOnWriteArrayList<>();
    private final String key;

    public DifficultyIndexService(String key) {
        this.key = key;
    }

    public DifficultyIndexService start() throws Exception {
        ServiceHost.register(this, "www.ibpindex.com");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!r.path.equals("/api/")) {
            return Reply.status(404, "not found");
        }
        if (!key.equals(r.field("key"))) {
            return Reply.json("{\"error\":\"invalid key\"}");
        }
        Gpx gpx;
        try {
            gpx = Gpx.parse(r.files.get("file").data);
        } catch (Exception e) {
            return Reply.json("{\"error\":\"invalid track\"}");
        }
        analysed.add(r.files.get("file").data);
        double km = gpx.length() / 1000;
        double climb = 0, descent = 0;
        for (int i = 1; i < gpx.points.length; i++) {
            double d = gpx.points[i][2] - gpx.points[i - 1][2];
            if (d > 0) climb += d; else descent -= d;
        }
        StringBuilder sb = new StringBuilder("{\"detectedmodality\":\"").append("hiking").append("\",\"reference\":\"")
                .append(analysed.size()).append("\"");
        String[] modes = {"hiking", "running", "bicycle"};
        double[] factor = {1.0, 0.8, 0.5};
        for (int m = 0; m < modes.length; m++) {
            // Invented formula: 10 km, 500 m up and 250 m down give 45 hiking, 36 running and 23
            // cycling; the speeds and times below are fixed whatever the track.
            int ibp = (int) Math.round((km * 2 + climb / 25 + descent / 50) * factor[m]);
            sb.append(",\"").append(modes[m]).append("\":{")
                    .append(String.format(Locale.US, "\"ibp\":%d,\"accuclimb\":%.1f,\"accudescent\":%.1f,", ibp, climb, descent))
                    .append(String.format(Locale.US, "\"averagespeed\":%.1f,\"maxspeed\":%.1f,", 4.0, 6.0))
                    .append(String.format(Locale.US, "\"climbpkm\":%.1f,\"descentpkm\":%.1f,", km > 0 ? climb / km : 0, km > 0 ? descent / km : 0))
                    .append("\"climbrate\":0,\"descentrate\":0,\"climbspeed\":0,\"descentspeed\":0,")
                    .append("\"climbtime\":\"00:00:00\",\"descenttime\":\"00:00:00\",")
                    .append(String.format(Locale.US, "\"startheight\":%.1f,\"finishheight\":%.1f,", gpx.points[0][2], gpx.points[gpx.points.length - 1][2]))
                    .append("\"movementtime\":\"00:00:00\",\"stoptime\":\"00:00:00\",\"plaintime\":\"00:00:00\",\"plainspeed\":0}");
        }
        sb.append("}");
        return Reply.json(sb.toString());
    }
}
