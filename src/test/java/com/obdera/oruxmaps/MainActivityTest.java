/*
 * Robolectric tests of the watch's MainActivity paired with a TestPhone service. Each test sets
 * phone.flags before starting the activity, then waits until the phone gets the activity's first
 * query. Tests push phone-side data maps with phone.put, send messages with phone.send, and check
 * the message paths the watch sent, in order, through phone.received. The main looper is idled
 * after each exchange so the activity has handled it before any assertion.
 */
package com.obdera.oruxmaps;

import static com.obdera.oruxmaps.PreferencesConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests run on the wear manifest and the Start.Watch application, with a small round hdpi
 * watch screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "wear/AndroidManifest.xml", application = Start.Watch.class, qualifiers = "w227dp-h227dp-round-watch-hdpi")
public class MainActivityTest {
    private TestPhone phone;

    @Before
    public void pair() {
        // A new phone service is created before each test, so received starts empty and flags
        // starts with its initial value.
        phone = Robolectric.buildService(TestPhone.class).create().get();
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. awaitQuery then waits for
        // the query the activity sends at start (the first test checks that this is
        // QUERY_STATUS_PATH).
        final MainActivity watch = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        phone.awaitQuery();
        return watch;
    }

    private void pushFields(String prefix) {
        final PutDataMapRequest request = PutDataMapRequest.create(DATA_PATH);
        // Fills keys "0" to "11" with prefix plus index: prefix "v" gives "v0" to "v11".
        for (int i = 0; i < 12; i++) request.getDataMap().putString(String.valueOf(i), prefix + i);
        phone.put(request);
        // Without idling, the data change would not yet have reached the activity when the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the four fields of each data page, row by row. */
    static List<String> fields(Activity watch) {
        final GridViewPager pager = (GridViewPager) watch.findViewById(R.id.pager);
        final List<String> texts = new ArrayList<>();
        // Pages are read in child order, four text views each. A page lacking one of the ids adds
        // nothing for it, so the list order is the field order only while every data page has all
        // four views.
        for (int i = 0; i < pager.getChildCount(); i++) {
            for (int id : new int[]{R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4}) {
                final TextView field = (TextView) pager.getChildAt(i).findViewById(id);
                if (field != null) texts.add(field.getText().toString());
            }
        }
        return texts;
    }

    static boolean shows(ImageButton button, int drawable) {
        // Drawable objects are not compared directly; two drawables loaded from the same resource
        // share a constant state, which tells which icon the button shows.
        return button.getDrawable().getConstantState().equals(button.getContext().getDrawable(drawable).getConstantState());
    }

    @Test
    public void showsTheTwelveFieldsThePhonePushesWhileTracking() throws InterruptedException {
        // With flags 3 the watch starts in the tracking state: the record button shows the stop
        // icon and imageButton2 is enabled.
        phone.flags = 3;
        final MainActivity watch = start(new Intent(Intent.ACTION_MAIN));
        // Starting sends only the status query, nothing else.
        assertEquals(Arrays.asList(QUERY_STATUS_PATH), phone.received);

        pushFields("v");
        final List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) expected.add("v" + i);
        assertEquals(expected, fields(watch));
        final ImageButton record = (ImageButton) watch.findViewById(R.id.imageButton);
        assertTrue(shows(record, R.drawable.botones_tracklogging_stop));
        assertTrue(watch.findViewById(R.id.imageButton2).isEnabled());

        // not tracking: the fields are blanked and the recording buttons go back
        phone.send(STATUS_PATH, new byte[]{0});
        // Status byte 0 clears tracking. Only the first page's four fields are checked for
        // blanking.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("", "", "", ""), fields(watch).subList(0, 4));
        assertTrue(shows(record, R.drawable.botones_tracklogging_rec));
        assertFalse(watch.findViewById(R.id.imageButton3).isEnabled());
    }

