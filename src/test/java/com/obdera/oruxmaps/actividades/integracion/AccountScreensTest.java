/*
 * Exercises the Strava screens and the account screens under Robolectric against services started
 * in each test and stopped after it. Strava tests start a StravaService with one athlete, let
 * stravaLogin answer the screen's login request, and check uploads and list sync through the
 * remote activity id stored on the local track. Account tests use serverWithAnn or a fresh
 * AccountServerService, drive ActivityLogin and ActivityMiPerfil by clicks, dialogs and synthetic
 * touches, and check the server's account record and the application's profile. Most checks poll
 * with await from UploadScreensTest, since replies land later, and toasts are read through
 * lastToast.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.await;
import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.lastToast;
import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.savedTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMap2Test;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import standins.AccountServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import standins.StravaService;
import unnamed.MultitrackUser;
import unnamed.TrackDatabase;

/**
 * The Strava screens (login code, token, upload, the activity list and its sync with local
 * tracks) and the account screens (log in, a wrong password refused, the profile) from their
 * intents under the phone app, against the stand-in services.
 */
@RunWith(OnlineTestRunner.class)
public class AccountScreensTest {

    @Before
    public void awaitAppStart() throws InterruptedException {
        // Waits for the application to reach INICIADA before each test, since the screens need the
        // started app.
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        // one left by an earlier test would point into that test's deleted files
        TrackDatabase.instance = null;
    }

    @After
    public void stopServices() throws InterruptedException {
        // Stops every service first, then lets UploadScreensTest settle before the next test.
        ServiceHost.stop();
        UploadScreensTest.settle();
    }

