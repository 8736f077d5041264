/*
 * Drives MultitrackingClient against an AccountServerService started at the top of each test, and
 * ServiceHost.stop shuts it down after each test. Replies collects the server's answers, and
 * response(n) or await(n) refer to the nth reply in call order. The tests check error codes and
 * profile fields in the JSON, and they check what the server kept in its accounts and tracks maps.
 * Downloads go through HttpDownloader with hand-built parameters and wait for its callback by
 * idling the main looper.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obdera.oruxmaps.Start;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standins.AccountServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;

/**
 * Jobs 2 and 3 on the app's own server, through MultitrackingClient as the account and track
 * screens call it: register, log in (a wrong password refused), friend lists, the track search
 * and the download of a found track.
 */
@RunWith(OnlineTestRunner.class)

public class AccountClientTest {

    @After
    public void stopServices() {
        ServiceHost.stop();
    }

    /**
     * Reads the reply's errorCode field. In these tests 0 means success, 3 a wrong password and 4
     * an email that is already registered.
     */
    private static int errorCode(String reply) throws Exception {
        return new JSONObject(reply).getInt("errorCode");
    }

    @Test
    public void registerLoginAndFriendLists_wrongPasswordRefused() throws Exception {
        AccountServerService server = new AccountServerService("YOUR_API_KEY").start();
        Replies replies = new Replies();
        MultitrackingClient client = new MultitrackingClient(replies);
        client.newAccount("ann@example.org", "secret", "Ann", "1990-04-01", "60", "170", "1", "en");
        assertEquals(0, errorCode(replies.response(1)));
        client.newAccount("bob@example.org", "pw", "Bob", "1985-01-01", "80", "180", "0", "en");
        assertEquals(0, errorCode(replies.response(2)));
        client.newAccount("ann@example.org", "other", "Ann2", "1990-04-01", "60", "170", "1", "en");
        // The third registration reuses ann's email, so it is refused with code 4 even with a
        // different password and nick.
        assertEquals(4, errorCode(replies.response(3)));

        client.login("ann@example.org", "wrong", "en");
        assertEquals(3, errorCode(replies.response(4)));
        client.login("ann@example.org", "secret", "en");
        // A successful login returns the profile, including the nick given at registration.
        assertEquals("Ann", new JSONObject(replies.response(5)).getJSONObject("profile").getString("nick"));

        MultitrackUserEntry bob = new MultitrackUserEntry();
        // Bob was the second account created, so his user id is 2.
        bob.userId = 2;
        bob.email = "bob@example.org";
        bob.enabled = true;
        ArrayList<MultitrackUserEntry> shared = new ArrayList<>();
        shared.add(bob);
        client.shareTrack("ann@example.org", "secret", shared, new ArrayList<>(), "en");
        assertEquals(0, errorCode(replies.response(6)));
        client.login("ann@example.org", "secret", "en");
        // After sharing, the next login reply lists Bob under "shared" with the nick and id the
        // server holds.
        JSONObject friend = new JSONObject(replies.response(7)).getJSONArray("shared").getJSONObject(0);
        assertEquals("Bob", friend.getString("nick"));
        assertEquals(2, friend.getLong("id"));

        String avatar = StringCodec.encode(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        client.changeProfile("ann@example.org", "secret", "Annie", "1", "1990-04-01", "61", "171", "50", "185", "1", "45", avatar, "en");
        JSONObject profile = new JSONObject(replies.response(8)).getJSONObject("profile");
        assertEquals("Annie", profile.getString("nick"));
        // The weight sent as the string "61" comes back as the number 61.0.
        assertEquals(61.0, profile.getDouble("weight"), 1e-9);
        assertEquals(avatar, server.accounts.get("ann@example.org").avatar);
        // A profile change with the wrong password returns 3 and leaves the stored nick as
        // "Annie".
        client.changeProfile("ann@example.org", "wrong", "Mallory", "1", "1990-04-01", "61", "171", "50", "185", "1", "45", null, "en");
        assertEquals(3, errorCode(replies.response(9)));
        assertEquals("Annie", server.accounts.get("ann@example.org").nick);
    }

    @Test
    public void uploadedTrackIsFoundBySearchAndDownloaded() throws Exception {
        AccountServerService server = new AccountServerService("YOUR_API_KEY").start();
        Replies replies = new Replies();
        MultitrackingClient client = new MultitrackingClient(replies);
        client.newAccount("ann@example.org", "secret", "Ann", "1990-04-01", "60", "170", "1", "en");
        // Waits for the registration reply without checking it, so the uploads that follow come
        // after it.
        replies.await(1);
        // The coordinates are lon,lat,alt triples separated by spaces, so this track has two
        // points.
        File kmz = kmz("Ridge walk", "1.5,42.5,1200 1.51,42.51,1230");
        client.uploadKmz("ann@example.org", "secret", "en", "2", "1", "3", kmz);
        assertEquals(0, errorCode(replies.response(2)));
        client.uploadKmz("ann@example.org", "secret", "en", "1", "1", "3", kmz("Lake loop", "1.6,42.6,900 1.61,42.6,900"));
        replies.await(3);

        UserDataParser.UserDataResult mine = null;
        client.myStats("ann@example.org", "secret", "en");
        // Both uploads count, so routeCount is 2.
        mine = new UserDataParser().parse(replies.response(4));
        assertEquals(2, mine.stats.routeCount);

        // The text "ridge" finds "Ridge walk" but not "Lake loop", and the result carries the
        // uploader's nick as its user.
        client.searchTracks("ann@example.org", "secret", null, null, null, "ridge", null, null, null, null, null, null, "0", "20", "en");
        SearchTracksMessageHandler.SearchResult found = new SearchTracksMessageHandler().parse(replies.response(5));
        assertEquals(1, found.tracks.size());
        assertEquals("Ridge walk", found.tracks.get(0).name);
        assertEquals("Ann", found.tracks.get(0).user);

        Map<String, String> params = new HashMap<>();
        params.put("do", "download_track");
        params.put("key", "YOUR_API_KEY");
        params.put("email", "ann@example.org");
        params.put("password", "secret");
        params.put("id", String.valueOf(found.tracks.get(0).id));
        File out = File.createTempFile("down", ".kmz");
        final File[] got = new File[1];
        // The download runs off the test thread. The loop idles the main looper between 10 ms
        // sleeps, for at most 1500 × 10 ms = 15 s, until the callback has handed over the file.
        HttpDownloader.download("https://multitrack.example/multitracking4/service__/", out.getPath(), params, f -> got[0] = f);
        for (int i = 0; i < 1500 && got[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull(got[0]);
        // The downloaded file is byte for byte the KMZ that was uploaded.
        assertArrayEquals(Files.readAllBytes(kmz.toPath()), Files.readAllBytes(got[0].toPath()));

        params.put("password", "wrong");
        final boolean[] done = new boolean[1];
        final File[] refused = new File[]{out};
        HttpDownloader.download("https://multitrack.example/multitracking4/service__/", out.getPath(), params, f -> {
            refused[0] = f;
            done[0] = true;
        });
        for (int i = 0; i < 1500 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The refused download leaves the server's two tracks in place.
        assertEquals(2, server.tracks.size());
        // With the wrong password, the body written to the file is a JSON error with code 3.
        assertEquals(3, errorCode(new String(Files.readAllBytes(refused[0].toPath()), "UTF-8")));
    }

    /** A KMZ file of one named line. */
    public static File kmz(String name, String coordinates) throws Exception {
        // The file is deleted when the JVM exits.
        File f = File.createTempFile("track", ".kmz");
        f.deleteOnExit();
        // try-with-resources closes the zip, which writes the archive's end before the file is
        // returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<kml><Document><Placemark><name>" + name + "</name><LineString><coordinates>" + coordinates
                    + "</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
        }
        return f;
    }
}
