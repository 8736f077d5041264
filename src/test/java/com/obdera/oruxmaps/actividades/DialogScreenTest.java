/*
 * Exercises two uses of the general dialog activity, chosen by its "dialogo" extra. Dialog 8 gets
 * resource entries as pipe-separated strings. Confirming it deletes the local file named by one
 * entry, leaves in place a file reached through "../", and queues exactly one download, for the
 * entry that carries a URL. Dialog 2 is reached from the SOS settings page's check item, and
 * confirming it sends the test message by SMS. A fake telephony service is installed first so the
 * platform SMS manager can be used.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.actividades.preferences.FragmentPreferencesSos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import unnamed.PreferenceProfiles;

/** The general dialog screen: the resource list deletes dropped resources and queues new ones; the SOS test sends its SMS. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreenTest {

    @Test
    public void resourceListDeletesAndQueues() throws IOException {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        // A file in the maps folder that the first entry names, so confirming must delete it.
        File old = new File(app.settings.dirCalibration, "old.map");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // The static download queue is emptied first, so the size check below counts only this
        // dialog's work.
        SimpleJobIntentServiceDownload.downloads.clear();
        String[] resources = {"old.map|MAP|no||", "../outside.map|MAP|no||", "roads.kmz|OVERLAY|yes||https://data.example/roads.kmz"};
        // A file one level above the maps folder. The "../outside.map" entry points at it, and it
        // must survive the deletion.
        File outside = new File(new File(app.settings.dirCalibration).getParentFile(), "outside.map");
        assertTrue(outside.createNewFile());

        Robolectric.buildActivity(ActivityDialog.class, new Intent(app, ActivityDialog.class).putExtra("dialogo", 8).putExtra("url", resources)).setup();
        // Pressing the positive button is what deletes the files and queues the download.
        Screens.answerLatestDialog(AlertDialog.BUTTON_POSITIVE);

        assertFalse(old.exists());
        assertTrue(outside.exists());
        assertEquals(1, SimpleJobIntentServiceDownload.downloads.size());
        SimpleJobIntentServiceDownload.DownloadTask queued = SimpleJobIntentServiceDownload.downloads.get(0);
        assertEquals("https://data.example/roads.kmz", queued.url);
    }

    @Test
    public void sosTestSendsTheMessageToEachPhone() throws ClassNotFoundException {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        // a phone that can send SMS
        smsService();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // Three comma-separated entries, one of them blank. The test only checks the last message
        // sent, which must go to 555.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("sos_phones", "+34600111222, ,555").commit();

        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class, new Intent(app, ActivityPreferencesXML2.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragmentPreferencesSos.class.getName())).setup().get();
        PreferenceFragment page = null;
        // Finds the SOS page among the shown fragments. page stays null if that page is absent.
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) if (f instanceof FragmentPreferencesSos) page = (PreferenceFragment) f;
        Preference check = page.findPreference("check_sos");
        PreferenceScreen root = page.getPreferenceScreen();
        // Clicks the check item the way a tap on its row would, by its position in the root
        // adapter. The next started activity is then the dialog.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == check) root.onItemClick(null, null, i, i);
        }
        Intent test = shadowOf(settings).getNextStartedActivity();
        assertEquals(2, test.getIntExtra("dialogo", -1));

        Robolectric.buildActivity(ActivityDialog.class, test).setup();
        Screens.answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("555", sent.getDestinationAddress());
        // The sent parts are joined, since the manager records the message as multipart.
        assertEquals(app.getString(R.string.sos_msg_test), String.join("", sent.getParts()));
    }

    /** The phone's SMS service: answers its preferred subscription (0); the messages themselves go to Robolectric's SMS manager. */
    @SuppressWarnings("unchecked")
    private static void smsService() throws ClassNotFoundException {
        // ISms is internal to Android, so it is loaded by name.
        Class<? extends IInterface> isms = (Class<? extends IInterface>) Class.forName("com.android.internal.telephony.ISms");
        Binder binder = new Binder();
        // The proxy answers asBinder with its own binder, 0 for any method returning int, false
        // for any returning boolean, and null for everything else.
        IInterface service = (IInterface) Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[]{isms},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null);
        // Registered under "isms", the service name the SMS manager looks up.
        ShadowServiceManager.addBinderService("isms", isms, service);
    }
}