    /** Answers the screen's Strava login request as the user would: e-mail, password, submit. */
    static void stravaLogin(Activity screen) throws InterruptedException {
        // The login is started for a result after the screen starts; peek waits without taking it,
        // and the next call takes it.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        // The form is built from the exact request intent, so its result can be routed back to
        // that same request.
        StravaLoginActivity form = Robolectric.buildActivity(StravaLoginActivity.class, login.intent).setup().get();
        form.email.setText("ann@example.org");
        form.password.setText("secret");
        ((Button) ((LinearLayout) form.email.getParent()).getChildAt(2)).performClick();
        // Once the form finishes, its result intent reaches the screen with RESULT_OK, as the
        // platform would deliver it.
        await(form::isFinishing);
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    static StravaService strava() throws Exception {
        // The athlete added is the one stravaLogin types in; any other e-mail or password there
        // would make the login fail.
        StravaService strava = new StravaService(0, "YOUR_STRAVA_CLIENT_SECRET").start();
        strava.addAthlete("ann@example.org", "secret", "Ann", "Lee");
        return strava;
    }

    /** The app server's stand-in, started with Ann's account (id 1, password "secret"). */
    public static AccountServerService serverWithAnn() throws Exception {
        // Accounts are stored under their e-mail, and tests fetch the record by that key to add
        // fields or read what the app sent.
        AccountServerService server = new AccountServerService("YOUR_API_KEY").start();
        AccountServerService.Account ann = new AccountServerService.Account();
        ann.id = 1;
        ann.email = "ann@example.org";
        ann.password = "secret";
        ann.nick = "Ann";
        server.accounts.put(ann.email, ann);
        return server;
    }

    @Test
    public void stravaScreenLogsInUploadsAndKeepsTheRemoteId() throws Exception {
        StravaService strava = strava();
        long id = savedTrack();
        ActivityStrava screen = UploadScreensTest.start(ActivityStrava.class, id);
        stravaLogin(screen);
        // stravaClient is set only after the login result is processed, so the upload waits for
        // it.
        await(() -> screen.stravaClient != null);
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        await(screen::isFinishing);
        assertEquals(1, strava.activities.size());
        long remote = strava.activities.get(0).id;
        // Polls the local track until its stored Strava id equals the id the service gave the one
        // uploaded activity.
        await(() -> TrackDatabase.getInstance().loadTrack(id, false, false, false, false).stravaActivityId == remote);
    }

    @Test
    public void stravaListIsSyncedWithTheLocalTrackOfTheSameStart() throws Exception {
        StravaService strava = strava();
        // One activity starts 30 s after the track at 42.5, 1.5; the other starts at the track's
        // exact time but at 40.0, -3.0. Only the first gets linked, so a matching start time alone
        // does not link.
        strava.addActivity("ann@example.org", "Ridge walk", new Date(UploadScreensTest.START + 30000), 42.5, 1.5, 1500);
        strava.addActivity("ann@example.org", "Elsewhere", new Date(UploadScreensTest.START), 40.0, -3.0, 9000);
        long id = savedTrack();
        ActivityTracksStrava screen = Robolectric.buildActivity(ActivityTracksStrava.class,
                new Intent(Aplicacion.instance, ActivityTracksStrava.class)).setup().get();
        stravaLogin(screen);
        // Both activities are listed once the list has loaded after login.
        await(() -> screen.tracks.size() == 2);
        screen.syncAllTracks();
        long ridge = strava.activities.get(0).id;
        await(() -> TrackDatabase.getInstance().loadTrack(id, false, false, false, false).stravaActivityId == ridge);
        // the count takes in every local track linked before (those of the app's earlier runs)
        long linked = TrackDatabase.getInstance().loadAllTracks(false, false, false).stream().filter(t -> t.stravaActivityId > 0).count();
        // The expected toast is formatted from the app's own string with that count, so the check
        // follows the app's text.
        await(() -> screen.getString(R.string.sync_strava_ok, (int) linked).equals(lastToast()));

        // a row opens the activity's own page, which shows it on the last used map
        screen.listView.getAdapter().getView(0, null, screen.listView).performClick();
        // The row's click starts the detail screen; it is built from that started intent.
        ActivityStravaActivityDetall detail = Robolectric.buildActivity(ActivityStravaActivityDetall.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        await(() -> "Ridge walk".equals(((TextView) detail.findViewById(R.id.tv_name)).getText().toString()));
        assertEquals(false, detail.isFinishing());
    }

    @Test
    public void loginRefusesAWrongPasswordThenOpensTheProfile() throws Exception {
        // Gives the stored account its profile fields before the login fetches it.
        AccountServerService.Account ann = serverWithAnn().accounts.get("ann@example.org");
        ann.birthday = "1990-04-01";
        ann.sex = "1";
        ann.weight = "60";
        ann.height = "170";
        // The "pantalla" extra of 4 selects the form that has the e-mail button and the password
        // field.
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(Aplicacion.instance, ActivityLogin.class).putExtra("pantalla", 4)).setup().get();
        ((Button) screen.findViewById(R.id.bt_email)).setText("ann@example.org");
        ((EditText) screen.findViewById(R.id.et_passw)).setText("wrong");
        screen.findViewById(R.id.bt_aceptar).performClick();
        // Errors come from the app's own resource array, so the toast check uses the app's
        // wording.
        String[] errors = screen.getResources().getStringArray(R.array.mt_errors);
        await(() -> errors[3].equals(lastToast()));
        ((EditText) screen.findViewById(R.id.et_passw)).setText("secret");
        screen.findViewById(R.id.bt_aceptar).performClick();
        // The right password finishes the screen, starts the profile screen and sets the profile's
        // nick from the server.
        await(screen::isFinishing);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityMiPerfil.class.getName(), profile.getComponent().getClassName());
        assertEquals("Ann", Aplicacion.instance.getProfile().nick);
        ActivityMiPerfil shown = Robolectric.buildActivity(ActivityMiPerfil.class, profile).setup().get();
        assertEquals(false, shown.isFinishing());
    }

