package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.obdera.oruxmaps.Start;
import com.obdera.oruxmaps.gpsies.ServidorGpsies;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksMessageHandler;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksResponse;
import com.obdera.oruxmaps.mapmytracks.ServidorMapMyTracks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standins.ActivityLogService;
import standins.DifficultyIndexService;
import standins.MapSharingService;
import standins.TripSiteService;
import standins.OnlineTestRunner;
import standins.OsmTraceService;
import standins.RouteSiteService;
import standins.RouteWikiService;
import standins.ServiceHost;
import standins.TrackSiteService;
import standins.TrainingLogService;

/**
 * Job 1 (upload a track to each service), through the clients as the upload screens call them,
 * against the stand-in services on 127.0.0.1.
 */
@RunWith(OnlineTestRunner.class)

public class UploadClientsTest {

    @After
    public void stopServices() {
        ServiceHost.stop();
    }

    @Test
    public void trainingLogLoginThenUploadGivesTheWorkoutId_wrongPasswordGivesNoSession() throws Exception {
        TrainingLogService service = new TrainingLogService().start();
        service.accounts.add("ann", "secret");
        XmlResponseParser parser = new XmlResponseParser();
        // Both client modes run against the same service and account, so the upload count carries
        // over from the first pass to the second.
        for (boolean veloHero : new boolean[]{false, true}) {
            Replies replies = new Replies();
            VeloHeroClient client = new VeloHeroClient(replies, veloHero);
            // Wrong password first, so reply 1 is the refusal.
            client.login("ann", "wrong");
            String refused = replies.response(1);
            try {
                // The parser throws NullPointerException on a refusal; the test treats that throw
                // as the expected result and fails if a session comes back.
                parser.parseResponse(refused);
                throw new AssertionError("a refused login gave a session");
            } catch (NullPointerException expected) {
                // the screen reports a connection error
            }
            client.login("ann", "secret");
            ServerResponse session = parser.parseResponse(replies.response(2));
            // Type 5 is the parsed session reply, whose token the upload needs.
            assertEquals(5, session.getType());
            client.uploadFile(((SessionResponse) session).token, Replies.gpxFile());
            ServerResponse uploaded = parser.parseResponse(replies.response(3));
            assertEquals(1, uploaded.getType());
            // The label text is the service's count of uploads: 1 after the first pass and 2 after
            // the second.
            assertEquals(String.valueOf(service.uploads.size()), ((ScreenLabel) uploaded).text);
        }
        assertEquals(2, service.uploads.size());
        // The second upload's body holds the GPX's track name.
        assertTrue(service.uploads.get(1).text().contains("Ridge walk"));
    }

    @Test
    public void osmTraceUploadIsGzippedAndAnswersTheTraceId() throws Exception {
        OsmTraceService service = new OsmTraceService().start();
        service.accounts.add("ann", "secret");
        Replies replies = new Replies();
        // The description passed here is what the service records for the trace.
        new GpxUploader(replies).uploadGpx("ann", "secret", "walk,ridge", "Morning walk", "public", Replies.gpxFile());
        Message reply = replies.await(1);
        // The first trace gets id 1001, handed back as the message's obj.
        assertEquals("1001", reply.obj);
        OsmTraceService.Trace trace = service.traces.get(0);
        // The client sends the file compressed under a .gpx.gz name, and the copy the service
        // keeps must equal the original GPX text.
        assertTrue(trace.fileName.endsWith(".gpx.gz"));
        assertEquals(Replies.GPX, new String(trace.gpx, StandardCharsets.UTF_8));
        assertEquals("Morning walk", trace.description);

        new GpxUploader(replies).uploadGpx("ann", "wrong", "", "", "public", Replies.gpxFile());
        // A wrong password gives Unauthorized as reply 2 and leaves the trace count at one.
        assertEquals("Unauthorized", replies.await(2).obj);
        assertEquals(1, service.traces.size());
    }

    @Test
    public void activityLogUploadSucceedsAndBadCredentialsGiveAnError() throws Exception {
        ActivityLogService service = new ActivityLogService().start();
        service.accounts.add("ann", "secret");
        Replies replies = new Replies();
        ServidorMapMyTracks client = new ServidorMapMyTracks(replies);
        MapMyTracksMessageHandler parser = new MapMyTracksMessageHandler();
        // The GPX text goes in as one line, with newlines turned into spaces.
        String trace = Replies.GPX.replace('\n', ' ');
        client.uploadActivity("ann", "secret", trace, "public", "walking", "Morning walk");
        assertEquals(MapMyTracksResponse.ET_SUCCESS, parser.trataMensaje(replies.response(1)).getTipo());
        client.uploadActivity("ann", "wrong", trace, "public", "walking", "Morning walk");
        assertEquals(MapMyTracksResponse.ET_ERROR, parser.trataMensaje(replies.response(2)).getTipo());
        // Only the accepted upload is stored, with its activity type field set.
        assertEquals(1, service.activities.size());
        assertEquals("walking", service.activities.get(0).field("activity"));
    }