    @Test
    public void ambientModeHoldsDataUpdatesUntilAForcedOne() throws InterruptedException {
        // The data map must arrive while the activity is in ambient mode, so onEnterAmbient is
        // called before any push.
        phone.flags = 1;
        final MainActivity watch = start(new Intent(Intent.ACTION_MAIN));
        watch.onEnterAmbient(null);
        pushFields("a");
        pushFields("b");
        // After both pushes the first field still shows the first value; the second push is held
        // back.
        assertEquals("a0", fields(watch).get(0));
        // a status message forces the update: the fields show the data last received
        phone.send(STATUS_PATH, new byte[]{1});
        ShadowLooper.idleMainLooper();
        assertEquals("b0", fields(watch).get(0));
    }

    @Test
    public void buttonsSendTheirMessagesAndOpenTheMapAndSettings() throws InterruptedException {
        phone.flags = 3;
        final MainActivity watch = start(new Intent(Intent.ACTION_MAIN));
        ((GridViewPager) watch.findViewById(R.id.pager)).setCurrentItem(0, 1);
        // Cleared after the start query and the page change, so only the three clicks' messages
        // are counted. Their order must match the click order.
        phone.received.clear();
        for (int id : new int[]{R.id.imageButton, R.id.imageButton2, R.id.imageButton3}) watch.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(RECORD_PATH, WPT_PATH, NEW_SEG_PATH), phone.received);

        watch.findViewById(R.id.imageButton5).performClick();
        // getNextStartedActivity takes the started intent off the queue, so the settings check
        // below sees only the second click's intent.
        assertEquals(MainMapActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
        watch.findViewById(R.id.imageButton6).performClick();
        assertEquals(MySettingsActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
    }

    private void say(MainActivity watch, String words) {
        // A long click on the main view starts speech recognition for a result. receiveResult then
        // hands back the words as the recognizer's only result.
        watch.findViewById(R.id.main).performLongClick();
        final Intent asked = shadowOf(watch).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(watch).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void voiceCommandsFollowTheRecordingState() throws InterruptedException {
        final MainActivity watch = start(new Intent(Intent.ACTION_MAIN));
        phone.received.clear();
        // not recording: waypoint, segment and stop are refused, start is sent
        say(watch, "Create Waypoint");
        say(watch, "new segment");
        say(watch, "stop recording");
        // None of the three commands sends anything while not recording.
        assertEquals(Arrays.asList(), phone.received);
        say(watch, "start recording");
        assertEquals(Arrays.asList(RECORD_PATH), phone.received);

        // Status byte 2 puts the watch in the recording state. From then on "start recording"
        // sends nothing, and "stop recording" sends the same RECORD_PATH that started it.
        phone.send(STATUS_PATH, new byte[]{2});
        ShadowLooper.idleMainLooper();
        phone.received.clear();
        say(watch, "start recording");
        say(watch, "create waypoint");
        say(watch, "new segment");
        say(watch, "stop recording");
        assertEquals(Arrays.asList(WPT_PATH, NEW_SEG_PATH, RECORD_PATH), phone.received);
    }

    @Test
    public void fitnessTrackIntentWaitsForTheStatusAndStartsOnlyWhenNotRecording() throws InterruptedException {
        // This intent comes in through the activity's start intent. Whether it records depends on
        // the status the phone returns to the query.
        final Intent start = new Intent("vnd.google.fitness.TRACK").putExtra("actionStatus", "ActiveActionStatus");
        phone.flags = 0;
        // With flags 0 the phone reports not recording, so the query is followed by RECORD_PATH.
        start(start);
        assertEquals(Arrays.asList(QUERY_STATUS_PATH, RECORD_PATH), phone.received);

        phone.received.clear();
        phone.flags = 2;
        // With flags 2 the watch is already recording, so only the query is sent.
        start(start);
        assertEquals(Arrays.asList(QUERY_STATUS_PATH), phone.received);

        phone.received.clear();
        // phone.flags is still 2 here, and a completed status sends RECORD_PATH after the query.
        start(new Intent("vnd.google.fitness.TRACK").putExtra("actionStatus", "CompletedActionStatus"));
        assertEquals(Arrays.asList(QUERY_STATUS_PATH, RECORD_PATH), phone.received);
    }
}