    @Test
    public void registerSendsTheNewAccount_aTakenEmailIsRefused() throws Exception {
        // A server with no accounts, so the first registration of the e-mail succeeds.
        AccountServerService server = new AccountServerService("YOUR_API_KEY").start();
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(Aplicacion.instance, ActivityLogin.class).putExtra("pantalla", 2)).setup().get();
        ((Button) screen.findViewById(R.id.bt_email)).setText("ann@example.org");
        ((EditText) screen.findViewById(R.id.et_nombre)).setText("Ann");
        ((EditText) screen.findViewById(R.id.et_passw)).setText("secret");
        ((EditText) screen.findViewById(R.id.et_confirmar)).setText("secret");
        screen.findViewById(R.id.bt_aceptar).performClick();
        // Accepting the first page shows a second page with weight and height; the looper is idled
        // so those fields exist.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.et_peso)).setText("60");
        ((EditText) screen.findViewById(R.id.et_altura)).setText("170");
        screen.findViewById(R.id.bt_cont).performClick();
        await(() -> server.accounts.containsKey("ann@example.org"));
        await(() -> "Ann".equals(Aplicacion.instance.getProfile().nick) && "ann@example.org".equals(Aplicacion.instance.getProfile().user));
        // The typed "60" reaches the server as "60.0", so the weight is parsed as a number before
        // it is sent.
        assertEquals("60.0", server.accounts.get("ann@example.org").weight);