    @Test
    public void trackSiteUploadIsFoundByASearchAroundItsStart() throws Exception {
        TrackSiteService service = new TrackSiteService().start();
        service.addUser("ann", "secret");
        Replies replies = new Replies();
        ServidorGpsies client = new ServidorGpsies(replies);
        client.mandaGPX("ann", "secret", "Ridge walk", "A walk", "3", new String[]{"walking", "trekking"}, Replies.gpxFile());
        // Replies are the service's plain text: a success, then a login failure.
        assertTrue(replies.response(1).startsWith("Upload successful"));
        client.mandaGPX("ann", "wrong", "Other", "", "3", null, Replies.gpxFile());
        assertTrue(replies.response(2).startsWith("Login failed"));
        assertEquals(1, service.tracks.size());
        // Both activity types sent with the first upload are kept on the stored track.
        assertEquals(2, service.tracks.get(0).trackTypes.size());

        GpsiesTrackParser parser = new GpsiesTrackParser();
        // A search near the uploaded track's start, with the walking type, finds it; the same
        // search farther south finds nothing.
        client.searchTracks(null, null, "walking", 42.49, 1.49, 5000, 10);
        GpsiesTrackList near = parser.parse(replies.response(3));
        assertEquals(1, near.items.size());
        GpsiesTrackList.Track found = near.items.get(0);
        assertEquals("Ridge walk", found.name);
        assertEquals(42.5, found.latitude, 1e-9);
        // The parsed item gives the track's name, its start latitude, a length between 1 and 2,
        // and the one-way flag.
        assertTrue(found.length > 1 && found.length < 2);
        assertTrue(found.oneWay);
        // Downloading through the item's url returns the uploaded GPX byte for byte.
        File downloaded = new FileDownloader().download(found.url, File.createTempFile("found", ".gpx").getPath());
        assertEquals(Replies.GPX, new String(java.nio.file.Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        client.searchTracks(null, null, null, 40.0, 1.49, 5000, 10);
        assertEquals(0, parser.parse(replies.response(4)).items.size());
    }

    @Test
    public void routeSiteLoginSaveAndUploadUseTheSessionCookie_anUnsavedTrackIsRefused() throws Exception {
        RouteSiteService service = new RouteSiteService().start();
        service.accounts.add("ann", "secret");
        Replies replies = new Replies();
        TrackSyncClient client = new TrackSyncClient(replies);
        client.loginAsync("ann", "wrong");
        // Message codes: 3 for a refused login, 1 for a login, 7 for a saved track whose id (1) is
        // in arg1, 5 for an upload and 6 for a refused one.
        assertEquals(3, replies.await(1).what);
        client.loginAsync("ann", "secret");
        assertEquals(1, replies.await(2).what);
        client.saveTrackAsync("Ridge walk", "A walk", 2, 1, 0);
        Message saved = replies.await(3);
        assertEquals(7, saved.what);
        assertEquals(1, saved.arg1);
        File gpx = Replies.gpxFile();
        // The upload is tied to the id the save returned, over the session the login set up.
        client.uploadTrackAsync(gpx.getPath(), String.valueOf(saved.arg1));
        assertEquals(5, replies.await(4).what);
        assertEquals(Replies.GPX, new String(service.tracks.get(1).file, StandardCharsets.UTF_8));
        // The service keeps the saved form fields under their names; titulo holds the title.
        assertEquals("Ridge walk", service.tracks.get(1).data.get("titulo").get(0));
        client.uploadTrackAsync(gpx.getPath(), "7"); // a track the site never saved: the upload is refused
        assertEquals(6, replies.await(5).what);
    }

    @Test
    public void routeWikiUploadGivesTheTrackLink_wrongPasswordGivesTheReason() throws Exception {
        RouteWikiService service = new RouteWikiService("YOUR_API_KEY").start();
        service.accounts.add("ann", "secret");
        Replies replies = new Replies();
        WikiRutasUploader client = new WikiRutasUploader(replies);
        TrackUploadParser parser = new TrackUploadParser();
        client.uploadGpx("ann", "secret", Replies.gpxFile());
        TrackUploadResult ok = parser.parse(replies.response(1));
        // Type 1 carries the link to the new track, numbered 1; type 6 carries the text of the
        // refusal reason.
        assertEquals(1, ok.getType());
        assertEquals("https://www.wikirutas.es/ruta/1", ((TrackResultBuilder) ok).url);
        client.uploadGpx("ann", "wrong", Replies.gpxFile());
        TrackUploadResult refused = parser.parse(replies.response(2));
        assertEquals(6, refused.getType());
        assertEquals("Usuario o contraseña incorrectos", ((ErrorResponse2) refused).reason);
        assertEquals(1, service.tracks.size());
    }

    @Test
    public void mapSharingLoginThenMapWithThreeTags_fewerTagsRefused() throws Exception {
        MapSharingService service = new MapSharingService("YOUR_API_USER", "YOUR_API_SECRET").start();
        service.accounts.add("ann@example.org", "secret");
        Replies replies = new Replies();
        ApiClient client = new ApiClient(replies);
        client.login("ann@example.org", "wrong");
        // Error code 8 answers the wrong password.
        assertTrue(replies.response(1).contains("<errorCode>8</errorCode>"));
        client.login("ann@example.org", "secret");
        String login = replies.response(2);
        // The token lies between the userToken tags; 11 is the length of the opening tag.
        String token = login.substring(login.indexOf("<userToken>") + 11, login.indexOf("</userToken>"));
        client.createMap(token, "Ridge walk", "A walk", "walk,ridge", "public", Replies.gpxFile());
        // Two tags give error code 44 and no map; three tags give map 1, and the service ends up
        // holding one map.
        assertTrue(replies.response(3).contains("<errorCode>44</errorCode>"));
        client.createMap(token, "Ridge walk", "A walk", "walk,ridge,summer", "public", Replies.gpxFile());
        assertTrue(replies.response(4).contains("<mapID>1</mapID>"));
        assertEquals(1, service.maps.size());
    }

    @Test
    public void difficultyIndexAnswersTheTrackFigures() throws Exception {
        DifficultyIndexService service = new DifficultyIndexService("YOUR_API_KEY").start();
        Replies replies = new Replies();
        // The figures come back as JSON: the detected modality and, under it, the accumulated
        // climb of 60.
        new IbpUploader(replies).upload(null, Replies.gpxFile());
        org.json.JSONObject json = new org.json.JSONObject(replies.response(1));
        assertEquals("hiking", json.getString("detectedmodality"));
        assertEquals(60.0, json.getJSONObject("hiking").getDouble("accuclimb"), 1e-9);
        assertEquals(1, service.analysed.size());
    }

    @Test
    public void tripSiteCreateAddGpxCompleteThenFoundAroundItsStart() throws Exception {
        TripSiteService service = new TripSiteService("YOUR_API_KEY", "YOUR_API_SECRET").start();
        service.addUser("ann", "secret");
        Replies replies = new Replies();
        EveryTrailClient client = new EveryTrailClient(replies);
        // Trip calls run in order: create (refused, then trip 1), add the GPX to trip 1, complete
        // it, then search.
        client.createTrip("ann", "wrong", "Ridge walk", "A walk", "", new java.util.Date(), null, 1, 77, 1, "Map");
        assertTrue(replies.response(1).contains("status=\"error\""));
        client.createTrip("ann", "secret", "Ridge walk", "A walk", "", new java.util.Date(), null, 1, 77, 1, "Map");
        assertTrue(replies.response(2).contains("<tripID>1</tripID>"));
        client.uploadGpx("ann", "secret", 1, Replies.gpxFile());
        assertTrue(replies.response(3).startsWith("<etTripAddgpxResponse status=\"success\">"));
        client.completeTrip("ann", "secret", 1);
        assertTrue(replies.response(4).contains("<tripID>1</tripID>"));
        // A search around the track's start finds the trip by name; one at latitude 40.0 returns
        // an empty trips element.
        client.searchTrips(null, new int[]{1}, 42.49, 1.49, 5, 0, 100000, 0, 100000, 10);
        assertTrue(replies.response(5).contains("<name>Ridge walk</name>"));
        client.searchTrips(null, new int[]{1}, 40.0, 1.49, 5, 0, 100000, 0, 100000, 10);
        assertTrue(replies.response(6).contains("<trips></trips>"));
    }
}