        // A second registration with the same e-mail must be refused with error 4 and leave the
        // stored nick as "Ann", not "Other".
        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(Aplicacion.instance, ActivityLogin.class).putExtra("pantalla", 2)).setup().get();
        ((Button) again.findViewById(R.id.bt_email)).setText("ann@example.org");
        ((EditText) again.findViewById(R.id.et_nombre)).setText("Other");
        ((EditText) again.findViewById(R.id.et_passw)).setText("pw");
        ((EditText) again.findViewById(R.id.et_confirmar)).setText("pw");
        again.findViewById(R.id.bt_aceptar).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        again.findViewById(R.id.bt_cont).performClick();
        String[] errors = again.getResources().getStringArray(R.array.mt_errors);
        await(() -> errors[4].equals(lastToast()));
        assertEquals("Ann", server.accounts.get("ann@example.org").nick);
    }

    @Test
    public void profileEditedWithAPhotoIsSentAndKept() throws Exception {
        AccountServerService.Account ann = serverWithAnn().accounts.get("ann@example.org");
        // Sets a local profile for account id 1 so the profile screen has one to edit.
        Aplicacion.instance.setProfile(new MultitrackUser(1, "ann@example.org", "secret", "Ann", null, new Date(0), false, 60, 170, true, 0));
        File photo = new File(Aplicacion.instance.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a small PNG that answers the photo picker below.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ActivityMiPerfil screen = Robolectric.buildActivity(ActivityMiPerfil.class,
                new Intent(Aplicacion.instance, ActivityMiPerfil.class)).setup().get();
        screen.findViewById(R.id.Foto).performClick();
        // The photo tap starts an ACTION_PICK for a result, answered with the file's URI.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The nick row opens a dialog holding its own field with the id R.id.nick.
        screen.findViewById(R.id.nick).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog nick = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.nick)).setText("Annie");
        nick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the third activity level
        screen.findViewById(R.id.ll_actividad).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog level = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) level.findViewById(R.id.sexo)).setSelection(2);
        level.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // leaving the changed profile sends it
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The profile is sent after the back key, so the nick change is polled.
        await(() -> "Annie".equals(Aplicacion.instance.getProfile().nick));
        // The same coefficient as in the map-screen test below, where the level is also set to
        // position 2.
        assertEquals(200.063, Aplicacion.instance.getProfile().getCoef(), 1e-4);
        assertEquals("Annie", ann.nick);
        // the photo goes as a JPEG in Base64
        byte[] avatar = java.util.Base64.getDecoder().decode(ann.avatar);
        // Bytes FF D8 are the JPEG start-of-image marker, so the PNG was re-encoded before it was
        // sent.
        assertTrue(avatar[0] == (byte) 0xFF && avatar[1] == (byte) 0xD8);
        // The profile keeps the local path of the picked file.
        assertEquals(photo.getPath(), Aplicacion.instance.getProfile().url);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileFromTheMapTakesEachRowsValueByATap() throws Exception {
        serverWithAnn();
        ActivityMap2Test.installed(1);
        // Height is given in metres here (1.7f); the 180 cm typed later comes back as 1.8.
        Aplicacion.instance.setProfile(new MultitrackUser(1, "ann@example.org", "secret", "Ann", null, new Date(0), true, 60, 1.7f, true, 0));
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        // The user button in the navigation starts the profile screen; it is built from that
        // started intent.
        map.findViewById(R.id.nav_user).performClick();
        ActivityMiPerfil screen = Robolectric.buildActivity(ActivityMiPerfil.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // the donate notice stays over the screen; the rows are tapped behind it
        assertEquals(screen.getString(R.string.only_donate2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Position 1 of the sex spinner is "Female", which later shows as male false.
        assertEquals("Female", pick(screen, R.id.Tv_sexo, 1));
        type(screen, R.id.Tv_peso, R.id.peso, "65");
        AlertDialog date = tap(screen, R.id.Tv_fecha);
        ((DatePicker) date.findViewById(R.id.fecha)).updateDate(1990, 3, 1);
        ok(date);
        type(screen, R.id.Tv_altura, R.id.altura, "180");
        // The pulse and VO2 dialogs reuse the field id R.id.peso.
        type(screen, R.id.Tv_max_bpm, R.id.peso, "190");
        type(screen, R.id.Tv_min_bpm, R.id.peso, "50");
        type(screen, R.id.Tv_vo2, R.id.peso, "45");
        assertEquals("High", pick(screen, R.id.Tv_actividad, 2));
        StringBuilder rows = new StringBuilder();
        for (int id : new int[]{R.id.Tv_sexo, R.id.Tv_peso, R.id.Tv_fecha, R.id.Tv_altura, R.id.Tv_max_bpm, R.id.Tv_min_bpm, R.id.Tv_vo2, R.id.Tv_actividad})
            rows.append(((TextView) screen.findViewById(id)).getText()).append('|');
        // The joined row texts check the units and the date format the rows add.
        assertEquals("Female|65 kg|April 1, 1990|180 cm|190|50|45|High|", rows.toString());
        // the photo's placeholder takes the tap that opens the picker; the picked photo replaces it
        File photo = new File(Aplicacion.instance.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Dispatches a real touch instead of performClick, so the tap goes to whichever view is on
        // top at the photo's centre.
        touch(screen, R.id.Foto);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is asked for with request code 2.
        assertEquals(Intent.ACTION_PICK + " 2", picker.intent.getAction() + " " + picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The drawable becomes a BitmapDrawable once the picked file is loaded.
        assertTrue(((ImageView) screen.findViewById(R.id.Foto)).getDrawable() instanceof BitmapDrawable);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Polls the weight, since the profile is kept only after the back key.
        await(() -> Aplicacion.instance.getProfile().weight == 65);
        MultitrackUser kept = Aplicacion.instance.getProfile();
        assertEquals("false 1.8 190.0 50.0 45.0 200.063", kept.male + " " + kept.height + " " + kept.getMaxPulse() + " "
                + kept.getMinPulse() + " " + kept.getVo2max() + " " + kept.getCoef());
        // Date.getYear counts from 1900, so 1990 reads as 90.
        assertEquals(90, kept.birthDate.getYear());
        assertEquals(photo.getPath(), kept.url);
    }

    /** A finger's tap on the middle of the view; answers the dialog it opened. */
    private static AlertDialog tap(Activity screen, int id) {
        // The dialog shown before the touch is kept, so a touch that misses fails with the message
        // instead of returning the old dialog.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        touch(screen, id);
        assertTrue("a tap on the row opens its dialog", ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Dispatches a DOWN then an UP 50 ms later through the decor view, so the normal touch path
     * picks the target, then idles the looper so click handlers and dialogs run.
     */
    private static void touch(Activity screen, int id) {
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is the window location plus half the size: a view at (0, 200) sized 400 by
        // 100 is touched at (200, 250).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity screen, int row, int field, String text) {
        AlertDialog dialog = tap(screen, row);
        ((EditText) dialog.findViewById(field)).setText(text);
        ok(dialog);
    }

    /** Picks the list item at the position; answers the item's name. */
    private static String pick(Activity screen, int row, int position) {
        // The item is read before ok closes the dialog.
        AlertDialog dialog = tap(screen, row);
        Spinner list = (Spinner) dialog.findViewById(R.id.sexo);
        list.setSelection(position);
        Object item = list.getSelectedItem();
        ok(dialog);
        return String.valueOf(item);
    }

    /**
     * The looper is idled so the dialog's handler updates the row before the caller reads it.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
